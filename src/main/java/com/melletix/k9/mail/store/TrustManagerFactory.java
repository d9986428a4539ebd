/*
 * Decides which TLS server chains mail connections accept, and keeps the user's extra accepted
 * certificates in a key store file in the app's private directory. socketFactory wraps the trust
 * manager from get in a TLS context. During each handshake checkServerTrusted records the chain;
 * when secure, it checks the chain against the system trust store and the host name, and falls
 * back to the local key store. addCertificateChain writes into that same key store, which is
 * loaded lazily once and then kept in memory, so later checks see new entries without a reload.
 */
package com.melletix.k9.mail.store;

import com.melletix.k9.MailApplication;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import timber.log.Timber;

/**
 * Trust managers for mail server connections. A chain the system does not trust is accepted when
 * the user accepted its server certificate before ({@link #addCertificateChain}). The chain of the
 * last connection is kept, so a failed check can show it to the user.
 */
public final class TrustManagerFactory {
    /**
     * The key store file is written and read with an empty password.
     */
    private static final char[] NO_PASSWORD = new char[0];

    /**
     * Static and shared by every connection, so it holds the chain of the most recent handshake
     * from any host.
     */
    private static X509Certificate[] lastCertChain;
    /**
     * Loaded once by getLocalKeyStore; addCertificateChain changes this same object.
     */
    private static KeyStore localKeyStore;

    private TrustManagerFactory() {
    }

    private static File keyStoreFile() {
        // Mode 0 is Context.MODE_PRIVATE, a directory only this app can read.
        return new File(MailApplication.app.getDir("KeyStore", 0), "KeyStore.bks");
    }

    private static synchronized KeyStore getLocalKeyStore() throws GeneralSecurityException, IOException {
        if (localKeyStore == null) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            File file = keyStoreFile();
            // With no file, load(null, ...) creates an empty key store, so the first use works
            // without one.
            InputStream in = file.exists() ? new FileInputStream(file) : null;
            try {
                keyStore.load(in, NO_PASSWORD);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            // Assigned only after a successful load, so a failed load is tried again on the next
            // call.
            localKeyStore = keyStore;
        }
        return localKeyStore;
    }

    /**
     * @param secure false accepts any chain (the connection is encrypted but not authenticated)
     */
    public static X509TrustManager get(final String host, final boolean secure) {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not checked");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Recorded before any check, also when secure is false or the check fails, so
                // getLastCertChain can show a rejected chain.
                lastCertChain = chain;
                if (!secure) {
                    return;
                }
                try {
                    systemTrustManager().checkServerTrusted(chain, authType);
                    // The host name is checked against the leaf certificate chain[0] only after
                    // the system accepts the chain.
                    if (!OkHostnameVerifier.INSTANCE.verify(host, chain[0])) {
                        throw new CertificateException("Certificate does not match " + host);
                    }
                } catch (CertificateException e) {
                    // Either failure, an untrusted chain or a host mismatch, is forgiven when the
                    // leaf certificate is in the local key store; the other certificates are not
                    // looked up.
                    if (!isAcceptedLocally(chain[0])) {
                        throw new CertificateException("Certificate of " + host + " is not trusted", e);
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    private static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory.getInstance(
                    javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException("No system trust manager", e);
        }
        throw new CertificateException("No system trust manager");
    }

    private static boolean isAcceptedLocally(X509Certificate certificate) {
        try {
            return getLocalKeyStore().getCertificateAlias(certificate) != null;
        } catch (GeneralSecurityException | IOException e) {
            Timber.e(e, "Could not read the accepted certificates");
            // An unreadable store counts as not accepted, so the connection is refused.
            return false;
        }
    }

    public static X509Certificate[] getLastCertChain() {
        return lastCertChain;
    }

    /**
     * Accepts the chain's certificates from now on; they are stored under alias, alias1, ...
     */
    public static synchronized void addCertificateChain(String alias, X509Certificate[] chain) throws CertificateException {
        try {
            KeyStore keyStore = getLocalKeyStore();
            for (int i = 0; i < chain.length; i++) {
                // Alias "srv" with a chain of three gives "srv", "srv1" and "srv2"; entries with
                // the same aliases are replaced.
                keyStore.setCertificateEntry(i == 0 ? alias : alias + i, chain[i]);
            }
            // The whole store is rewritten to the file.
            OutputStream out = new FileOutputStream(keyStoreFile());
            try {
                keyStore.store(out, NO_PASSWORD);
            } finally {
                out.close();
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new CertificateException("Could not store the certificate chain", e);
        }
    }

    /** A TLS socket factory that checks the server's chain with {@link #get(String, boolean)}. */
    public static SSLSocketFactory socketFactory(String host, boolean secure) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers means no client certificate; a null SecureRandom uses the default.
        context.init(null, new TrustManager[]{get(host, secure)}, null);
        return context.getSocketFactory();
    }
}
