/*
 * Shows another user's profile: avatar, name, phone number and trust status, with a button to
 * verify the contact and an add-contact menu item. The jid comes from the fragment arguments and
 * is read in onCreate after dependency injection. On every resume, loadAndRenderUserData queries
 * databaseConnection, stores isUserKnown and userActiveProfile, and renders the views.
 * Address-book sync events trigger the same reload, but only between onResume and onPause, when
 * the fragment is registered on the event bus. The options menu and the data load can finish in
 * either order, so both of them apply the add-contact visibility rule.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.crypto.EncryptedDataManager;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.User;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.contacts.ContactUtilities;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.ProfileActivity;
import com.meltarix.portal.mobilemessenger.library.events.AddressBookSyncSuccessfullyFinishedEvent;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibProfileActivity;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

public class OtherUserProfileFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = OtherUserProfileFragment.class.getSimpleName();
    /**
     * Argument key under which newFragmentBundle stores the jid and onCreate reads it back.
     */
    static final String B_JID = "bJid";

    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    @Inject
    DynamicDataProvider dynamicDataProvider;

    @Inject
    ProfilePictureLoader profilePictureLoader;

    @Inject
    EncryptedDataManager encryptedDataManager;

    @Inject
    EventBus eventBus;

    @ProfileActivity
    @Inject
    Class<? extends AppCompatActivity> profileActivityClass;

    ImageView userImageView;

    TextView userNameView;

    TextView userPhoneView;

    ImageView trustedContactIconView;

    Button verifyContactButton;

    TextView contactTrustedView;

    TextView verifyExplanationView;

    /**
     * Null until the first load, and null counts as "not known yet" in both onCreateOptionsMenu
     * and showUserInfo.
     */
    private Boolean isUserKnown;

    /**
     * Set by each load and used as the data for the add-contact intent; it can be null when no
     * profile is stored for the jid.
     */
    private Profile userActiveProfile;

    /**
     * Picture loading, name lookups and the verify screen all use this argument jid, even when the
     * data lookups switch to the active profile's jid.
     */
    private String userJid;

    /**
     * Null until onCreateOptionsMenu runs, so loadAndRenderUserData checks it before changing
     * visibility.
     */
    private MenuItem addContactMenuItem;

    /**
     * Builds a one-entry bundle holding the jid; newInstance(Bundle) expects exactly this shape.
     */
    public static Bundle newFragmentBundle(final String jid) {
        Bundle b = new Bundle(1);
        b.putString(B_JID, jid);
        return b;
    }

    public static OtherUserProfileFragment newInstance(Bundle b) {
        OtherUserProfileFragment f = new OtherUserProfileFragment();
        f.setArguments(b);
        return f;
    }

    public static OtherUserProfileFragment newInstance(final String jid) {
        return newInstance(newFragmentBundle(jid));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment gets no onCreateOptionsMenu or onOptionsItemSelected
        // callbacks.
        setHasOptionsMenu(true);
        // Injection must happen before onResume, which uses databaseConnection and eventBus.
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        // Assumes arguments were set through newInstance; a fragment created without them has no
        // bundle to read.
        userJid = getArguments().getString(B_JID);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_other_profile, menu);

        addContactMenuItem = menu.findItem(R.id.action_add_contact);
        tintMenuItem(addContactMenuItem);
        // Visible only after a load has run and found the user unknown; while isUserKnown is still
        // null the item stays hidden until loadAndRenderUserData sets it.
        addContactMenuItem.setVisible(isUserKnown != null && !isUserKnown);
    }

    private void tintMenuItem(final MenuItem menuItem) {
        Drawable icon = menuItem.getIcon();
        // Tints the icon with the theme's modalNavigationBarTintColor, the same color used for the
        // close indicator in onActivityCreated.
        Drawable tintedIcon = DrawableTintUtils.tintDrawable(icon, Utils.getThemeColor(getActivity(), R.attr.modalNavigationBarTintColor));
        menuItem.setIcon(tintedIcon);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean eventConsumed;
        if (item.getItemId() == R.id.action_add_contact) {
            // The item becomes visible only after a load, so userActiveProfile has already been
            // assigned when it is tapped.
            Intent addContactIntent = ContactUtilities.createAddContactIntent(userActiveProfile);
            startActivity(addContactIntent);
            eventConsumed = true;
        } else {
            eventConsumed = super.onOptionsItemSelected(item);
        }
        return eventConsumed;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Caches every view that the render methods update later; the verify button's clicks go to
        // onClick in this class.
        View frgView = inflater.inflate(R.layout.fragment_other_user_profile, container, false);
        userImageView = (ImageView) frgView.findViewById(R.id.user_image);
        userNameView = (TextView) frgView.findViewById(R.id.user_name);
        userPhoneView = (TextView) frgView.findViewById(R.id.user_phone);
        trustedContactIconView = (ImageView) frgView.findViewById(R.id.trusted_contact_icon);
        verifyContactButton = (Button) frgView.findViewById(R.id.verify_contact);
        contactTrustedView = (TextView) frgView.findViewById(R.id.contact_trusted);
        verifyExplanationView = (TextView) frgView.findViewById(R.id.verify_explanation);
        verifyContactButton.setOnClickListener(this);
        return frgView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Replaces the up arrow with a tinted close icon and blanks the title, giving the
            // screen a modal-style bar.
            Drawable iconClose = DrawableTintUtils.tintDrawable(
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_close),
                    Utils.getThemeColor(getContext(), R.attr.modalNavigationBarTintColor));

            actionBar.setHomeAsUpIndicator(iconClose);
            actionBar.setTitle("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports "profile" to the analytics tracker on every resume, including returns from the
        // verify screen.
        AnalyticsTrackerInstance.trackPI("profile");
        // Renders before registering, so a sync event can only trigger a reload after the initial
        // render.
        loadAndRenderUserData();
        // Paired with unregister in onPause, so sync events reach this fragment only while it is
        // resumed.
        eventBus.register(this);
    }

    private void loadAndRenderUserData() {
        LogUtils.d(TAG, "Loading user data");
        // The profile stored for the raw jid is kept separately because setupTrustedViews judges
        // the inactive state from it, not from the replacement profile.
        Profile userProfile = databaseConnection.loadProfileByJid(userJid);
        // If the stored profile is inactive and an enabled profile shares its phone number, the
        // lookups below use the enabled profile's jid; for example, an inactive profile A plus an
        // enabled profile B with the same phone makes trust, details, user and known state come
        // from B.
        userActiveProfile = activeUserProfile(userJid);
        String currentUserJid = userJid;
        if (userActiveProfile != null) {
            currentUserJid = userActiveProfile.getJid();
        }
        boolean isTrustedUser = databaseConnection.isUserTrusted(currentUserJid);
        UserDetails userDetails = databaseConnection.loadUserDetailsForJid(currentUserJid);
        User user = databaseConnection.loadUserForJid(currentUserJid);
        // Must be assigned before showUserInfo, which reads isUserKnown.
        isUserKnown = databaseConnection.isUserKnown(currentUserJid);
        showUserInfo(user, userDetails);
        setupTrustedViews(isTrustedUser, userProfile);
        // When the menu is not built yet, onCreateOptionsMenu applies the same rule once it runs.
        if (addContactMenuItem != null) {
            addContactMenuItem.setVisible(!isUserKnown);
        }

    }

    /**
     * Returns the profile stored for the jid unless that profile is inactive and an enabled
     * profile exists for its phone number, in which case it returns the enabled one.
     */
    private Profile activeUserProfile(final String jid) {
        Profile userProfile = databaseConnection.loadProfileByJid(jid);
        if (Profile.isInactive(userProfile)) {
            Profile enabledProfile = databaseConnection.loadEnabledProfileForPhoneNumber(userProfile.getPhone());
            if (enabledProfile != null) {
                userProfile = enabledProfile;
            }
        }
        return userProfile;
    }

    /**
     * The EventBus calls this on the main thread after an address-book sync, because a sync can
     * change whether the user is known or trusted.
     */
    public void onEventMainThread(final AddressBookSyncSuccessfullyFinishedEvent e) {
        loadAndRenderUserData();
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        // Opens the profile activity class with the fragment type and a MessengerIdFragment bundle
        // built for the original argument jid.
        if (id == R.id.verify_contact) {
            Bundle bundle = MessengerIdFragment.newFragmentBundle(userJid);
            Intent intent = new Intent(getContext(), profileActivityClass);
            intent.putExtra(LibProfileActivity.B_FRAGMENT_TYPE, LibProfileActivity.FRAGMENT_FREEMESSAGE_ID);
            intent.putExtra(LibProfileActivity.B_FRAGMENT_EXTRAS, bundle);
            startActivity(intent);
        }
    }

    private void showUserInfo(final User user, final UserDetails userDetails) {
        final Activity activity = getActivity();
        // Skips rendering when the fragment is detached, since the placeholder and the strings
        // need a context.
        if (activity != null) {
            profilePictureLoader.loadUserPicture(userJid, userImageView, R.dimen.profile_avatar_size,
                    new ProfilePictureLoader.RequestCreatorTransformer() {
                        @Override
                        public RequestCreator transform(final RequestCreator requestCreator) {
                            // The placeholder avatar is tinted with generalTintColor, and the
                            // loaded image is scaled into a square of profile_avatar_size with
                            // centerInside.
                            Drawable placeHolderDrawable = ContextCompat.getDrawable(activity, R.drawable.profile_avatar_medium);
                            placeHolderDrawable = DrawableTintUtils.tintDrawable(placeHolderDrawable, Utils.getThemeColor(activity, R.attr.generalTintColor));
                            return requestCreator.placeholder(placeHolderDrawable)
                                    .resizeDimen(R.dimen.profile_avatar_size, R.dimen.profile_avatar_size).centerInside();
                        }
                    });
            // The user is treated as unknown when no load has run, when the database says the user
            // is unknown, or when no User record exists.
            boolean unknownUser = isUserKnown == null || !isUserKnown || user == null;
            String userName = dynamicDataProvider.getUserName(userJid, Chat.UNKNOWN_USER);
            if (unknownUser) {
                String unknown = getString(R.string.unknown);
                userNameView.setText(unknown);
                // The second line shows the name the provider resolved, unless that name equals
                // the localized unknown string; in that case it stays blank so the same word does
                // not appear twice.
                userPhoneView.setText(unknown.equals(userName) ? "" : userName);
            } else {
                userNameView.setText(userName);
                // Without details the phone view keeps whatever text it already had.
                if (userDetails != null) {
                    userPhoneView.setText(Utils.formatPhone(userDetails.getPhoneNumber(), getResources()));
                }
            }
        }
    }

    /**
     * A trusted user gets the verified seal and the trusted text, and the verify button is hidden;
     * an untrusted user gets the reverse. An inactive raw profile dims all three views to 0.4
     * alpha and disables the button.
     */
    private void setupTrustedViews(final boolean isTrustedUser, final Profile userProfile) {
        trustedContactIconView.setImageResource(isTrustedUser ? R.drawable.trusted_seal_verified :
                R.drawable.trusted_seal_not_verified);
        verifyContactButton.setVisibility(isTrustedUser ? View.GONE : View.VISIBLE);
        contactTrustedView.setVisibility(isTrustedUser ? View.VISIBLE : View.GONE);
        boolean activeUser = !Profile.isInactive(userProfile);
        float alpha = activeUser ? 1f : 0.4f;
        trustedContactIconView.setAlpha(alpha);
        verifyContactButton.setAlpha(alpha);
        contactTrustedView.setAlpha(alpha);
        verifyContactButton.setEnabled(activeUser);
        setupTrustedTextViews(isTrustedUser, activeUser);
    }

    private void setupTrustedTextViews(final boolean isTrustedUser, final boolean isActiveUser) {
        // For an inactive user only the explanation text changes; its visibility stays as set by
        // the layout or by an earlier render.
        if (!isActiveUser) {
            verifyExplanationView.setText(R.string.inactive_user_actions_text_long);
        } else {
            String name = dynamicDataProvider.getUserName(userJid);
            if (isTrustedUser) {
                // The explanation is hidden for trusted users because the trusted text already
                // names the contact.
                contactTrustedView.setText(getString(R.string.one_of_trusted_contacts, name));
                verifyExplanationView.setVisibility(View.GONE);
            } else {
                verifyExplanationView.setVisibility(View.VISIBLE);
                String verifyTrustTextValue = getString(R.string.verify_explanation, name);
                verifyExplanationView.setText(verifyTrustTextValue);
            }
        }
    }

    @Override
    public void onPause() {
        // Unregisters before super so no sync event can trigger a reload while the fragment is
        // paused.
        eventBus.unregister(this);
        super.onPause();
    }
}
