// Stand-in for android-transcoder's MediaTranscoder (not served; a renderer stand-in): does not re-encode, it
// copies the source file to the destination and reports progress, completion or failure to the listener on the
// caller's looper.
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Ignores the format strategy and copies the input file byte for byte, whereas the library decodes
 * and re-encodes the tracks with MediaCodec into the formats the strategy picks; progress here is
 * the share of bytes copied so far, posted after each 64 KiB chunk.
 */
public class MediaTranscoder {

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    private static MediaTranscoder instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private MediaTranscoder() {
    }

    public static synchronized MediaTranscoder getInstance() {
        if (instance == null) {
            instance = new MediaTranscoder();
        }
        return instance;
    }

    public Future<Void> transcodeVideo(final String inPath, final String outPath, final MediaFormatStrategy strategy,
                                       final Listener listener) {
        final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        return executor.submit(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    copy(new File(inPath), new File(outPath), handler, listener);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCompleted();
                        }
                    });
                } catch (final InterruptedException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCanceled();
                        }
                    });
                    throw e;
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeFailed(e);
                        }
                    });
                    throw e;
                }
                return null;
            }
        });
    }

    private static void copy(File in, File out, Handler handler, final Listener listener) throws Exception {
        final long total = Math.max(1, in.length());
        long done = 0;
        try (InputStream input = new FileInputStream(in); OutputStream output = new FileOutputStream(out)) {
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Transcoding canceled");
                }
                output.write(buffer, 0, read);
                done += read;
                final double progress = (double) done / total;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTranscodeProgress(progress);
                    }
                });
            }
        }
    }
}
