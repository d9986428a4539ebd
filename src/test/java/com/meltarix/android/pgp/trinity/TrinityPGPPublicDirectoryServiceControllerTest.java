/*
 * Publishes the armored public ring of a generated key under a unique address in the global
 * directory. It then fetches that key with TrinityPGPPublicDirectoryServiceController, imports it
 * for account 9 and records the returned ETag. A repeat fetch of the same address is expected to
 * fail with status 304, and a fetch of an unpublished address with status 410, both surfacing as
 * RetrofitIOException.
 */
package com.meltarix.android.pgp.trinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Pair;

import com.meltarix.android.pgp.PgpTestKeys;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.db.PGPProviderClient;
import com.meltarix.android.pgp.exception.RetrofitIOException;
import com.meltarix.android.pgp.openpgp.PGPKeyRingCollectionWrapper;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrinityPGPPublicDirectoryServiceControllerTest {

    @Test
    public void foundKeyIsImportedThenNotModifiedAndUnknownAddressIsGone() throws Exception {
        Context context = PgpTestKeys.appWithKeyStore();
        // The nanoTime part keeps the address unique across runs, so no earlier entry or stored
        // ETag matches it.
        String email = "erin" + System.nanoTime() + "@example.com";
        String directory = StandInServer.baseUrl() + "/pgpdirectory";
        PgpTestKeys.call("PUT", directory + "/directories/global/publickeys?email=" + email, null,
                PgpTestKeys.armored(PgpTestKeys.publicRing(PgpTestKeys.generate("Erin <" + email + ">", "erin-pass"))), null);
        KeyManager keyManager = KeyManager.fromAccountId(9);
        TrinityPGPPublicDirectoryServiceController controller = new TrinityPGPPublicDirectoryServiceController(directory, PgpTestKeys.XUI);

        // The pair's first value is the ETag stored below, and the second is the armored key
        // stream, closed by the try block.
        Pair<String, InputStream> found = controller.getPublicKeyFromPublicDirectoryByEmail(context, email, 9);
        try (InputStream in = found.second) {
            for (PGPKeyRingWrapper ring : PGPKeyRingCollectionWrapper.read(in).getKeyRings()) {
                // Each ring in the stream is imported, which makes a public key for the address
                // usable for encryption.
                keyManager.importKeyRing(context, ring);
            }
        }
        // The ETag is stored for this address and account 9 before the repeat request that is
        // expected to give 304.
        PGPProviderClient.addEntryToKeyETagsTable(context, email, found.first, 9);
        assertNotNull(keyManager.getValidPublicKeyForEncryption(context, email));

        assertEquals(304, statusOf(controller, context, email));
        assertEquals(410, statusOf(controller, context, "nobody@example.com"));
    }

    /**
     * Returns the HTTP status carried by RetrofitIOException. A call that succeeds instead closes
     * its stream and fails the test, and since fail throws, the final return 0 is never reached.
     */
    private static int statusOf(TrinityPGPPublicDirectoryServiceController controller, Context context, String email) throws Exception {
        try {
            controller.getPublicKeyFromPublicDirectoryByEmail(context, email, 9).second.close();
            fail("expected an error status");
        } catch (RetrofitIOException e) {
            return e.getResponse().getStatus();
        }
        return 0;
    }
}
