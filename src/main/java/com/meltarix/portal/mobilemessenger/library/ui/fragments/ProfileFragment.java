/*
 * Shows the signed-in user's avatar and phone number above a navigation menu, and sends menu picks
 * and avatar taps to other screens. onResume registers for bus events and for changes at the
 * profile content URI, then 20 ms later injects dependencies and loads the profile, picture and
 * read-only state; onPause undoes both registrations. The profile field is shared by the content
 * observer, the delayed load and the picture loader, which draws a tinted placeholder when there
 * is no local picture file. Edit-profile launches are blocked in read-only mode, and returning
 * from that screen reloads the picture.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostActivityApi;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.AboutActivity;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.PreferencesActivity;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.ProfileActivity;
import com.meltarix.portal.mobilemessenger.library.events.ReadOnlyModeStateChangedEvent;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ContactsActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.EditProfileActivity;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import javax.inject.Inject;

/**
 * A {@link Fragment} to show the information of the logged user.
 */
public class ProfileFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Request code that lets onActivityResult recognise the return from the edit-profile screen
     * and reload the avatar.
     */
    private static final int REQ_CODE_EDIT_PROFILE = 8;

    @Inject
    MessengerSettings messengerSettings;

    @Inject
    PicassoEncrypted picassoEncrypted;

    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    @ProfileActivity
    @Inject
    Class<? extends AppCompatActivity> profileActivityClass;

    @PreferencesActivity
    @Inject
    Class<? extends AppCompatActivity> preferencesActivityClass;

    @AboutActivity
    @Inject
    Class<? extends AppCompatActivity> aboutActivityClass;

    /**
     * Context carrying R.style.MessengerTheme, set in onCreateView and reused when loading the
     * avatar so the placeholder drawable and its tint colour resolve against the same theme as the
     * inflated views.
     */
    private ContextThemeWrapper contextThemeWrapper;

    CircleImageView userImageView;

    TextView userPhoneView;

    private Profile profile;

    /**
     * Runs on the main looper whenever the profile URI changes; both onChange overloads reload the
     * profile before the picture, so the picture is drawn from the fresh record.
     */
    private final ContentObserver profileObserver
            = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {
            updateProfile();
            loadProfilePicture();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateProfile();
            loadProfilePicture();
        }
    };

    private final View.OnClickListener editProfileAction = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startEditProfileActivity();
        }
    };

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating through a clone of the inflater bound to this wrapper applies the messenger
        // theme to the layout whatever the host activity's theme is.
        contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.MessengerTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View frgView = localInflater.inflate(R.layout.fragment_profile, container, false);
        userImageView = (CircleImageView) frgView.findViewById(R.id.user_image);
        userPhoneView = (TextView) frgView.findViewById(R.id.user_phone);
        NavigationView navigationView = (NavigationView) frgView.findViewById(R.id.profile_menu);
        navigationView.setNavigationItemSelectedListener(this);

        return frgView;
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);
        getContext().getContentResolver()
                .registerContentObserver(DataNotification.URI_PROFILE, false, profileObserver);

        // The load is deferred by 20 ms on a handler for the current (main) thread rather than run
        // inline; the injected fields stay null until it runs, which is why updateProfile checks
        // them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateWithDynamicData();
            }
        }, 20);

    }

    private void updateWithDynamicData() {

        // Injection happens here on each resume, so the @Inject fields are filled only after the
        // first delayed run; anything touching them earlier must expect null.
        MessengerModule.INSTANCE.getLibComponent().inject(this);

        profile = databaseConnection.loadProfileByJid(messengerSettings.getUserId());
        loadProfilePicture();
        updateViewsReadOnlyMode(messengerSettings.isReadOnlyMode());
        userPhoneView.setText(messengerSettings.getPhoneNumber());
    }

    @Override
    public void onPause() {
        // Undoes both registrations made in onResume, so no observer or bus callback reaches the
        // fragment while it is paused.
        getContext().getContentResolver().unregisterContentObserver(profileObserver);

        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private void loadProfilePicture() {

        // Picasso's resize needs real pixel sizes, and before the first layout the view reports
        // 0x0, so the load is put off until a global layout pass; the listener removes itself
        // after its first call so it fires once.
        if (userImageView.getWidth() > 0 && userImageView.getHeight() > 0) {
            doLoadProfilePicture(contextThemeWrapper);
        } else {
            userImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            doLoadProfilePicture(contextThemeWrapper);
                            userImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
            );
        }
    }

    private void doLoadProfilePicture(Context contextThemeWrapped) {

        Drawable userProfileImage = ContextCompat.getDrawable(contextThemeWrapped, R.drawable.profile_avatar_medium);

        userProfileImage = DrawableTintUtils.tintDrawable(
                userProfileImage,
                Utils.getThemeColor(contextThemeWrapped, R.attr.modalPlaceholderIconColor)
        );

        // With no profile or an empty local picture path, the plain placeholder is shown without a
        // border and Picasso is skipped.
        if (profile == null || TextUtils.isEmpty(profile.getPictureLocalFile())) {
            userImageView.setBorderWidth(0);
            userImageView.setImageDrawable(userProfileImage);
            return;
        }

        picassoEncrypted
                .getPicasso()
                .load(profile.getPictureLocalFile())
                .resize(userImageView.getWidth(), userImageView.getHeight())
                .placeholder(userProfileImage)
                .centerCrop()
                .into(userImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The callback can arrive after the fragment has been detached, when
                        // getResources would throw, so the border is added only while attached;
                        // the border thus appears only around a loaded photo.
                        if(ProfileFragment.this.isAdded()) {
                            userImageView.setBorderWidth(
                                    getResources().getDimensionPixelSize(
                                            R.dimen.profile_avatar_border_size
                                    )
                            );
                        }
                    }

                    @Override
                    public void onError() {
                        // Do nothing
                    }
                });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Returns true only for the three handled items so the NavigationView shows them as
        // selected; any other item returns false.
        boolean result = false;
        int itemId = item.getItemId();

        if (itemId == R.id.my_profile) {
            // The drawer is not closed here directly: startEditProfileActivity closes it only when
            // it actually launches, so in read-only mode the drawer stays open.
            startEditProfileActivity();
            result = true;
        } else if (itemId == R.id.contacts) {
            Intent serviceIntent = new Intent(getContext(), ContactsActivity.class);
            startActivity(serviceIntent);
            closeDrawer();
            result = true;
        } else if (itemId == R.id.action_settings) {
            // Launch Preference activity.
            Intent preferencesIntent = new Intent(getContext(), preferencesActivityClass);
            startActivity(preferencesIntent);
            closeDrawer();
            result = true;
        }
        return result;
    }

    /**
     * Requires the hosting activity to implement HostActivityApi; otherwise the cast throws
     * ClassCastException.
     */
    private void closeDrawer() {
        ((HostActivityApi) getActivity()).closeDrawer();
    }

    private void startEditProfileActivity() {
        // Checked at launch time as well as by removing the avatar click listener, because the
        // menu item stays reachable in read-only mode.
        if (!messengerSettings.isReadOnlyMode()) {
            startActivityForResult(new Intent(getActivity(), EditProfileActivity.class),
                    REQ_CODE_EDIT_PROFILE);
            closeDrawer();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored, so the picture is reloaded after any return from editing,
        // including a cancel. It uses the current profile field; a changed record reaches that
        // field through the content observer.
        if (requestCode == REQ_CODE_EDIT_PROFILE) {
            loadProfilePicture();
        }
    }

    /**
     * EventBus calls this on the main thread while the fragment is registered, between onResume
     * and onPause, keeping the avatar's tap action in step with read-only mode.
     */
    public void onEventMainThread(ReadOnlyModeStateChangedEvent event) {
        updateViewsReadOnlyMode(event.isReadOnly);
    }

    private void updateProfile() {
        // Guards against observer callbacks that arrive before updateWithDynamicData has injected
        // these fields.
        if (databaseConnection == null || messengerSettings == null) {
            return;
        }
        profile = databaseConnection.loadProfileByJid(messengerSettings.getUserId());
    }


    private void updateViewsReadOnlyMode(boolean isReadOnlyMode) {
        // A null listener makes the avatar ignore taps in read-only mode.
        userImageView.setOnClickListener(isReadOnlyMode ? null : editProfileAction);
    }
}
