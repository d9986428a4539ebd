/*
 * Robolectric tests that open the messenger's activities with real intents and check which
 * fragment ends up in each container. They then exercise three flows: picking a country on the
 * registration phone form, the drawer showing a profile stored just after the screen resumes, and
 * the media picker keeping its one picture across a pause and restart. Every activity is driven by
 * a controller recorded in a shared list, which the @After step walks to pause, stop and destroy
 * each screen. setUp starts the messenger without a session, so tests that need a signed-in user
 * call TestHost.signIn themselves before opening screens.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.MessengerUsers;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.TestHost;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.AboutFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.CountryPickerFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.NewGroupFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationPhoneFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomSettingsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SingleContactSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragmentSimple;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Each screen of the messenger opens with its fragment, as the host starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibActivitiesTest {

    /**
     * Controllers of every screen opened in the current test, in opening order. JUnit builds a
     * fresh test instance per test method, so each test starts with an empty list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Context context;
    /**
     * Component returned by TestHost.startMessenger; tests pass it to TestHost.signIn and read the
     * database connection, settings and notification state through it.
     */
    private LibComponent component;

    @Before
    public void setUp() {
        // The messenger is started first and only then put into the no-session state. This is why
        // the first two checks in eachScreenOpensWithItsFragment see the signed-out registration
        // and welcome screens.
        component = TestHost.startMessenger();
        TestHost.withoutSession();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the activity from the given intent and drives it to resumed with setup(), then
     * records the controller so closeScreens tears it down. Returns the live activity for lookups.
     */
    private <T extends AppCompatActivity> T open(Class<T> activityClass, Intent intent) {
        final ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        opened.add(controller);
        // Runs the tasks already queued on the main looper, such as posted fragment transactions,
        // so that content() finds the fragment the activity committed.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Closes the screens: the event bus is the process's, and a screen left open would take later tests' events. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Every recorded controller was left resumed by its test, so this chain walks each one
            // down the lifecycle in order.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Returns the fragment currently attached to containerId, or null when there is none. Because
     * instanceof on null is false, a missing fragment fails the assertion rather than throwing.
     */
    private static Fragment content(AppCompatActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    @Test
    public void eachScreenOpensWithItsFragment() {
        // Before signIn, the registration screen shows the phone form and the main screen shows
        // the welcome fragment.
        assertTrue(content(open(LibRegistrationActivity.class, new Intent(context, LibRegistrationActivity.class)),
                R.id.fragmentContainer) instanceof RegistrationPhoneFragment);
        assertTrue(content(open(MainActivity.class, new Intent(context, MainActivity.class)),
                R.id.fragmentContainer) instanceof WelcomeFragmentSimple);

        // Signing in here changes what MainActivity shows: the same intent now yields the chat
        // list in the container and the profile in the navigation drawer.
        TestHost.signIn(component);
        final MainActivity main = open(MainActivity.class, new Intent(context, MainActivity.class));
        assertTrue(content(main, R.id.fragmentContainer) instanceof ChatListFragment);
        assertTrue(content(main, R.id.navigation_drawer) instanceof ProfileFragment);
        final Intent chat = ChatActivity.createIntent(context, "bob@localhost", "USER", null, null, null);
        assertTrue(content(open(ChatActivity.class, chat), R.id.fragmentContainer) instanceof ChatFragment);
        // The contacts screen is checked by its ViewPager having at least one page rather than by
        // a container fragment.
        final android.support.v4.view.ViewPager pager = open(ContactsActivity.class, new Intent(context, ContactsActivity.class))
                .findViewById(R.id.view_pager);
        assertTrue(pager.getAdapter().getCount() > 0);
        // NewConversationActivity picks its fragment from ARG_CONVERSATION_TYPE. The single-chat
        // type gives contact selection, and the group type below gives NewGroupFragment.
        final Intent single = new Intent(context, NewConversationActivity.class)
                .putExtra(NewConversationActivity.ARG_CONVERSATION_TYPE, NewConversationActivity.ARG_TYPE_SINGLE_CHAT);
        assertTrue(content(open(NewConversationActivity.class, single), R.id.fragmentContainer) instanceof SingleContactSelectionFragment);
        final Intent group = new Intent(context, NewConversationActivity.class)
                .putExtra(NewConversationActivity.ARG_CONVERSATION_TYPE, NewConversationActivity.ARG_TYPE_GROUP_CHAT);
        assertTrue(content(open(NewConversationActivity.class, group), R.id.fragmentContainer) instanceof NewGroupFragment);
        final Chat room = new Chat();
        room.setName("room1@muc_light.localhost");
        room.setType("GROUP");
        // RoomSettingsActivity places its fragment in android.R.id.content rather than in
        // fragmentContainer, so the lookup uses that id.
        assertTrue(content(open(RoomSettingsActivity.class, RoomSettingsActivity.withRoom(context, room)),
                android.R.id.content) instanceof RoomSettingsFragment);
        assertTrue(content(open(EditProfileActivity.class, new Intent(context, EditProfileActivity.class)),
                R.id.fragmentContainer) instanceof EditProfileFragment);
        // LibProfileActivity chooses its fragment from B_FRAGMENT_TYPE; FRAGMENT_TRUSTED_USERS
        // selects the trusted users list.
        final Intent trusted = new Intent(context, LibProfileActivity.class)
                .putExtra(LibProfileActivity.B_FRAGMENT_TYPE, LibProfileActivity.FRAGMENT_TRUSTED_USERS);
        assertTrue(content(open(LibProfileActivity.class, trusted), R.id.fragmentContainer) instanceof TrustedUsersFragment);
        assertTrue(content(open(LibPreferencesActivity.class, new Intent(context, LibPreferencesActivity.class)),
                R.id.fragmentContainer) instanceof MainPreferenceFragment);
        assertTrue(content(open(LibAboutActivity.class, new Intent(context, LibAboutActivity.class)),
                R.id.fragmentContainer) instanceof AboutFragment);
    }

    @Test
    public void theCountryPickerListsTheCountriesAndSetsThePickedCallingCode() {
        final LibRegistrationActivity activity = open(LibRegistrationActivity.class, new Intent(context, LibRegistrationActivity.class));
        final EditText country = activity.findViewById(R.id.phoneCountry);
        assertEquals("Country code", country.getHint().toString());
        // Clicking the country field opens the picker list; idling lets that transaction commit
        // before the list is looked up.
        country.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = activity.findViewById(android.R.id.list);
        final RecyclerView.Adapter adapter = list.getAdapter();
        // Rows are created and bound straight from the adapter, one per position, so every country
        // can be reached without scrolling the laid-out list.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            final RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(row, position);
            final TextView name = row.itemView.findViewById(R.id.country_name);
            // Rows without a country_name view are skipped. Only the row reading Austria is
            // clicked.
            if (name != null && "Austria".contentEquals(name.getText())) {
                row.itemView.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Picking Austria writes its calling code +43 into the field. The next assertion checks
        // that the picker has left the fragment container.
        assertEquals("+43", country.getText().toString());
        assertFalse(content(activity, R.id.fragmentContainer) instanceof CountryPickerFragment);
    }

    @Test
    public void theDrawersProfileTakesAProfileStoredRightAfterTheScreenOpens() {
        TestHost.signIn(component);
        // Unlike open(), this drives create, start and resume directly and does not idle the
        // looper. That way the drawer's data load is still pending when the profile is stored
        // below.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        opened.add(controller);
        final MainActivity main = controller.get();
        // my profile comes in from the server before the drawer has loaded its data
        component.getDatabaseConnection().insertOrReplaceProfile(
                component.getDatabaseConnection().loadProfileByJid(component.getMessengerSettings().getUserId()));
        // Advances the paused main looper by 20 ms, running the drawer's load and any work posted
        // with a delay of up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        // The drawer must show the phone number of the profile stored above, not stay empty from a
        // load that ran before it.
        assertEquals("+4917012345678", ((TextView) main.findViewById(R.id.user_phone)).getText().toString());
    }

    @Test
    public void theMediaPickerStillShowsThePicturesWhenTheUserComesBackToIt() throws Exception {
        // Registers Pictures under the MediaStore authority, so media queries made through the
        // content resolver reach it.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        final ActivityController<MediaPickerActivity> picker = Robolectric.buildActivity(MediaPickerActivity.class,
                MediaPickerActivity.newIntent(context, 1024)).setup();
        opened.add(picker);
        final RecyclerView grid = picker.get().findViewById(R.id.media_recycler_view);
        // The picker fills its grid asynchronously, so the test polls until the adapter holds the
        // single row the provider returns.
        MessengerUsers.await("the picture", () -> grid.getAdapter().getItemCount() == 1);

        // the user switches to another app and back
        picker.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // After the restart the grid still holds exactly one item: the picture is neither lost nor
        // listed twice.
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    /** The device's media store: one picture (and one video). */
    public static final class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Answers every query with one row whose first value is 42L, whatever the uri,
            // selection or sort order.
            final MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{42L});
            return cursor;
        }

        /**
         * The remaining operations return null or zero; only query supplies data to the test.
         */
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
}
