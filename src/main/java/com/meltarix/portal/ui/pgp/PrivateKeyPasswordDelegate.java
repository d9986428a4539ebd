/*
 * Keeps an account's private key passphrase in memory and, on request, in KeyManager's storage in
 * encrypted form. getPrivateKeyPassword returns the in-memory value, and when that is null it
 * falls back to decrypting the stored bytes, so a passphrase saved earlier is found without
 * prompting.
 */
package com.meltarix.portal.ui.pgp;

import android.content.Context;

import com.melletix.k9.helper.EncryptHelper;
import com.meltarix.android.pgp.controller.key.KeyManager;

public class PrivateKeyPasswordDelegate implements PrivateKeyPasswordHandler {

    /**
     * Null means not yet known; getPrivateKeyPassword fills it lazily from storage.
     */
    private String privateKeyPassword = null;
    private final Context context;

    private final KeyManager keyManager;
    private final EncryptHelper encryptHelper;

    public PrivateKeyPasswordDelegate(Context context, long accountId) {
        this.keyManager = KeyManager.fromAccountId(accountId);
        this.context = context;
        encryptHelper = EncryptHelper.getInstance(context);
    }

    @Override
    public void onPrivateKeyPasswordEntered(String privateKeyPassword, boolean store, boolean requestFeedback) {
        // The passphrase is persisted only when store is set, but the in-memory copy is always
        // updated. requestFeedback has no effect here.
        if (store) {
            keyManager.savePrivateKeyPassword(context, encryptHelper.encrpyt(privateKeyPassword));
        }
        this.privateKeyPassword = privateKeyPassword;
    }

    @Override
    public void onNoPrivateKeyPasswordEntered(boolean requestFeedback) {

    }

    @Override
    public String getPrivateKeyPassword() {
        // When nothing is stored the result stays null, so every later call repeats the storage
        // lookup.
        if (privateKeyPassword == null) {
            byte[] encryptedPass = keyManager.getPrivateKeyPassword(context);
            if (encryptedPass != null) {
                privateKeyPassword = EncryptHelper.getInstance(context).decrypt(encryptedPass);
            }
        }
        return privateKeyPassword;
    }

    @Override
    public void setPrivateKeyPassword(String password) {
        // Null is passed to savePrivateKeyPassword as is, without encryption, and the in-memory
        // value becomes null, so the next getPrivateKeyPassword checks storage again.
        keyManager.savePrivateKeyPassword(context, password != null ? encryptHelper.encrpyt(password) : null);
        this.privateKeyPassword = password;
    }

    public long getAccountId() {
        return keyManager.getAccountId();
    }
}
