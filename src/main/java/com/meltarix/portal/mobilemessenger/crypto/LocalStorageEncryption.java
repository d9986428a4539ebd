package com.meltarix.portal.mobilemessenger.crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

/**
 * Encrypts and decrypts data kept in local storage. DummyLocalStorageEncryption implements it by
 * copying bytes unchanged.
 */
public interface LocalStorageEncryption {

    /**
     * Encrypt local storage data into the given file and return the number of plain bytes encrypted.
     */
    long encryptLocalStorage(final InputStream inStream, final File fileOut)
                throws GeneralSecurityException, IOException;

    /**
     * Decrypt local storage data.
     *
     * @param in flat stream of encrypted data
     * @param out flat decrypted data stream
     */
    void decryptLocalStorage(final InputStream in, final OutputStream out)
                throws GeneralSecurityException, IOException;

    /**
     * Decrypt local file and copy bytes.
     */
    void decryptLocalFile(final File fileIn, final File fileOutPath)
                throws GeneralSecurityException, IOException;

    /**
     * Wraps an encrypted stream so that reading from it yields decrypted bytes.
     */
    InputStream getLocalStorageDecryptingStream(final InputStream inputStream)
                throws GeneralSecurityException, IOException;
}
