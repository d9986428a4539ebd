/*
 * Declares what EncryptedRequestHandler needs from the messaging service: a message's file list
 * and sender, decryption of file types, a callback-based image download, and opening a content URI
 * as a stream.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface PicassoEncryptedDataLoader {
    List<XFile> loadMessageFiles(long messageId);

    String loadMessageSender(long messageId);

    void downloadImageFile(String sender, XFile imageToLoad, FileExchangeCallback<XFile> callback) throws IOException;

    void checkDecryptFileType(List<XFile> xFiles);

    InputStream getContentResolverFile(Uri fileUri) throws FileNotFoundException;
}
