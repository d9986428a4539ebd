/*
 * Implements local storage encryption without any cipher. Each operation copies bytes unchanged,
 * so stored files hold plain data and the decrypting stream is the caller's own stream.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

public class DummyLocalStorageEncryption implements LocalStorageEncryption {

    @Override
    public long encryptLocalStorage(InputStream inStream, File fileOut) throws GeneralSecurityException, IOException {
        // The output stream is opened on fileOut here and handed to IOUtils.copyAllBytes, whose
        // returned byte count is reported as the number of plain bytes encrypted.
        return IOUtils.copyAllBytes(inStream, new FileOutputStream(fileOut));
    }

    @Override
    public void decryptLocalStorage(InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
        IOUtils.copyAllBytes(in, out);
    }

    @Override
    public void decryptLocalFile(File fileIn, File fileOut) throws GeneralSecurityException, IOException {
        IOUtils.copyFile(fileIn, fileOut);
    }

    @Override
    public InputStream getLocalStorageDecryptingStream(InputStream inputStream)
                throws GeneralSecurityException, IOException {
        // Returns the same stream object, so reads through the result and through the argument
        // advance one shared position.
        return inputStream;
    }
}
