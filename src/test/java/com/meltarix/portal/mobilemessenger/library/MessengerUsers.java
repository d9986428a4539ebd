package com.meltarix.portal.mobilemessenger.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Messenger users on the stand-in server for job tests: numbers that are new on the server in this
 * run, the code the server sent by SMS, and waiting for the app's background work.
 */
public final class MessengerUsers {

    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() % 100000) * 100);

    private MessengerUsers() {
    }

    /** A mobile phone number (valid, so an address book sync keeps it) that has no messenger account yet. */
    public static String newPhoneNumber() {
        return String.format("+49151%08d", NEXT.incrementAndGet());
    }

    /** The last SMS the stand-in server sent to the number, e.g. a verification code or an invitation. */
    public static String lastSms(String phoneNumber) throws Exception {
        return StandInServer.request("GET", "/messenger/standin/sms?phone=" + phoneNumber.substring(1), null, null);
    }

    /** Waits (up to 30 s) until the condition holds, letting the main looper run meanwhile. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits as {@link #await} does, first running each time the pass that decrypts the user's stored copies whose
     * keyblock has come (the chat's screen and a history sync run it): a copy stored just after its keyblock came
     * waits for that pass.
     */
    public static void awaitDecrypted(String what, LibComponent component, BooleanSupplier condition) throws InterruptedException {
        final KeyblockManager keyblocks = component.getProtocolProvider().get().getPlugin(KeyblockManager.class);
        await(what, () -> {
            keyblocks.decryptAllPendingMessages();
            return condition.getAsBoolean();
        });
    }

    /** Registers the started messenger's user with a new number the way the registration screens do. */
    public static String register(LibComponent component) throws Exception {
        StandInServer.start();
        final String phone = newPhoneNumber();
        final RegistrationManager registration = component.getRegistrationManager();
        registration.startRegistration(phone);
        awaitState(registration, RegistrationManager.State.VERIFICATION_CODE_SENT_BY_BACKEND);
        registration.verifyPhoneNumberWithCode(lastSms(phone).replaceAll("\\D", ""), publicKey(component));
        awaitState(registration, RegistrationManager.State.DONE);
        return phone;
    }

    /** Registers another user straight over the server's REST services (as that user's own app would); answers {jid, phone}. */
    public static String[] registerElsewhere() throws Exception {
        final String phone = newPhoneNumber();
        final String processId = java.util.UUID.randomUUID().toString();
        final String app = "other-installation";
        StandInServer.request("POST", "/messenger/registration/NumberVerificationCode", "application/json",
                "{\"processId\":\"" + processId + "\",\"mobileNumber\":\"" + phone + "\"}", "X-UI-APP", app);
        StandInServer.request("POST", "/messenger/registration/MessengerAccountRegistration/" + processId, "application/json",
                "{\"mobileNumber\":\"" + phone + "\",\"numberVerificationCode\":\"" + lastSms(phone).replaceAll("\\D", "")
                        + "\",\"password\":\"secret\"}", "X-UI-APP", app);
        final String tokens = StandInServer.request("POST", "/messenger/tokens", "application/json",
                "{\"brand\":\"gmx\",\"phone\":\"" + phone + "\",\"password\":\"secret\"}", "X-UI-Application", app);
        return new String[]{StandInServer.JSON.readTree(tokens).get("jid").asText(), phone};
    }

    public static String publicKey(LibComponent component) throws Exception {
        return Base64.encodeToString(component.getPrivatePublicKeyEncryption().getPublicKey(), Base64.NO_WRAP);
    }

    public static void awaitState(RegistrationManager registration, RegistrationManager.State state) throws InterruptedException {
        await("registration state " + state, () -> registration.getState() == state && !registration.isBusy());
        assertEquals(state, registration.getState());
    }
}
