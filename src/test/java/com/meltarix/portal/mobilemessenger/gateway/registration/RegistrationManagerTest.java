/*
 * Walks a phone registration against StandInServer. The test starts it, waits for the code, sends
 * a wrong code and waits for the wrong-code state, then sends the right code and waits for DONE.
 * It then checks the saved user id and number, and that renewing with the saved refresh token
 * returns the same user and phone and a login token.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meltarix.portal.mobilemessenger.gateway.token.RenewRequest;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenResult;
import com.meltarix.portal.mobilemessenger.library.MessengerUsers;
import com.meltarix.portal.mobilemessenger.library.TestHost;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {

    @Test
    public void theSmsCodeCreatesTheAccountAndTheTokensLogItIn() throws Exception {
        StandInServer.start();
        final LibComponent component = TestHost.startMessenger();
        final RegistrationManager registration = component.getRegistrationManager();
        final String phone = MessengerUsers.newPhoneNumber();

        registration.startRegistration(phone);
        MessengerUsers.awaitState(registration, RegistrationManager.State.VERIFICATION_CODE_SENT_BY_BACKEND);
        // Every non-digit is stripped from the SMS, leaving only the code.
        final String code = MessengerUsers.lastSms(phone).replaceAll("\\D", "");
        // Only the first digit changes: 1 becomes 2, any other becomes 1, so the code always
        // differs but keeps its length. For example, 123456 gives 223456 and 987654 gives 187654.
        final String wrongCode = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
        registration.verifyPhoneNumberWithCode(wrongCode, MessengerUsers.publicKey(component));
        MessengerUsers.awaitState(registration, RegistrationManager.State.VERIFICATION_CODE_WRONG);
        // After the wrong-code state, the same manager accepts a second attempt with the right
        // code.
        registration.verifyPhoneNumberWithCode(code, MessengerUsers.publicKey(component));
        MessengerUsers.awaitState(registration, RegistrationManager.State.DONE);

        final MessengerSettings settings = component.getMessengerSettings();
        assertTrue(settings.getUserId(), settings.getUserId().endsWith("@localhost"));
        assertEquals(phone, settings.getPhoneNumber());
        // toBlocking().single() waits for the single result of the renewal.
        final TokenResult renewed = component.getTokenProvider()
                .renewTokens(new RenewRequest(settings.getRefreshToken(), settings.getBrand())).toBlocking().single();
        assertEquals(settings.getUserId(), renewed.getUserID());
        assertEquals(phone, renewed.getPhone());
        assertNotNull(renewed.getLoginToken());
    }
}
