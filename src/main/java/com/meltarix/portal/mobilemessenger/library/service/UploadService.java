package com.meltarix.portal.mobilemessenger.library.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.events.FilePrepForUploadDoneEvent;
import com.meltarix.portal.mobilemessenger.library.events.FilePrepForUploadFailureEvent;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.VideoTranscoder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.inject.Inject;

/**
 * Prepares new files for upload and stores them through the {@link ServiceBinder}.
 * Without a new file, it asks the bound service to send the pending file messages.
 */
public class UploadService extends IntentService {

    private static final String LOGTAG = "Uploader"; //NON-NLS

    private static final String EXTRA_MEDIA_URI = "MEDIA_URI"; //NON-NLS
    private static final String EXTRA_MEDIA_TYPE = "MEDIA_TYPE"; //NON-NLS
    private static final String EXTRA_CHAT_NAME = "CHAT_NAME"; //NON-NLS
    private static final String EXTRA_CHAT_TYPE = "CHAT_TYPE"; //NON-NLS

    @Inject
    EventBus eventBus;

    @Inject
    LocalFileHelper localFileHelper;

    private ServiceBinder serviceBinder;

    /**
     * Starts the service without a MEDIA_URI extra, so onHandleIntent takes the branch that only
     * sends pending file messages.
     */
    public static void scheduleUploadOfPendingFiles(Context context) {
        Intent intent = new Intent(context, UploadService.class);
        context.startService(intent);
    }

    public static void enqueueForUpload(Context context, Uri uri, ChatMessage.FileMediaType fileMediaType, String chatName, String chatType) {
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra(EXTRA_MEDIA_URI, uri);
        intent.putExtra(EXTRA_MEDIA_TYPE, fileMediaType);
        intent.putExtra(EXTRA_CHAT_NAME, chatName);
        intent.putExtra(EXTRA_CHAT_TYPE, chatType);
        context.startService(intent);
    }

    public UploadService() {
        super(LOGTAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        // If the process dies before onHandleIntent returns, the system restarts the service and
        // delivers the last intent again.
        setIntentRedelivery(true);
        LogUtils.d(LOGTAG, "Created");
        // Binding is not awaited here; each handled intent waits up to 10000 ms for it in
        // onHandleIntent.
        serviceBinder = new ServiceBinder(this, null);
    }

    @Override
    public void onDestroy() {
        LogUtils.d(LOGTAG, "Destroyed");
        // Unbinds before super.onDestroy, while the service context is still fully usable.
        serviceBinder.unbind(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The media URI extra alone selects the branch: with it a new file is prepared, without it
        // only pending files are sent.
        if (intent.hasExtra(EXTRA_MEDIA_URI)) {
            boolean newFileStored = prepareAndStoreNewFile(intent);
            if (newFileStored) {
                // Queues a second intent without extras. IntentService handles intents one at a
                // time, so it runs after this one returns.
                UploadService.scheduleUploadOfPendingFiles(this);
            }
        } else {
            LogUtils.d(LOGTAG, "Checking for pending files to upload"); //NON-NLS
            // On timeout nothing is sent; the pending messages stay until the next scheduled run.
            boolean boundToService = serviceBinder.waitToBeBound(10000);
            if (boundToService) {
                serviceBinder.sendPendingFileMessages();
            } else {
                Log.e(LOGTAG, "Could not bind for pending messages"); //NON-NLS
            }
        }
    }

    /**
     * This method tries to get the files that need to be sent for a given intent using the {@link LocalFileHelper},
     * then waits to be bound and uses the {@link ServiceBinder} to store the files info for upload.
     * The state changed is broadcasted using the {@link #eventBus}.
     * If the files info can't be stored for some reason, it tries to delete the copied files.
     * @param intent containing the new file to send extras
     * @return boolean indicating was the new file stored (ie can upload process be started?)
     */
    private boolean prepareAndStoreNewFile(Intent intent) {
        Uri uri = intent.getParcelableExtra(EXTRA_MEDIA_URI);
        LogUtils.d(LOGTAG, "Enqueuing new file: " + uri); //NON-NLS
        ChatMessage.FileMediaType fileMediaType = (ChatMessage.FileMediaType) intent.getSerializableExtra(EXTRA_MEDIA_TYPE);
        String chatName = intent.getStringExtra(EXTRA_CHAT_NAME);
        String chatType = intent.getStringExtra(EXTRA_CHAT_TYPE);

        // Stays null when getMediaFilesToSend throws, so the finally block then has no files to
        // delete.
        List<XFile> filesToSend = null;
        boolean newFileStored = false;
        try {
            filesToSend = localFileHelper.getMediaFilesToSend(uri, fileMediaType);
            boolean boundToService = serviceBinder.waitToBeBound(10000);
            if (boundToService) {
                ChatMessage.ChatType type = ChatMessage.ChatType.fromString(chatType);
                ChatMessage message = serviceBinder.storeFilesToUpload(filesToSend, chatName, fileMediaType, type);
                // Set straight after storing. A later failure in the event post or tracking then
                // does not delete files the stored message refers to.
                newFileStored = true;
                eventBus.post(new FilePrepForUploadDoneEvent(message));
                LogUtils.d(LOGTAG, "Stored new file"); //NON-NLS
                AnalyticsTrackerInstance.trackEvent("message"); //NON-NLS
            } else {
                Log.e(LOGTAG, "Could not bind to store new message"); //NON-NLS
            }
        } catch (VideoTranscoder.TranscodingCanceledException | LocalFileHelper.EncryptionCanceledException exception) {
            // Cancellation is reported with true and other failures with false, so listeners can
            // tell them apart.
            eventBus.post(new FilePrepForUploadFailureEvent(true, exception, 0));
        } catch (GeneralSecurityException | IOException exception) {
            LogUtils.d(LOGTAG, "Could not get files to send", exception); //NON-NLS
            eventBus.post(new FilePrepForUploadFailureEvent(false, exception, 0));
        } finally {
            // Deletes the prepared files on bind timeout and on any exception after they were
            // prepared, including unchecked ones.
            if (filesToSend != null && !newFileStored) {
                //couldn't upload, clean up the files
                Log.w(LOGTAG, "Could not store files info for upload, this data is lost now");
                for (XFile xFile : filesToSend) {
                    File file = xFile.getLocalFileIfExists();
                    if (file != null) {
                        boolean deleted = file.delete();
                        Log.w(LOGTAG, "Clean up after failure. Deleted " + file.getName() + ": " + deleted);
                    }
                }
            }
        }
        return newFileStored;
    }
}
