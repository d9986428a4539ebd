/*
 * Compresses a local video into a temporary MP4 and reports progress on the default EventBus.
 * transcode() first estimates the output size from the source's duration and dimensions and
 * rejects the job when the temp directory lacks room. It then runs the MediaTranscoder library on
 * a private HandlerThread and blocks on a latch until the listener reports completion, failure or
 * cancellation. TranscodeStrategy chooses the output size and bitrate, and estimateBitrate reuses
 * that choice for the size estimate. The listener shares the future, the latch and an exception
 * slot with the waiting thread through one-element arrays.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import com.meltarix.portal.mobilemessenger.library.events.FilePrepForUploadProgressEvent;
import com.meltarix.portal.mobilemessenger.util.IOUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoTranscoder {

    /**
     * Transcoding fills only the range 0 to this value of the progress reported in
     * FilePrepForUploadProgressEvent: listener progress is multiplied by it, and the finished file
     * is reported at exactly this value.
     */
    public static final double PROGRESS_MAX = 0.7d;

    private static final String TAG = "Transcoder";

    private final String videoFilePath;
    private final File dirTempFiles;
    /**
     * Read once at construction and sent unchanged with every progress event as the source size.
     */
    private final long sizeOriginal;

    /**
     * Set at the start of transcode() and read by the listener when it builds progress events;
     * stays null when no estimate could be made.
     */
    private Long estimatedVideoTargetSize;

    public static class TranscodingNotRequiredException extends RuntimeException {
    }

    public static class NotEnoughSpaceException extends IOException {
    }

    public static class TranscodingCanceledException extends IOException {
    }

    public static class TranscodingException extends IOException {
        public TranscodingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Nothing is opened here apart from reading the source length; all work happens in
     * transcode().
     */
    public VideoTranscoder(String videoFilePath, File dirTempFiles) {
        this.videoFilePath = videoFilePath;
        this.dirTempFiles = dirTempFiles;
        sizeOriginal = new File(videoFilePath).length();
    }

    /**
     * Runs the transcoder.
     *
     * @return the transcoded file
     * @throws NotEnoughSpaceException          if the estimated size of the transcoded file is bigger than available space on device
     * @throws TranscodingNotRequiredException  if the file don't have to be realy compressed
     * @throws TranscodingCanceledException     if transcoding was cancelled by calling Future.cancel()
     * @throws TranscodingException             if something else goes wrong during transcoding
     * @throws IOException                      if something else goes wrong
     */
    @SuppressWarnings("all")
    public File transcode() throws IOException {

        estimatedVideoTargetSize = estimateVideoTargetSize();

        long availableBytes = new StatFs(dirTempFiles.getAbsolutePath()).getAvailableBytes();
        // Reserves 2.5 times the estimate, truncated to a long, or a flat 5 MiB when no estimate
        // exists; for example an 8,250,000 byte estimate requires 20,625,000 free bytes.
        long requiredSpace = estimatedVideoTargetSize != null ? (long)(estimatedVideoTargetSize * 2.5f) : 5 * 1024 * 1024;
        if (availableBytes < requiredSpace) {
            Log.w(TAG, "Not enough space on device for transcoding. Available: " + availableBytes +
                    ", required: " + requiredSpace);
            throw new NotEnoughSpaceException();
        }

        // The temp file is created before transcoding starts, so the finally block below must
        // delete it on every failure path.
        File transcodedFile = File.createTempFile("transcode", ".mp4", dirTempFiles);
        boolean transcodingSuccessful = false;
        try {
            transcodeSynchronous(transcodedFile);

            if (transcodedFile.length() == 0) {
                throw new IOException("File is empty");
            }
            transcodingSuccessful = true;
        } catch (TranscodingNotRequiredException |
                TranscodingException | TranscodingCanceledException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new TranscodingException("Transcode failed", ex);
        } finally {
            if (!transcodingSuccessful) {
                transcodedFile.delete();
            }
        }

        // Posted only after success, so subscribers see the progress reach PROGRESS_MAX together
        // with the real output size.
        EventBus.getDefault().post(new FilePrepForUploadProgressEvent(PROGRESS_MAX, sizeOriginal,
                transcodedFile.length()));

        return transcodedFile;
    }

    /**
     * Tries to estimate how big the transcoded video will get.
     * If it's not possible to calculate the file size for whatever reason, returns <b>null</b>.
     */
    private Long estimateVideoTargetSize() throws IOException {
        // Any failure here, including a file that cannot be opened or a malformed duration, is
        // logged and turned into null. The caller then falls back to the fixed space requirement
        // instead of aborting.
        try {
            FileInputStream inputStream = new FileInputStream(this.videoFilePath);
            try {
                FileDescriptor fileDescriptor = inputStream.getFD();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(fileDescriptor);
                    String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (durationString != null) {
                        long duration = Long.parseLong(durationString);

                        // bit rate of the target file
                        int bitRate = estimateBitrate(retriever);

                        // estimate the size of the target file
                        // / 1000L -> duration is in millis
                        long estimatedSize = ((bitRate / 8) * duration) / 1000L;

                        LogUtils.d(TAG, "Video duration: " + duration + ", estimated video length: "
                                + (estimatedSize / 1024L) + " Kbyte");

                        return estimatedSize;
                    } else {
                        return null;
                    }
                } finally {
                    // Released in finally so the native retriever is freed even when metadata
                    // parsing throws.
                    retriever.release();
                }
            } finally {
                IOUtils.closeSafe(inputStream);
            }
        } catch (Exception ex) {
            LogUtils.d(TAG, "Could not calc estimated target size", ex);
            return null;
        }
    }

    /**
     * Tries to estimate the bitrate that will be transcoded from
     * the input file. If the involved values are invalid, returns
     * a default value.
     * @param retriever the retriever to use for overriding bitrate
     * @return estimated transcoded bitrate
     */
    private int estimateBitrate(MediaMetadataRetriever retriever) {
        // use the highest default bit rate
        int bitRate = 1100000;
        // Missing, unparsable or non-positive dimensions leave the 1,100,000 default in place.
        String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (widthString != null && heightString != null) {

            LogUtils.d(TAG, "Peeked video dimension: " + widthString + "x" + heightString);

            try {
                int width = Integer.parseInt(widthString);
                int height = Integer.parseInt(heightString);
                if (width > 0 && height > 0) {
                    // Uses the same strategy class, with transcoding forced, as the real run, so
                    // the estimate follows the same bitrate choice. Example: 1920x1080 maps to
                    // 640x360 and 1,000,000 bps, giving an estimate of 1,100,000. A 480x640
                    // portrait video keeps its size at 713,000 bps, giving 813,000.
                    TranscodeStrategy strategy = new TranscodeStrategy(true);
                    VideoTranscodeParams videoTranscodeParams = strategy.getVideoTranscodeParams(width, height);
                    // be a little pessimistic
                    bitRate = videoTranscodeParams.bitrate + 100000;

                    LogUtils.d(TAG, "Estimated bit rate: " + (bitRate / 1000) + "kps");
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return bitRate;
    }

    /**
     * Blocks the calling thread until the library reports an outcome, the 30 minute wait runs out,
     * or the wait is interrupted. An exception the listener stored is rethrown only after the
     * looper has been shut down.
     */
    private void transcodeSynchronous(final File transcodedFile) throws Exception {

        final CountDownLatch latchDone = new CountDownLatch(1);
        // One-element arrays let the anonymous Runnable and the listener write results that this
        // method reads after the latch opens.
        final Future<Void>[] futureHolder = new Future[] { null };
        final Exception[] exceptionHolder = new Exception[] { null };

        final MediaFormatStrategy strategy = new TranscodeStrategy(true);
        final MediaTranscoder.Listener listener = new TranscodingListener(futureHolder, latchDone, exceptionHolder);

        // A dedicated thread with its own Looper is created for each call, so the transcoder is
        // started from a Looper thread rather than the caller's.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        Looper transcoderLooper = handlerThread.getLooper();
        try {
            Handler mainHandler = new Handler(transcoderLooper);
            // If the library throws while starting, the exception is stored and the latch released
            // here, because no listener callback will arrive to do it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        futureHolder[0] = MediaTranscoder.getInstance().transcodeVideo(videoFilePath,
                                transcodedFile.getAbsolutePath(), strategy, listener);
                    } catch (Exception ex) {
                        exceptionHolder[0] = ex;
                        latchDone.countDown();
                    }
                }
            });

            // An InterruptedException from await also leaves through the finally block, so the
            // cancel-and-quit cleanup runs for timeouts and interruptions alike.
            if (!latchDone.await(30, TimeUnit.MINUTES)) {
                throw new TranscodingException("Transcoding did not complete in time", null);
            }
        } finally {
            // stop the transcoder if it has not finished
            if (latchDone.getCount() > 0 && futureHolder[0] != null) {
                futureHolder[0].cancel(true);
            }
            // stop looper
            transcoderLooper.quit();
        }

        if (exceptionHolder[0] != null) {
            throw exceptionHolder[0];
        }
    }

    /**
     * Converts library callbacks into the shared exception slot and the latch. After cancel() has
     * run once, canceledOnce suppresses later completion, failure and progress callbacks so the
     * cancellation result is not overwritten.
     */
    private class TranscodingListener implements MediaTranscoder.Listener {
        private final Future<Void>[] futureHolder;
        private final CountDownLatch latchDone;
        private final Exception[] exceptionHolder;
        /**
         * Last progress value sent in an event, in the library's own scale before PROGRESS_MAX is
         * applied.
         */
        double lastPostedProgress;
        boolean canceledOnce;

        public TranscodingListener(Future<Void>[] futureHolder, CountDownLatch latchDone,
                                   Exception[] exceptionHolder) {
            this.futureHolder = futureHolder;
            this.latchDone = latchDone;
            this.exceptionHolder = exceptionHolder;
        }

        @Override
        public void onTranscodeProgress(double progress) {
            if (!canceledOnce) {
                // Detects a cancel made through the future, for example from a subscriber using
                // processingFuture in an event, on the next progress callback, and turns it into
                // TranscodingCanceledException.
                if (futureHolder[0] != null && futureHolder[0].isCancelled()) {
                    LogUtils.d(TAG, "Cancelling on progress");
                    cancel();
                } else {
                    // Throttles events: the first callbacks post while the last posted value is
                    // still 0, and after that only a rise of more than 0.001 since the last post
                    // is sent.
                    if (lastPostedProgress == 0 || progress - lastPostedProgress > 0.001) {
                        lastPostedProgress = progress;
                        final FilePrepForUploadProgressEvent event = new FilePrepForUploadProgressEvent(
                                PROGRESS_MAX * progress, sizeOriginal, 0L);
                        // The future is attached so event receivers can cancel the running
                        // transcode.
                        event.processingFuture = futureHolder[0];
                        event.estimatedVideoTargetSize = estimatedVideoTargetSize;
                        EventBus.getDefault().post(event);
                    }
                }
            }
        }

        @Override
        public void onTranscodeCompleted() {
            // Completion is ignored after a cancel so the waiting thread reports the cancellation
            // rather than success.
            if (!canceledOnce) {
                LogUtils.d(TAG, "Transcode completed");
                latchDone.countDown();
            }
        }

        @Override
        public void onTranscodeCanceled() {
            this.cancel();
        }

        @Override
        public void onTranscodeFailed(Exception exception) {
            if (!canceledOnce) {
                exceptionHolder[0] = exception;
                LogUtils.d(TAG, "Transcode failed", exception);
                latchDone.countDown();
            }
        }

        /**
         * Idempotent: only the first call records the exception and counts down the latch.
         */
        private void cancel() {
            if (!canceledOnce) {
                canceledOnce = true;
                LogUtils.d(TAG, "Transcode canceled");
                exceptionHolder[0] = new TranscodingCanceledException();
                latchDone.countDown();
            }
        }
    }

    /**
     * MediaFormatStrategy that scales videos to the closest supported dimension; audio is passed through.
     */
    static class TranscodeStrategy implements MediaFormatStrategy {

        /**
         * Output bitrates in bits per second. The 360 and 480 values apply when the input is kept
         * at its own size, and DOWNSCALE applies whenever the input is reduced.
         */
        public static final int VIDEO_BITRATE_360 = 500 * 1000;
        public static final int VIDEO_BITRATE_480 = 713 * 1000;
        public static final int VIDEO_BITRATE_DOWNSCALE = 1000000;

        /**
         * Supported dimensions, defined in landscape
         */
        static final VideoDimension[] SUPPORTED_VIDEO_DIMENSIONS = new VideoDimension[] {
                new VideoDimension(640, 360),
                new VideoDimension(640, 480)
        };

        /**
         * When true, inputs no larger than the target are still re-encoded at their own size; when
         * false they raise TranscodingNotRequiredException.
         */
        private final boolean forceTranscodeVideo;

        TranscodeStrategy(boolean forceTranscodeVideo) {
            this.forceTranscodeVideo = forceTranscodeVideo;
        }

        @Override
        public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {

            int inWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            int inHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

            LogUtils.d(TAG, "Video input dimension: " + inWidth + "x" + inHeight);

            VideoTranscodeParams videoTranscodeParams = getVideoTranscodeParams(inWidth, inHeight);
            LogUtils.d(TAG, "Video transcode params: " + videoTranscodeParams.width + "x" + videoTranscodeParams.height
                    + "@" + (videoTranscodeParams.bitrate / 1000) + "kbps");

            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    videoTranscodeParams.width, videoTranscodeParams.height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, videoTranscodeParams.bitrate);
            // Fixed encoder settings: 30 fps, a key frame every 3 seconds, and surface input for
            // the encoder.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo
                    .CodecCapabilities.COLOR_FormatSurface);
            return format;
        }

        private VideoTranscodeParams getVideoTranscodeParams(int inWidth, int inHeight) {
            // find supported dimension which is the most closest to the ratio of the original size
            VideoDimension supportedDimension = findBestSupportedVideoDimension(inWidth, inHeight);

            return getVideoTranscodeParams(inWidth, inHeight, supportedDimension);
        }

        /**
         * Picks the entry whose aspect ratio is nearest the input's, ignoring orientation. The
         * strict comparison keeps the earlier entry on a tie. Example: 1920x1080 has a ratio of
         * 1.778, which is 0 away from 640x360 and 0.444 away from 640x480, so 640x360 wins. A
         * square input is 0.778 and 0.333 away, so 640x480 wins.
         */
        VideoDimension findBestSupportedVideoDimension(int inWidth, int inHeight) {
            VideoDimension bestDimension = null;
            double bestDelta = Double.MAX_VALUE;

            for (VideoDimension dimension : SUPPORTED_VIDEO_DIMENSIONS) {
                double delta = dimension.aspectDelta(inWidth, inHeight);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    bestDimension = dimension;
                }
            }
            return bestDimension;
        }

        VideoTranscodeParams getVideoTranscodeParams(int inWidth, int inHeight, VideoDimension supportedDimension) {
            // Equal sides count as portrait, so a square input gets the supported dimension
            // swapped to 480x640.
            boolean landscape = (inWidth > inHeight);

            int outWidth, outHeight;
            int inMaxSize;

            if (landscape) {
                inMaxSize = inWidth;
                outWidth = supportedDimension.width;
                outHeight = supportedDimension.height;
            } else {
                inMaxSize = inHeight;
                outWidth = supportedDimension.height;
                outHeight = supportedDimension.width;
            }

            int bitrate;

            // Only the longer input side is compared with the target's long side. Example: a
            // 640x480 landscape input is not larger than 640, so it is kept at its own size, or
            // rejected when transcoding is not forced.
            if (inMaxSize > supportedDimension.width) {
                bitrate = VIDEO_BITRATE_DOWNSCALE;
            } else if (forceTranscodeVideo) {
                LogUtils.d(TAG, "Video dimensions are Lower than target, keeping original input dimension (forced transcode)");
                outWidth = inWidth;
                outHeight = inHeight;
                // Kept-size videos whose longer side is at least 480 get 713 kbps; smaller ones
                // get 500 kbps.
                if (inMaxSize >= 480) {
                    bitrate = VIDEO_BITRATE_480;
                } else {
                    bitrate = VIDEO_BITRATE_360;
                }
            } else {
                LogUtils.d(TAG, "Skipping transcoding; no need to downscale.");
                throw new TranscodingNotRequiredException();
            }

            return new VideoTranscodeParams(outWidth, outHeight, bitrate);
        }

        @Override
        public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
            return null;
        }
    }

    static class VideoTranscodeParams {
        final int width, height, bitrate;

        VideoTranscodeParams(int width, int height, int bitrate) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }
    }

    /**
     * Represents video dimension
     */
    static class VideoDimension {
        final int width, height;

        final double aspectRatio;

        /**
         * Rejecting portrait input guarantees aspectRatio is at least 1, which matches the
         * normalized ratio computed in aspectDelta.
         */
        VideoDimension(int width, int height) {
            if (width < height) {
                throw new IllegalArgumentException("Define in landscape");
            }
            this.width = width;
            this.height = height;
            this.aspectRatio = width / (double) height;
        }

        /**
         * Divides the longer side by the shorter one, so the input ratio is also at least 1 and
         * portrait and landscape inputs are compared alike.
         */
        double aspectDelta(int inWidth, int inHeight) {
            double aspectIn;
            if (inWidth > inHeight) {
                aspectIn = inWidth / (double) inHeight;
            } else {
                aspectIn = inHeight / (double) inWidth;
            }
            return Math.abs(this.aspectRatio - aspectIn);
        }
    }
}
