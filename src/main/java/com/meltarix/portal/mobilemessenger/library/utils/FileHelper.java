/*
 * Finds the attachment of a requested type on a file message, letting the service binder check the
 * decryption file types first when a binder is given.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FileHelper {

    private static final String LOG_TAG = "FileHelper";

    /**
     * A null message gives null; otherwise every exception from findFile propagates, including the
     * one for non-file messages.
     */
    @Nullable
    public static File getLocalFile(ServiceBinder binder, ChatMessage msg, XFile.FileType type) throws IOException {
        XFile xFile = null;
        if (msg != null) {
            xFile = findFile(binder, msg, type);
            return xFile.getLocalFileIfExists();
        }

        return null;
    }

    @Nonnull
    public static XFile findFile(ServiceBinder binder, ChatMessage msg, XFile.FileType type) throws IOException {
        // Non-file messages fail at once with IllegalArgumentException rather than IOException.
        if (msg.getType() != ChatMessage.Type.FILE) {
            throw new IllegalArgumentException("Message is not of type file: " + msg.getId());
        }

        // Without a binder the check is skipped and the files are searched as they are.
        if (binder != null) {
            binder.checkDecryptFileType(msg.getFiles());
        }

        XFile xFile = XFile.findFileWithType(msg.getFiles(), type);
        if (xFile != null) {
            return xFile;
        }

        throw new IOException("No file available for type " + type + " and message " + msg.getId());
    }
}
