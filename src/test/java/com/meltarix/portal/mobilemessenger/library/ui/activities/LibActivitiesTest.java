package com.meltarix.portal.mobilemessenger.library.ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.TestHost;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.AboutFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.NewGroupFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationPhoneFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomSettingsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SingleContactSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragmentSimple;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each screen of the messenger opens with its fragment, as the host starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibActivitiesTest {

    private Context context;
    private LibComponent component;

    @Before
    public void setUp() {
        component = TestHost.startMessenger();
        TestHost.withoutSession();
        context = RuntimeEnvironment.getApplication();
    }

    private <T extends AppCompatActivity> T open(Class<T> activityClass, Intent intent) {
        final T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment content(AppCompatActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    @Test
    public void eachScreenOpensWithItsFragment() {
        assertTrue(content(open(LibRegistrationActivity.class, new Intent(context, LibRegistrationActivity.class)),
                R.id.fragmentContainer) instanceof RegistrationPhoneFragment);
        assertTrue(content(open(MainActivity.class, new Intent(context, MainActivity.class)),
                R.id.fragmentContainer) instanceof WelcomeFragmentSimple);

        TestHost.signIn(component);
        final MainActivity main = open(MainActivity.class, new Intent(context, MainActivity.class));
        assertTrue(content(main, R.id.fragmentContainer) instanceof ChatListFragment);
        assertTrue(content(main, R.id.navigation_drawer) instanceof ProfileFragment);
        final Intent chat = ChatActivity.createIntent(context, "bob@localhost", "USER", null, null, null);
        assertTrue(content(open(ChatActivity.class, chat), R.id.fragmentContainer) instanceof ChatFragment);
        final android.support.v4.view.ViewPager pager = open(ContactsActivity.class, new Intent(context, ContactsActivity.class))
                .findViewById(R.id.view_pager);
        assertTrue(pager.getAdapter().getCount() > 0);
        final Intent single = new Intent(context, NewConversationActivity.class)
                .putExtra(NewConversationActivity.ARG_CONVERSATION_TYPE, NewConversationActivity.ARG_TYPE_SINGLE_CHAT);
        assertTrue(content(open(NewConversationActivity.class, single), R.id.fragmentContainer) instanceof SingleContactSelectionFragment);
        final Intent group = new Intent(context, NewConversationActivity.class)
                .putExtra(NewConversationActivity.ARG_CONVERSATION_TYPE, NewConversationActivity.ARG_TYPE_GROUP_CHAT);
        assertTrue(content(open(NewConversationActivity.class, group), R.id.fragmentContainer) instanceof NewGroupFragment);
        final Chat room = new Chat();
        room.setName("room1@muc_light.localhost");
        room.setType("GROUP");
        assertTrue(content(open(RoomSettingsActivity.class, RoomSettingsActivity.withRoom(context, room)),
                android.R.id.content) instanceof RoomSettingsFragment);
        assertTrue(content(open(EditProfileActivity.class, new Intent(context, EditProfileActivity.class)),
                R.id.fragmentContainer) instanceof EditProfileFragment);
        final Intent trusted = new Intent(context, LibProfileActivity.class)
                .putExtra(LibProfileActivity.B_FRAGMENT_TYPE, LibProfileActivity.FRAGMENT_TRUSTED_USERS);
        assertTrue(content(open(LibProfileActivity.class, trusted), R.id.fragmentContainer) instanceof TrustedUsersFragment);
        assertTrue(content(open(LibPreferencesActivity.class, new Intent(context, LibPreferencesActivity.class)),
                R.id.fragmentContainer) instanceof MainPreferenceFragment);
        assertTrue(content(open(LibAboutActivity.class, new Intent(context, LibAboutActivity.class)),
                R.id.fragmentContainer) instanceof AboutFragment);
    }
}
