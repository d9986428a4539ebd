/*
 * Drives messenger jobs that need two users against StandInServer, each user with its own
 * component and database. Setup grants contact access, resets AddressBook's thumbnail, starts the
 * module, registers the app user and starts the peer. connect() opens the app session only where a
 * test asks for it, so the peer can send while the app is offline. bindable() hands Robolectric
 * the running service's binder so screens and ServiceBinder reach it. Helpers read chats, started
 * services, decrypted files and pushes. Teardown destroys any service and stops the peer.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lyft.android.scissors.CropView;
import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeCallback;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeError;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeResponse;
import com.meltarix.portal.mobilemessenger.gateway.rooms.RoomsManager;
import com.meltarix.portal.mobilemessenger.library.MessengerPeer;
import com.meltarix.portal.mobilemessenger.library.MessengerUsers;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.TestHost;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.NewConversationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.RoomSettingsActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.EditProfileActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureCroppingActivity;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPProtocolState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/**
 * The jobs that need a second user: the app user is MessengerModule's, with its session through BackgroundService,
 * the other one a {@link MessengerPeer}.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerJobsTest {

    /**
     * Counted by the listener connect() adds; tests that drop the session wait for it to reach 2.
     */
    private final AtomicInteger logins = new AtomicInteger();
    private LibComponent component;
    /**
     * The app user's jid, which is also the name of the peer's one-to-one chat with the app user.
     */
    private String me;
    private ServiceController<BackgroundService> controller;
    private ServerCommunication communication;
    private MessengerPeer peer;

    @Before
    public void registerBoth() throws Exception {
        // The contact sync after login queries the AddressBook provider and needs this permission.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // AddressBook's fields are static and outlive a test; thumbnail is reset here, while
        // numbers is cleared by each test that fills it.
        AddressBook.thumbnail = null;
        component = TestHost.startMessenger();
        MessengerUsers.register(component);
        me = component.getMessengerSettings().getUserId();
        // The peer's communication is used right away, since some tests send from it before
        // connect().
        peer = MessengerPeer.start();
    }

    /** Starts the app user's session the way the screens do, through BackgroundService. */
    private void connect() throws Exception {
        controller = Robolectric.buildService(BackgroundService.class).create();
        communication = ((BackgroundService.ServerCommunicationBinder) controller.get().onBind(new Intent())).getServerCommunication();
        communication.addCommunicationListener(new ServerCommunication.SimpleServerListener() {
            @Override
            public void loggedIn() {
                logins.incrementAndGet();
            }
        });
        communication.connect();
        // Returns only after the first login and the SMS registration, so logins is 1 when a test
        // goes on.
        MessengerUsers.await("login", () -> logins.get() == 1 && component.getMessengerSettings().isSmsRegistered());
    }

    @After
    public void stopSessions() {
        // Tests that never connect or build a service leave controller null.
        if (controller != null) {
            controller.destroy();
        }
        peer.stop();
    }

    /** The messages of the one-to-one or group chat, oldest first. */
    private static <T> Callback<T, Throwable> into(List<Object> results) {
        return new Callback<T, Throwable>() {
            @Override
            public void onSuccess(T result) {
                // A null result is stored as "ok" so the list still grows and awaits on its size
                // end; errors are stored as they are.
                results.add(result == null ? "ok" : result);
            }

            @Override
            public void onError(Throwable error) {
                results.add(error);
            }
        };
    }

    private static List<ChatMessage> messages(LibComponent component, String chatName) {
        final Chat chat = component.getDatabaseConnection().loadChat(chatName);
        // An unknown chat gives an empty list, so size checks in await conditions don't throw
        // before the chat exists.
        return chat == null ? Collections.emptyList()
                : component.getDatabaseConnection().loadSortedByTimeChatMessages(chat.getId(), true, 100);
    }

    /** The chat's first message with its files, loaded by id as the app loads one (the chat's list gives none). */
    private static ChatMessage firstWithFiles(LibComponent component, String chatName) {
        final List<ChatMessage> messages = messages(component, chatName);
        // Null while the chat has no messages yet.
        return messages.isEmpty() ? null : component.getDatabaseConnection().loadMessageById(messages.get(0).getId());
    }

    /** Lets the app's ServiceBinders bind the running BackgroundService; unbinding disconnects none (as on Android). */
    private void bindable() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Every bind to BackgroundService gets the binder of the service already built, so screens
        // share that session. controller must be set first, by connect() or a service build.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundService.class), controller.get().onBind(new Intent()));
    }

    private ServiceBinder bind() {
        bindable();
        // Idling the main looper delivers the pending service connection before the binder is
        // used.
        final ServiceBinder binder = new ServiceBinder(RuntimeEnvironment.getApplication(), null);
        ShadowLooper.idleMainLooper();
        return binder;
    }

    /** The intent the app last started a service with. */
    private static Intent startedService() {
        Intent intent = null;
        // Drains Robolectric's queue of started services and keeps the last one. The queue is
        // empty afterwards, and null comes back when nothing was started.
        for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            intent = next;
        }
        return intent;
    }

    /** The plain bytes of a file kept encrypted with the user's local storage key. */
    private static byte[] plain(LibComponent component, String path) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Decrypts with the given component's CryptoHelper, so each user's copy is read with that
        // user's own key before bytes are compared.
        component.getCryptoHelper().decryptLocalStorage(new FileInputStream(path), out);
        return out.toByteArray();
    }

    /** The pushes the server has sent to the user, as JSON. */
    private static String pushesTo(String jid) {
        try {
            // The checked IOException is wrapped so the helper can be called inside await lambdas.
            return StandInServer.request("GET", "/messenger/standin/push?jid=" + jid, null, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void aTextMessageReachesThePeerDecryptedAndItsReceiptComesBack() throws Exception {
        connect();

        communication.sendMessage(peer.jid, "Hello Bob");
        // the copy shows a placeholder until the peer has the keyblock and has decrypted it
        MessengerUsers.awaitDecrypted("the peer's decrypted copy", peer.component, () -> messages(peer.component, me).size() == 1
                && messages(peer.component, me).get(0).getEncryptedDataId() == null);
        // The sender's copy reaches DELIVERY_ACKNOWLEDGED only once the peer's receipt is back.
        MessengerUsers.await("the receipt", () -> messages(component, peer.jid).get(0).getState() == ChatMessage.State.DELIVERY_ACKNOWLEDGED);

        final ChatMessage received = messages(peer.component, me).get(0);
        final ChatMessage sent = messages(component, peer.jid).get(0);
        assertEquals("Hello Bob", received.getMessage());
        // Both copies share the message id and the archive id, so the archived entry is the one
        // the peer received.
        assertEquals(sent.getMessageId(), received.getMessageId());
        assertNotNull(sent.getArchiveId());
        assertEquals(sent.getArchiveId(), received.getArchiveId());
    }

    @Test
    public void aNewlyPublishedKeyIsFetchedThenItsUserTrustedAndBlocked() throws Exception {
        connect();
        final PrivatePublicKeyEncryption peerKeys = peer.component.getPrivatePublicKeyEncryption();
        final byte[] registered = peerKeys.getPublicKey();
        // After deletion getPublicKey gives a different key, which sendMyPublicKey publishes;
        // registered keeps the old key to compare against.
        peerKeys.deletePrivatePublicKeyPair();
        peer.component.getProtocolProvider().get().getPlugin(KeyblockManager.class).sendMyPublicKey();
        // the peer's own query goes out after the publish on the same connection
        assertArrayEquals(peerKeys.getPublicKey(), peer.communication.fetchCurrentPublicKey(peer.jid).toBlocking().single().getPublicKey());

        // The app user fetches the current key only after the peer's own fetch has confirmed the
        // publish.
        final PublicKey key = communication.fetchCurrentPublicKey(peer.jid).toBlocking().single();
        // Trust is tied to this key's id, so isUserTrusted below holds for the newly published
        // key.
        component.getDatabaseConnection().setUserTrusted(peer.jid, key.getPublicKeyId());
        // The block goes through ServiceBinder, bound to the running service as the screens bind
        // it.
        final ServiceBinder binder = bind();
        binder.blockUser(peer.jid);

        assertArrayEquals(peerKeys.getPublicKey(), key.getPublicKey());
        assertFalse(Arrays.equals(registered, key.getPublicKey()));
        assertTrue(component.getDatabaseConnection().isUserTrusted(peer.jid));
        assertEquals(peer.jid, component.getDatabaseConnection().loadAllBlockedUsers().get(0).getJid());
    }

    @Test
    public void messagesSentWhileOfflineArriveThroughTheHistory() throws Exception {
        // Sent before connect(), so the app user can only get this from the archive.
        peer.communication.sendMessage(me, "Sent while you were away");
        // SENT follows the server's archive ack, so the message is archived before the app user
        // comes online.
        MessengerUsers.await("the archive ack", () -> messages(peer.component, me).get(0).getState() == ChatMessage.State.SENT);

        connect();
        MessengerUsers.await("the decrypted history", () -> messages(component, peer.jid).size() == 1
                && "Sent while you were away".equals(messages(component, peer.jid).get(0).getMessage()));

        // Equal archive ids show the app user's copy came from the same archive entry.
        assertEquals(messages(peer.component, me).get(0).getArchiveId(), messages(component, peer.jid).get(0).getArchiveId());
    }

    @Test
    public void addressBookNumbersGoToTheAgendaAndTheBuddiesComeBackAsMessengerContacts() throws Exception {
        // numbers is static and is emptied first. A contact's position is its id and gives its
        // name, so the peer at index 0 is "Contact 0".
        AddressBook.numbers.clear();
        AddressBook.numbers.add(peer.phone);
        // A number no user registered with; it is stored as a phone number but gets no jid.
        AddressBook.numbers.add(MessengerUsers.newPhoneNumber());
        AddressBook.thumbnail = "content://com.android.contacts/contacts/0/photo";
        // Registers AddressBook under the contacts authority, so the app's contact queries reach
        // it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);

        connect();
        MessengerUsers.await("the buddies", () -> component.getDatabaseConnection().loadUserDetailsForJid(peer.jid) != null);
        // a contact without a photo id keeps its thumbnail link as its picture
        assertEquals(AddressBook.thumbnail, component.getDatabaseConnection().loadUserForJid(peer.jid).getContactImageUri());

        assertEquals(peer.phone, component.getDatabaseConnection().loadUserDetailsForJid(peer.jid).getPhoneNumber());
        // Of the two numbers, only the peer's matched a messenger user, yet both were stored.
        assertEquals(1, component.getDatabaseConnection().loadUserDetailsWithJids().size());
        assertEquals(2, component.getDatabaseConnection().loadUserDetailsWithPhoneNumbers().size());

        // the next login syncs the address book again, and its contacts replace the stored ones
        StandInServer.request("POST", "/messenger/standin/drop?jid=" + me, null, null);
        // The drop forces a reconnect, and that login's sync raises the sync version to 2.
        MessengerUsers.await("the second login's sync", () -> logins.get() == 2 && component.getDatabaseConnection().getSyncVersion() == 2);
        // The count stays at 2, so the second sync replaced the contacts instead of adding them
        // again.
        assertEquals(2, component.getDatabaseConnection().loadAllUsers().size());
        assertEquals("Contact 0", component.getDatabaseConnection().loadUserForJid(peer.jid).getName());
    }

    /** The device's address book: one contact per number. */
    public static final class AddressBook extends ContentProvider {
        /**
         * Static so tests can fill it before Robolectric creates the provider; index i is contact
         * id i.
         */
        static final List<String> numbers = new ArrayList<>();
        static String thumbnail;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A MatrixCursor fills columns by position, so each row's values must follow the order
            // of the projection the app asks for. Contact rows carry six values and phone rows
            // two.
            final MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < numbers.size(); i++) {
                if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                    cursor.addRow(new Object[]{String.valueOf(i), "Contact " + i, null, thumbnail, 0, 0});
                } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                    cursor.addRow(new Object[]{String.valueOf(i), numbers.get(i)});
                }
            }
            // Any other URI gets a cursor with the asked-for columns and no rows.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aGroupMadeOnTheScreensReachesBothMembersWhoGetItsNewNameAndLoseTheOwnerWhoLeaves() throws Exception {
        // A second peer, stopped in finally so a failing test does not leave its session open.
        final MessengerPeer other = MessengerPeer.start("other");
        try {
            AddressBook.numbers.clear();
            AddressBook.numbers.addAll(List.of(peer.phone, other.phone));
            Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
            connect();
            // The screens below bind BackgroundService through the shadow application, so the
            // binder is handed over first.
            bindable();
            final NewConversationActivity create = Robolectric.buildActivity(NewConversationActivity.class, new Intent()
                    .putExtra(NewConversationActivity.ARG_CONVERSATION_TYPE, NewConversationActivity.ARG_TYPE_GROUP_CHAT)).setup().get();
            ((EditText) create.findViewById(R.id.group_name)).setText("Team");
            // The contact list fills later, so the test waits until both contacts show.
            create.findViewById(R.id.btn_select_members).performClick();
            MessengerUsers.await("both contacts", () -> create.findViewById(R.id.contact_list_view) != null
                    && ((ListView) create.findViewById(R.id.contact_list_view)).getCount() == 2);
            final ListView contacts = create.findViewById(R.id.contact_list_view);
            // Clicking rows 0 and 1 selects the peer and the second peer as members.
            for (int i = 0; i < 2; i++) {
                contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, i);
            }
            create.findViewById(R.id.btn_start_group).performClick();
            // Starting the group opens its chat; the room's name is read from that intent's
            // ROW_CHAT_NAME extra.
            MessengerUsers.await("the group's chat", () -> Shadows.shadowOf(create).peekNextStartedActivity() != null);
            final Intent chatIntent = Shadows.shadowOf(create).getNextStartedActivity();
            final String room = chatIntent.getStringExtra("ROW_CHAT_NAME");

            final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
            MessengerUsers.await("the message box of a member", () -> chat.findViewById(R.id.messageBox).getVisibility() == View.VISIBLE);
            ((EditText) chat.findViewById(R.id.chat_message_edit_text)).setText("Hello team");
            chat.findViewById(R.id.btnSend).performClick();
            for (MessengerPeer member : List.of(peer, other)) {
                // awaitDecrypted because a member's copy is a placeholder until that member holds
                // the keyblock.
                MessengerUsers.awaitDecrypted("the member's copy", member.component,
                        () -> messages(member.component, room).stream().anyMatch(m -> "Hello team".equals(m.getMessage())));
            }
            assertTrue(Shadows.shadowOf(chat).getOptionsMenu().findItem(R.id.action_group_settings).isVisible());
            Shadows.shadowOf(chat).clickMenuItem(R.id.action_group_settings);
            final ActivityController<RoomSettingsActivity> settings = Robolectric.buildActivity(RoomSettingsActivity.class,
                    Shadows.shadowOf(chat).getNextStartedActivity()).setup();
            final View edit = settings.get().findViewById(R.id.action_bar_title_edit_btn);
            MessengerUsers.await("the owner's controls", () -> edit.getVisibility() == View.VISIBLE);
            edit.performClick();
            ((EditText) settings.get().findViewById(R.id.floating_toolbar_view).findViewById(R.id.action_bar_title_edit)).setText("Crew");
            // Pausing the settings screen applies the edited title; resume brings it back for the
            // menu clicks that follow.
            settings.pause().resume();
            for (MessengerPeer member : List.of(peer, other)) {
                MessengerUsers.await("the new name at the member", () -> "Crew".equals(member.component.getDatabaseConnection().loadChat(room).getTitle()));
            }
            settings.get().findViewById(R.id.action_bar_overflow_menu_btn).performClick();
            // The overflow opens a popup whose content is a ListView; item 0 there is the leave
            // action this test picks.
            final ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
            // Lets the confirmation dialog show before its positive button is pressed.
            ShadowLooper.idleMainLooper();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Leaving finishes the settings screen, and both remaining members count 2
            // participants.
            MessengerUsers.await("the owner gone", () -> settings.get().isFinishing()
                    && peer.component.getDatabaseConnection().loadChat(room).getNumOfParticipants() == 2
                    && other.component.getDatabaseConnection().loadChat(room).getNumOfParticipants() == 2);

            // The two remaining members, in this order, as the second peer's RoomsManager lists
            // them.
            assertEquals(List.of(peer.jid, other.jid), other.component.getProtocolProvider().get().getPlugin(RoomsManager.class).getRoomMembers(room));
        } finally {
            other.stop();
        }
    }

    @Test
    public void aMemberTapsMoreInTheGroupsSettingsAndLeavesAndTheOwnerLosesThem() throws Exception {
        connect();
        bindable();
        final List<Object> results = new CopyOnWriteArrayList<>();
        // The peer owns this room with the app user as its only invited member; into() records the
        // created Chat.
        peer.communication.createRoom("Fika", List.of(me), Collections.emptyList(), into(results));
        MessengerUsers.await("the group", () -> !results.isEmpty());
        final String room = ((Chat) results.get(0)).getName();
        // The app learns of the room some time after the peer creates it.
        MessengerUsers.await("the group at the member", () -> component.getDatabaseConnection().loadChat(room) != null);
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(RuntimeEnvironment.getApplication(), room, "GROUP", null, null, null)).setup().get();
        MessengerUsers.await("the group's settings", () -> Shadows.shadowOf(chat).getOptionsMenu().findItem(R.id.action_group_settings).isVisible());
        Shadows.shadowOf(chat).clickMenuItem(R.id.action_group_settings);
        final RoomSettingsActivity settings = Robolectric.buildActivity(RoomSettingsActivity.class,
                Shadows.shadowOf(chat).getNextStartedActivity()).setup().get();
        final View more = settings.findViewById(R.id.action_bar_overflow_menu_btn);
        MessengerUsers.await("More", () -> more.getVisibility() == View.VISIBLE);

        // a finger's tap at the middle of where More shows
        final int[] at = new int[2];
        // More is tapped with touch events at its centre in window coordinates instead of
        // performClick. For example, a 48 by 48 view at (10, 20) is tapped at (34, 44).
        more.getLocationInWindow(at);
        final long now = SystemClock.uptimeMillis();
        // DOWN then UP at the same time and point make one tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            settings.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + more.getWidth() / 2f, at[1] + more.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
        final ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the app user has left, the settings screen finishes and the owner's room has one
        // participant.
        MessengerUsers.await("the member gone", () -> settings.isFinishing()
                && peer.component.getDatabaseConnection().loadChat(room).getNumOfParticipants() == 1);
        assertEquals(List.of(peer.jid), peer.component.getProtocolProvider().get().getPlugin(RoomsManager.class).getRoomMembers(room));
    }

    @Test
    public void aPictureIsUploadedEncryptedAndThePeerDownloadsAndDecryptsIt() throws Exception {
        connect();
        bindable();
        final Context app = RuntimeEnvironment.getApplication();
        final File picture = new File(app.getCacheDir(), "picture.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // A 64 by 48 PNG, so UploadService has a real image file to read.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // enqueueForUpload starts UploadService; startedService takes that intent from
        // Robolectric's queue.
        UploadService.enqueueForUpload(app, Uri.fromFile(picture), ChatMessage.FileMediaType.IMAGE, peer.jid, "USER");
        final Intent intent = startedService();
        final UploadService upload = Robolectric.buildIntentService(UploadService.class, intent).create().get();
        // Runs off the main thread: first the enqueued intent, then whatever intent that first run
        // started.
        new Thread(() -> {
            upload.onHandleIntent(intent);
            upload.onHandleIntent(startedService());
        }).start();
        // The peer's message must carry both of its files before the ORIGINAL one is picked out.
        MessengerUsers.await("the peer's file message", () -> messages(peer.component, me).size() == 1
                && firstWithFiles(peer.component, me).getFiles().size() == 2);
        final XFile original = XFile.findFileWithType(firstWithFiles(peer.component, me).getFiles(), XFile.FileType.ORIGINAL);
        final List<Object> results = new CopyOnWriteArrayList<>();
        // The download stores the peer's local XFile, or the error if it failed.
        peer.communication.downloadFile(me, original, new FileExchangeCallback<XFile>() {
            @Override
            public void onSuccess(FileExchangeResponse<XFile> response) {
                results.add(response.getResult());
            }

            @Override
            public void onError(FileExchangeError error) {
                results.add(error);
            }
        });
        MessengerUsers.await("the download", () -> !results.isEmpty());

        // the sender's copy gets its files once the upload has stored them, and its archive id with the ack
        MessengerUsers.await("my copy with its files", () -> !firstWithFiles(component, peer.jid).getFiles().isEmpty()
                && firstWithFiles(component, peer.jid).getArchiveId() != null);
        final XFile sent = XFile.findFileWithType(firstWithFiles(component, peer.jid).getFiles(), XFile.FileType.ORIGINAL);
        assertNotNull(messages(component, peer.jid).get(0).getArchiveId());
        assertEquals(ChatMessage.FileMediaType.IMAGE, messages(peer.component, me).get(0).getFileMediaType());
        // Each side's copy is decrypted with its own component's key, and the plain bytes must
        // match.
        assertArrayEquals(plain(component, sent.getLocalFile()), plain(peer.component, ((XFile) results.get(0)).getLocalFile()));
    }

    @Test
    public void aProfilePicturePickedAndCroppedOnTheEditProfileScreenReachesThePeer() throws Exception {
        connect();
        bindable();
        // Granted so the edit profile screen can go on to the picture picker.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        final File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the chat list fetches my own profile
        final List<Object> results = new CopyOnWriteArrayList<>();
        // The edit screen reads the stored profile, so it is synced first; into() records the
        // outcome.
        communication.syncUserProfile(me, into(results));
        MessengerUsers.await("my profile", () -> !results.isEmpty());
        final ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class).setup();
        ShadowLooper.idleMainLooper();

        // the avatar opens the gallery; its pick goes to the crop screen, whose result comes back to the edit screen
        edit.get().findViewById(R.id.edit_profile_avatar).performClick();
        final Intent gallery = Shadows.shadowOf(edit.get()).getNextStartedActivityForResult().intent;
        // The edit screen is paused while the gallery is in front, as on a device, before the
        // gallery's result comes back.
        edit.pause();
        Shadows.shadowOf(edit.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picked picture goes on to the crop screen, whose start intent is taken here.
        final Intent cropping = Shadows.shadowOf(edit.get()).getNextStartedActivityForResult().intent;
        final ActivityController<PictureCroppingActivity> cropScreen = Robolectric.buildActivity(PictureCroppingActivity.class, cropping).create().start().resume();
        final PictureCroppingActivity crop = cropScreen.get();
        // Done while the picture is still loading is not taken
        crop.findViewById(R.id.crop_done).performClick();
        // Only now is the crop screen made visible; its bitmap is awaited next.
        cropScreen.visible();
        MessengerUsers.await("the picture to crop", () -> ((CropView) crop.findViewById(R.id.crop_view)).getImageBitmap() != null);
        // The early Done click did not finish the screen.
        assertFalse(crop.isFinishing());
        crop.findViewById(R.id.crop_done).performClick();
        MessengerUsers.await("the cropped picture", crop::isFinishing);
        // The crop result is handed back to the edit screen, which is then resumed to act on it.
        Shadows.shadowOf(edit.get()).receiveResult(cropping, Shadows.shadowOf(crop).getResultCode(), Shadows.shadowOf(crop).getResultIntent());
        edit.resume();
        MessengerUsers.await("my profile's picture", () -> component.getDatabaseConnection().loadProfileByJid(me).getPictureLocalFile() != null);
        // The peer fetches the app user's profile; its outcome is the second entry in results.
        peer.communication.syncUserProfile(me, into(results));
        MessengerUsers.await("the peer's copy of my profile", () -> results.size() == 2);

        final byte[] mine = Files.readAllBytes(Paths.get(Uri.parse(component.getDatabaseConnection().loadProfileByJid(me).getPictureLocalFile()).getPath()));
        final String theirs = peer.component.getDatabaseConnection().loadProfileByJid(me).getPictureLocalFile();
        assertTrue(mine.length > 0);
        // Both users' stored pictures hold the same bytes.
        assertArrayEquals(mine, Files.readAllBytes(Paths.get(Uri.parse(theirs).getPath())));
    }

    @Test
    public void aRegisteredPushTokenGetsAPushAndTheBackgroundUpdatePostsANotification() throws Exception {
        AddressBook.numbers.clear();
        AddressBook.numbers.add(peer.phone);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        connect();
        MessengerUsers.await("the buddies", () -> component.getDatabaseConnection().loadUserDetailsForJid(peer.jid) != null);
        // a second login syncs the peer's contact again
        StandInServer.request("POST", "/messenger/standin/drop?jid=" + me, null, null);
        // After this the peer is a known contact again, before the push token is registered.
        MessengerUsers.await("the second login's sync", () -> logins.get() == 2 && component.getDatabaseConnection().getSyncVersion() == 2);
        bindable();
        final Context app = RuntimeEnvironment.getApplication();
        // Registering starts PushTokenHandlerService; its intent is handled on a separate thread
        // below.
        MessengerModule.INSTANCE.getPush().registerPush("push-token-1");
        final Intent registration = startedService();
        final PushTokenHandlerService handler = Robolectric.buildIntentService(PushTokenHandlerService.class, registration).create().get();
        new Thread(() -> handler.onHandleIntent(registration)).start();
        // Waits until the holder records the token as sent to the server.
        MessengerUsers.await("the push token sent", () -> component.pushRegistrationInfoHolder().getKeySentToServer());

        controller.destroy();
        // the service only queues its logout: the peer's message reaches a session still open unless it is closed first
        MessengerUsers.await("the session closed", () -> component.getProtocolProvider().get().getStateId() == XMPPProtocolState.State.OFFLINE);
        // With the app offline, the server pushes to the registered token, which pushesTo reads
        // back.
        peer.communication.sendMessage(me, "Are you there?");
        MessengerUsers.await("the push", () -> pushesTo(me).contains("push-token-1"));
        // A fresh BackgroundService gives the background update a binder to reach.
        controller = Robolectric.buildService(BackgroundService.class).create();
        bindable();
        // A MESSENGER push starts BackgroundUpdateService, whose intent startCommand then runs.
        MessengerModule.INSTANCE.getPush().handlePushMessage(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "MESSENGER"));
        Robolectric.buildService(BackgroundUpdateService.class, startedService()).create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update fetches the missed message and posts a single notification for it.
        MessengerUsers.await("the notification", () -> Shadows.shadowOf(notifications).getAllNotifications().size() == 1);

        assertEquals("Are you there?", Shadows.shadowOf(Shadows.shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void aBackgroundUpdateStoppedBeforeItsSyncEndsReleasesItsWakeLock() {
        // No connect() here; the service exists only so the update can bind to it.
        controller = Robolectric.buildService(BackgroundService.class).create();
        bindable();
        MessengerModule.INSTANCE.getPush().handlePushMessage(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "MESSENGER"));
        // Once started, the update service holds a wake lock, as the next assertion checks.
        final ServiceController<BackgroundUpdateService> update = Robolectric.buildService(BackgroundUpdateService.class, startedService()).create().startCommand(0, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // the system stops the service before the history sync completes or times out
        update.destroy();

        // Destroying the service releases the lock even though its sync never ended.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
