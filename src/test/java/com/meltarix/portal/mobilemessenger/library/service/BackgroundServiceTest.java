/*
 * Runs the messenger's background session against StandInServer. Before each test the module is
 * started, a user registered, BackgroundService created and bound, and the first login awaited. A
 * listener counts logins and logouts, so a dropped session can be seen coming back. The other
 * tests cover a profile update, a lookup of a second user's profile, and SMS invitations, with
 * refusals collected from the event bus by Failures.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.library.MessengerUsers;
import com.meltarix.portal.mobilemessenger.library.TestHost;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.events.InvitationSendingFailedEvent;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.InvitationError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    /**
     * Atomic because the session's listener updates these while await conditions read them.
     */
    private final AtomicInteger logins = new AtomicInteger();
    private final AtomicInteger logouts = new AtomicInteger();
    private LibComponent component;
    private ServiceController<BackgroundService> controller;
    private ServerCommunication communication;

    @Before
    public void startSession() throws Exception {
        component = TestHost.startMessenger();
        MessengerUsers.register(component);
        controller = Robolectric.buildService(BackgroundService.class).create();
        // onBind returns the ServerCommunicationBinder, which gives the session object the tests
        // drive directly.
        communication = ((BackgroundService.ServerCommunicationBinder) controller.get().onBind(new Intent())).getServerCommunication();
        // Added before connect so the first loggedIn is counted.
        communication.addCommunicationListener(new ServerCommunication.SimpleServerListener() {
            @Override
            public void loggedIn() {
                logins.incrementAndGet();
            }

            @Override
            public void loggedOut() {
                logouts.incrementAndGet();
            }
        });
        communication.connect();
        // Setup returns only after exactly one login and a finished SMS registration, so every
        // test starts logged in.
        MessengerUsers.await("login and SMS registration", () -> logins.get() == 1 && component.getMessengerSettings().isSmsRegistered());
    }

    @After
    public void stopSession() {
        // Each test builds and destroys its own service.
        controller.destroy();
    }

    /** Collects the invitations the app reports as refused. */
    public static class Failures {
        private final List<InvitationSendingFailedEvent> events;

        Failures(List<InvitationSendingFailedEvent> events) {
            this.events = events;
        }

        /**
         * Each refused invitation posted on the module's event bus lands in the list the test
         * awaits.
         */
        public void onEvent(InvitationSendingFailedEvent event) {
            events.add(event);
        }
    }

    @Test
    public void theSessionComesBackAfterTheServerDropsIt() throws Exception {
        final MessengerSettings settings = component.getMessengerSettings();

        // The server drops this user's connection; the client logs out once and logs in again by
        // itself, taking logins to 2.
        StandInServer.request("POST", "/messenger/standin/drop?jid=" + settings.getUserId(), null, null);
        MessengerUsers.await("login after the drop", () -> logins.get() == 2);

        // A single logout shows the drop was seen as one disconnect between the two logins.
        assertEquals(1, logouts.get());
    }

    @Test
    public void theOwnProfileIsSetAndAnotherUsersProfileIsFetched() throws Exception {
        // updateProfile returns an observable; toBlocking().single() waits for its one Profile.
        final Profile mine = communication.updateProfile(new byte[]{1, 2, 3}, "Busy", "Alice").toBlocking().single();
        // Index 0 is the other user's jid and index 1 its phone number, as the assertions below
        // use them.
        final String[] other = MessengerUsers.registerElsewhere();
        final List<Boolean> fetched = new CopyOnWriteArrayList<>();
        // An error is stored as false, so the await still ends and the assertion on the list fails
        // instead of the wait.
        communication.syncUserProfile(other[0], new Callback<Boolean, Throwable>() {
            @Override
            public void onSuccess(Boolean found) {
                fetched.add(found);
            }

            @Override
            public void onError(Throwable error) {
                fetched.add(false);
            }
        });
        MessengerUsers.await("the other user's profile", () -> !fetched.isEmpty());

        assertEquals(Long.valueOf(2), mine.getVersion());
        assertEquals("Alice", mine.getNickname());
        // The profile keeps its picture as a URI string; Uri.parse and getPath turn it into a file
        // path.
        assertTrue(new File(Uri.parse(mine.getPictureLocalFile()).getPath()).isFile());
        assertEquals(List.of(true), fetched);
        final Profile theirs = component.getDatabaseConnection().loadProfileByJid(other[0]);
        assertEquals(other[1], theirs.getPhone());
        assertTrue(theirs.getEnabled());
    }

    @Test
    public void anSmsInvitationGoesToANewNumberAndAnInvalidNumberIsRefused() throws Exception {
        final List<InvitationSendingFailedEvent> failures = new CopyOnWriteArrayList<>();
        component.getEventBus().register(new Failures(failures));
        final String friend = MessengerUsers.newPhoneNumber();

        // The second invite, to "12", is the one expected to be refused.
        communication.sendInvite(friend, "Join me on the messenger");
        communication.sendInvite("12", "Join me too");
        // Exactly one failure is expected: the invite to the fresh number must not be refused.
        MessengerUsers.await("the refused invitation", () -> failures.size() == 1);

        // lastSms reads the text the server sent to that number, which must be the invitation text
        // unchanged.
        assertEquals("Join me on the messenger", MessengerUsers.lastSms(friend));
        assertEquals(InvitationError.Type.INVALID_PHONE_NUMBER, failures.get(0).error.type);
        assertEquals("Join me too", failures.get(0).message);
    }
}
