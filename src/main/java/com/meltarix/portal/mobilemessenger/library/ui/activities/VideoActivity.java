/*
 * Plays the video attached to one chat message in full screen. onCreate loads the message by the
 * id extra, and if its original file exists locally, startVideo checks free space and starts
 * FileDecrypterThread. That thread decrypts the file into a fixed temp file and then, on the UI
 * thread, hands its path to the VideoView. onPrepared starts playback, onCompletion rewinds, and
 * onError retries once through VideoFileProvider. The volatile destroyed flag is shared between
 * the worker and the UI thread so that nothing is played after onDestroy, which also deletes the
 * temp file.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoFileServer;
import com.meltarix.portal.mobilemessenger.library.crypto.VideoFileProvider;
import com.meltarix.portal.mobilemessenger.library.utils.FileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener {

    /**
     * Intent extra holding the ChatMessage id as a long; it is read with -1 as the default when
     * absent.
     */
    public static String EXTRA_MESSAGE_ID = "msgId";

    public static final String TAG = "Video";

    /**
     * Always true, so startVideo takes the decrypt-to-temp-file branch whenever the space check
     * passes.
     */
    private static final boolean DECRYPT_TO_FILE = true;

    private VideoView videoView;
    private MediaController mediaController;
    private XFile file;
    private Button decryptButton;

    /**
     * Single fixed temp file reused by every playback; it is deleted on create and on destroy so a
     * copy from an earlier run is neither played nor left behind.
     */
    private File fileDecrypted;
    private CryptoFileServer videoServer;
    /**
     * Set on the first retry in onError so the content provider fallback is tried at most once per
     * activity.
     */
    private boolean triedViaContentProvider;

    private FileDecrypterThread fileDecrypterThread;
    /**
     * Written on the UI thread in onDestroy and read by FileDecrypterThread; volatile so the
     * worker sees the change without locking.
     */
    private volatile boolean destroyed;

    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    @Inject
    CryptoHelper encryption;

    @Inject
    LocalFileHelper localFileHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MessengerModule.INSTANCE.getLibComponent().inject(this);

        fileDecrypted = new File(localFileHelper.getDirectoryTempFiles(), "play.temp");
        // Clears a leftover from an earlier session before a new decryption writes to the same
        // path.
        deleteDecryptedFileIfExists();

        // read extras, check messages
        long messageId = getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1);
        // A missing extra gives -1; a null result from the lookup ends the activity with the
        // generic error toast.
        ChatMessage chatMessage = databaseConnection.loadMessageById(messageId);

        if (chatMessage == null) {
            finishWithError();
        } else {
            try {

                // check file availability
                File localFileIfExists = FileHelper.getLocalFile(null, chatMessage,
                        XFile.FileType.ORIGINAL);

                // Playback needs the original-type file on local storage; a null from FileHelper,
                // or an IOException while checking, finishes with an error instead.
                if (localFileIfExists != null) {
                    startVideo(chatMessage);
                } else {
                    finishWithError();
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not prepare video", e);
                finishWithError();
            }
        }
    }

    private void deleteDecryptedFileIfExists() {
        if (fileDecrypted.exists()) {
            boolean deleted = fileDecrypted.delete();
            LogUtils.d(TAG, "File deleted: " + deleted);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        AnalyticsTrackerInstance.trackPI("mediafullscreen");
    }

    private void finishWithError() {
        finishWithError(R.string.msgErrorVideoCannotDisplay);
    }

    private void finishWithError(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void startVideo(ChatMessage chatMessage) throws IOException {

        setContentView(R.layout.activity_video);

        // find video file
        file = XFile.findFileWithType(chatMessage.getFiles(), XFile.FileType.ORIGINAL);
        // Listeners are registered before any video path is set so the prepare, completion and
        // error callbacks all reach this activity.
        videoView = (VideoView)findViewById(R.id.video);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        // check enough space on filesystem
        long fileSize = -1;
        // An unknown decrypted size leaves fileSize at -1, and since free bytes are never negative
        // the space check then passes.
        if (file.getTotalSizeDecrypted() != null) {
            fileSize = file.getTotalSizeDecrypted();
        }

        LogUtils.d(TAG, "Playing video with size " + fileSize);
        long availableFsSpace = getFreeBytesFs();

        // Example: 500 MB free and a 700 MB decrypted size finish with the no-space message
        // instead of starting decryption.
        if (availableFsSpace < fileSize) {

            finishWithError(R.string.msgErrorVideoNoSpaceOnFileSystem);
        } else if (DECRYPT_TO_FILE) {

            // Decryption runs off the UI thread; the VideoView only gets a path when the thread
            // finishes, and until then the progress bar stays visible.
            fileDecrypterThread = new FileDecrypterThread();
            fileDecrypterThread.start();

            decryptButton = (Button)findViewById(R.id.buttonDecrypt);
            decryptButton.setVisibility(View.GONE);
            decryptButton.setOnClickListener(this);

            mediaController = new MediaController(this);
            mediaController.setMediaPlayer(videoView);
            videoView.setMediaController(mediaController);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getFreeBytesFs() {

        StatFs statFs = new StatFs(localFileHelper.getDirectoryTempFiles().getAbsolutePath());
        // Before API 18 only the int-based block getters are used; the cast to long comes before
        // the multiply, so 1,000,000 free blocks of 4096 bytes give 4,096,000,000 instead of
        // overflowing int.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getFreeBytes() : ((long)statFs.getFreeBlocks())
                * statFs.getBlockSize();
    }

    @Override
    protected void onDestroy() {

        // disable further messaging
        destroyed = true;

        // stop decrypter
        if (fileDecrypterThread != null) {
            // destroyed is set first so a worker finishing now posts nothing; interrupt only
            // requests a stop, and the flag is what keeps the later UI update from running.
            fileDecrypterThread.interrupt();
        }

        // delete decrypted file
        deleteDecryptedFileIfExists();

        // stop video server
        if (videoServer != null) {
            videoServer.stop();
        }

        super.onDestroy();
    }

    /**
     * Called once setVideoPath or setVideoURI finishes preparing, so the spinner shown during
     * decryption and preparation is hidden right before playback starts.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        // hide progress spinner
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        // start video
        videoView.start();
    }

    /**
     * Formats milliseconds as minutes:seconds with two-digit seconds, e.g. 65000 gives m=1, s=5
     * and "1:05"; minutes are not wrapped into hours, so 3725000 gives "62:05".
     */
    private String formatTime(int ms) {

        int s = (ms / 1000) % 60;
        int m = ms / 1000 / 60;
        return m + (s < 10 ? ":0" + s : ":" + s);
    }

    @Override
    public void onClick(View v) {

        if (v == decryptButton) {

            // Names the copy after the current local time, to the second, in the external storage
            // root; a failure is only printed as a stack trace, with no toast.
            String dateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            File fileNew = new File(Environment.getExternalStorageDirectory(), dateTime + "_video");

            try {
                encryption.decryptLocalFile(file.getLocalFileIfExists(), fileNew);
                Toast.makeText(getApplicationContext(), fileNew.getAbsolutePath(),
                        Toast.LENGTH_LONG).show();
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // rewind and show the controls so the video can be replayed
        if (!isFinishing()) {
            try {
                // show(0) keeps the controls visible until hidden so the user can play again; the
                // isFinishing check and the catch cover a player that is already being torn down.
                videoView.seekTo(0);
                mediaController.show(0);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Couldn't reset video position", e);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        LogUtils.d(TAG, "Media player error " + what + ", " + extra);

        // try again via content provider
        if (!triedViaContentProvider && what == MediaPlayer.MEDIA_ERROR_UNKNOWN
                && extra == Integer.MIN_VALUE) {

            // The retry is limited to that exact what/extra pair, and the flag is set before
            // setVideoURI so a second failure with the same codes falls through to false.
            triedViaContentProvider = true;
            Uri uri = VideoFileProvider
                    .createUriForFile(getApplication(), fileDecrypted);
            videoView.setVideoURI(uri);
            LogUtils.d(TAG, "Trying again via content provider: " + uri);
            // Returning true marks the error as handled; returning false lets MediaPlayer go on to
            // call onCompletion.
            return true;
        }

        return false;
    }

    /**
     * Decrypts the message's local file into fileDecrypted once per activity, then passes the
     * outcome to the UI thread.
     */
    class FileDecrypterThread extends Thread {

        /**
         * Set on failure before the result runnable is posted, then read by that runnable on the
         * UI thread to choose between playing and finishing with an error.
         */
        Exception error;

        @Override
        public void run() {
            LogUtils.d(TAG, "Starting decrypter thread...");

            // decrypt file
            long start = System.currentTimeMillis();
            try {
                encryption.decryptLocalFile(file.getLocalFileIfExists(), fileDecrypted);
                long duration = System.currentTimeMillis() - start;
                long kb = fileDecrypted.length() / 1024;
                LogUtils.d(TAG, "Decrypted " + kb + " KByte file in " + duration + " ms");

            } catch (GeneralSecurityException | IOException e) {
                error = e;
                Log.w(TAG, "Could not decrypt video", e);
            }

            // start playing
            if (!destroyed) {

                // destroyed is checked again inside the runnable because onDestroy may run between
                // posting and execution.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (!destroyed) {
                            if (error == null) {

                                videoView.setVideoPath(fileDecrypted.getAbsolutePath());

                            } else {

                                finishWithError();
                            }
                        }
                    }
                });
            }
        }
    }
}
