package com.melletix.k9.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltarix.portal.model.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EncryptHelperTest {

    private final EncryptHelper helper = EncryptHelper.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void secretDecryptsOnlyUnaltered() {
        byte[] encrypted = helper.encrpyt("Schlüssel-Passwort");
        assertEquals("Schlüssel-Passwort", helper.decrypt(encrypted));
        assertFalse(Arrays.equals(encrypted, helper.encrpyt("Schlüssel-Passwort")));

        encrypted[encrypted.length - 1] ^= 1;
        assertNull(helper.decrypt(encrypted));
        assertNull(helper.decrypt(new byte[12]));
        assertNull(helper.decrypt(null));
    }

    /** The login token in a store URI, as the account setup writes it and the account reads it back. */
    @Test
    public void tokenInStoreUriReadsBackAndAPlainOneStaysAsItIs() throws Exception {
        String token = "urn:password:mobiletoken:abc+/=";
        URI storeUri = new URI("rest", helper.encryptToken(token), "localhost", 8080, null, null, null);
        assertTrue(storeUri.getRawUserInfo().startsWith("urn:password:mobiletoken:"));
        assertEquals(token, new UserData(new URI(storeUri.toString())).getLoginToken());

        String plain = "urn:password:mobiletoken:legacy";
        assertEquals(plain, new UserData(new URI("rest", plain, "localhost", 8080, null, null, null)).getLoginToken());
    }
}
