/*
 * Tests PGPKeyDownloadHeadlessFragment: a private key safe sealed with CODE is put on the server,
 * and the fragment, given CODE, must restore the key for account 3. It must also report through
 * its Host listener that key sync is enabled, and then remove itself. Finally,
 * TrinityPGPServiceController.downloadAndRecoverKey with a different code is expected to give
 * result code 4.
 */
package com.meltarix.android.pgp.trinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.meltarix.android.pgp.PgpTestKeys;
import com.meltarix.android.pgp.controller.key.KeyManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PGPKeyDownloadHeadlessFragmentTest {

    /**
     * The setup code that seals the safe below and is handed to the fragment.
     */
    private static final String CODE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Records the listener callbacks. keySyncEnabled stays null and error stays 0 until a callback
     * fires, which is what the wait loop polls.
     */
    public static class Host extends Activity implements PGPKeyDownloadHeadlessFragment.PGPKeyDownloadListener {
        Boolean keySyncEnabled;
        int error;

        @Override
        public void onAsyncTaskRunning() {
        }

        @Override
        public void onSuccessfullyDownloaded(boolean keySyncEnabled) {
            this.keySyncEnabled = keySyncEnabled;
        }

        @Override
        public void onError(int messageStringResource) {
            error = messageStringResource;
        }
    }

    @Test
    public void setupCodeRecoversTheKeyFromTheSafeAndAWrongCodeGivesCode4() throws Exception {
        PgpTestKeys.appWithKeyStore();
        String serviceUri = StandInServer.baseUrl() + "/pgp/setup" + System.nanoTime();
        // Both the private key safe and keyring sync are enabled, and the latter is what
        // onSuccessfullyDownloaded is expected to report as true.
        PgpTestKeys.call("PUT", serviceUri + "/settings", null,
                "{\"privateKeySafeActive\":true,\"keyringSyncActive\":true}".getBytes(StandardCharsets.UTF_8), null);
        // The safe content is built from a generated ring, that ring's passphrase and CODE.
        PgpTestKeys.call("PUT", serviceUri + "/safes/privatekey", null, PgpTestKeys.privateKeySafe(
                PgpTestKeys.generate("Carla <carla@localhost>", "carla-pass"), "carla-pass", CODE), null);

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The tag is the one checked at the end to confirm the fragment removed itself.
        host.getFragmentManager().beginTransaction().add(PGPKeyDownloadHeadlessFragment.newInstance(
                CODE, serviceUri, 3, PgpTestKeys.XUI, "carla@localhost"), "PGPKeyDownloadHeadlessFragment").commit();
        // Runs at most 600 rounds of idling the main looper and sleeping 50 ms, about 30 s, so
        // callbacks posted from background work get to run. It stops as soon as either callback
        // has fired.
        for (int i = 0; i < 600 && host.keySyncEnabled == null && host.error == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs anything posted after the last poll, such as the fragment's own
        // removal.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, host.keySyncEnabled);
        // Account 3, the id given to newInstance, now holds the recovered private key.
        assertTrue(KeyManager.fromAccountId(3).hasPrivateKey(host));
        assertEquals(null, host.getFragmentManager().findFragmentByTag("PGPKeyDownloadHeadlessFragment"));

        // The reversed alphabet differs from CODE, and account 4 has no key, so recovery is
        // expected to fail with result code 4.
        assertEquals(4, new TrinityPGPServiceController(serviceUri, PgpTestKeys.XUI)
                .downloadAndRecoverKey("ZYXWVUTSRQPONMLKJIHGFEDCBA", host, KeyManager.fromAccountId(4)).getResultCode());
    }
}
