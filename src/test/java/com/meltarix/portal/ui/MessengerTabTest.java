/*
 * Runs the messenger tab from switching the feature on to a two-way chat, under the German locale
 * qualifier. The test sets the flag through the app configuration endpoint and logs in. It then
 * binds the messenger's BackgroundService by hand and registers a phone number with the SMS code.
 * A second MessengerPeer sends a message, and the test checks that the reply typed in the chat
 * arrives decrypted on that peer's side. The finally block resets the configuration and stops the
 * peer and the service, so later tests start without the messenger.
 */
package com.meltarix.portal.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.MessengerPeer;
import com.meltarix.portal.mobilemessenger.library.MessengerUsers;
import com.meltarix.portal.mobilemessenger.library.R.id;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.service.BackgroundService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class, qualifiers = "de-rDE")
public class MessengerTabTest {

    @Test
    public void theMessengerTabRegistersTheMailCustomerWhoThenChats() throws Exception {
        String me = MailJobs.newUser();
        // The app's configuration server switches the messenger on.
        StandInServer.request("PUT", "/appconfig/mail", "application/json", "{\"config\":{\"messenger.enabled\":true}}");
        // Both are declared outside the try so the finally block can release whatever was started
        // before a failure; each stays null if its step was not reached.
        ServiceController<BackgroundService> session = null;
        MessengerPeer peer = null;
        try {
            Activity login = MailJobs.launch();
            // Waits until the flag set on the server is stored in the local settings, so the host
            // is built with the messenger on.
            MailJobs.waitFor(() -> ConfigHandler.getBoolean(ConfigHandler.SETTING_MESSENGER_ENABLED, false));
            HostActivity host = MailJobs.logIn(login, me);
            // The system's part: the messenger's screens bind its BackgroundService, connected later on the main thread.
            session = Robolectric.buildService(BackgroundService.class).create();
            // With direct callbacks off, onServiceConnected is delivered later through the main
            // looper, as on a device, rather than inside bindService.
            shadowOf(host.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(false);
            // Any bind to BackgroundService now receives the binder of the service created above.
            shadowOf(host.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(host, BackgroundService.class), session.get().onBind(new Intent()));

            // The messenger tab is taken to be the last one; the click goes to that tab's view
            // inside the strip, which is the TabLayout's first child.
            TabLayout tabs = (TabLayout) host.findViewById(R.id.tab_layout);
            ((ViewGroup) tabs.getChildAt(0)).getChildAt(tabs.getTabCount() - 1).performClick();
            View register = host.findViewById(id.messenger_module_register);
            // The test polls until the register button is visible before clicking it.
            MailJobs.waitFor(register::isShown);
            register.performClick();

            // Registration as the mail customer: the phone number, then the code the server sent by SMS.
            Activity registration = MailJobs.next(host);
            // Only the part after the first three characters is typed into the field; the full
            // number is compared with the stored one at the end.
            String phone = MessengerUsers.newPhoneNumber();
            ((EditText) registration.findViewById(id.editPhone)).setText(phone.substring(3));
            MailJobs.tap(registration.findViewById(id.btnContinue), "Register");
            // The code field exists only after the number step, so the test waits for it;
            // non-digits are then stripped from the SMS to leave the code.
            MailJobs.waitFor(() -> registration.findViewById(id.editVerificationCode) != null);
            ((EditText) registration.findViewById(id.editVerificationCode)).setText(MessengerUsers.lastSms(phone).replaceAll("\\D", ""));
            MailJobs.tap(registration.findViewById(id.btnDone), "Verify ID");
            MailJobs.waitFor(() -> registration.findViewById(id.btn_start_messenger) != null);
            registration.findViewById(id.btn_start_messenger).performClick();
            // After the messenger starts, the library component's settings hold the user id (jid)
            // that other peers address.
            LibComponent component = MessengerModule.INSTANCE.getLibComponent();
            String jid = component.getMessengerSettings().getUserId();

            // Another user (not in the address book) writes; the chat shows up in the tab and opens with the message,
            // and the answer typed there reaches that user.
            peer = MessengerPeer.start();
            // The peer's message goes to the jid just registered.
            peer.communication.sendMessage(jid, "Hello from Bob");
            // The chat row is found by the name shown for a sender without a contact entry.
            MailJobs.waitFor(host.getWindow().getDecorView(), "Unknown");
            MailJobs.tap(host.getWindow().getDecorView(), "Unknown");
            Activity chat = MailJobs.next(host);
            MailJobs.waitFor(chat.getWindow().getDecorView(), "Hello from Bob");
            ((EditText) chat.findViewById(id.chat_message_edit_text)).setText("Hi Bob");
            chat.findViewById(id.btnSend).performClick();
            // Copied to an effectively final local so the lambda below can use it; peer is
            // reassigned and can't be captured.
            MessengerPeer bob = peer;
            // Waits until Bob's chat has two messages and the second no longer has an
            // encrypted-data id, the condition used here for a decrypted copy.
            MessengerUsers.awaitDecrypted("Bob's decrypted copy", bob.component, () -> messages(bob.component, jid).size() == 2
                    && messages(bob.component, jid).get(1).getEncryptedDataId() == null);

            // Index 1 is the reply, since messages come oldest first.
            assertEquals("Hi Bob", messages(bob.component, jid).get(1).getMessage());
            // The registration stored the full generated number even though only its tail was
            // typed.
            assertEquals(phone, component.getMessengerSettings().getPhoneNumber());
        } finally {
            // Resetting the configuration to an empty object keeps the messenger off for tests
            // that run after this one.
            StandInServer.request("PUT", "/appconfig/mail", "application/json", "{\"config\":{}}");
            if (peer != null) {
                peer.stop();
            }
            if (session != null) {
                session.destroy();
            }
        }
    }

    /** The messages of a user's one-to-one chat, oldest first. */
    private static List<ChatMessage> messages(LibComponent component, String with) {
        // A null chat means no conversation with that user yet and yields an empty list; otherwise
        // up to 100 messages come back, oldest first.
        Chat chat = component.getDatabaseConnection().loadChat(with);
        return chat == null ? Collections.emptyList() : component.getDatabaseConnection().loadSortedByTimeChatMessages(chat.getId(), true, 100);
    }
}
