/*
 * Tracks original-file downloads per message id, so callers can ask whether one is running. Each
 * result is sent both to the caller's callback and, as a VideoDownloadEvent, to the default
 * EventBus. The map holds at most one caller callback per message id. A new request replaces the
 * previous entry. The entry is removed when a download reports success or error, or when it fails
 * to start.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeCallback;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeError;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeResponse;
import com.meltarix.portal.mobilemessenger.library.events.VideoDownloadEvent;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.utils.FileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.greenrobot.essentials.collections.LongHashMap;

public class FileTransferManager {
    public static final String TAG = "FileTransferManager";

    /**
     * Synchronized map from message id to the caller's pending callback; the presence of a key is
     * what isVideoDownloadInProgress reports.
     */
    private final LongHashMap<FileExchangeCallback<XFile>> videoDownloadCallbacksByMessageIds = LongHashMap.createSynchronized();

    public void downloadOriginal(ServiceBinder serviceBinder, final ChatMessage message, FileExchangeCallback<XFile> callback) throws IOException {
        final long messageId = message.getId();

        // The callback is registered before the download starts, so a progress query is true from
        // the beginning; any callback replaced by this put is only logged.
        FileExchangeCallback<XFile> oldCallback = videoDownloadCallbacksByMessageIds.put(messageId, callback);
        if (oldCallback != null) {
            LogUtils.d(TAG, "Cancelling old video download callback for " + messageId);
        }

        //Callback to also post events
        FileExchangeCallback<XFile> videoDownloadCallback = new FileExchangeCallback<XFile>() {
            @Override
            public void onSuccess(final FileExchangeResponse<XFile> response) {
                // remove returns whatever callback is registered for this id and clears the entry;
                // a null result skips the caller, but the event is still posted.
                FileExchangeCallback<XFile> callback = videoDownloadCallbacksByMessageIds.remove(messageId);
                if (callback != null) {
                    callback.onSuccess(response);
                }

                EventBus.getDefault().post(new VideoDownloadEvent(message, response.getResult(), null));
            }

            @Override
            public void onError(FileExchangeError error) {
                // Errors follow the same path as success: remove and notify the caller if one is
                // present, then post an event with a null file.
                FileExchangeCallback<XFile> callback = videoDownloadCallbacksByMessageIds.remove(messageId);
                if (callback != null) {
                    callback.onError(error);
                }

                EventBus.getDefault().post(new VideoDownloadEvent(message, null, error));
            }
        };

        // Stays false if finding the file or starting the download throws, so the finally block
        // can undo the registration.
        boolean started = false;
        try {
            XFile xFile = FileHelper.findFile(serviceBinder, message, XFile.FileType.ORIGINAL);
            serviceBinder.downloadFile(message.getFrom(), xFile, videoDownloadCallback);
            started = true;
        } finally {
            // The entry is removed only if it is still this call's callback, so one that a newer
            // request put there is left in place; the exception still propagates.
            if (!started && videoDownloadCallbacksByMessageIds.get(messageId) == callback) {
                videoDownloadCallbacksByMessageIds.remove(messageId);
            }
        }
    }

    public boolean isVideoDownloadInProgress(long messageId) {
        return videoDownloadCallbacksByMessageIds.containsKey(messageId);
    }
}
