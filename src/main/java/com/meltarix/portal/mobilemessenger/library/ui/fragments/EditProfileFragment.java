/*
 * Shows the signed-in user's profile screen: an avatar, the phone number and, in expert mode only,
 * the user's own ID row. The profile row is loaded by the stored user ID on create and reloaded on
 * every picture load. A picture load runs after the edit-photo activity returns OK and whenever
 * the profile content URI is notified while the fragment is resumed. Picture loading waits until
 * the avatar has a nonzero size, because the image is resized to that size. The phone row opens
 * the registration activity in phone-update mode, and the ID row opens the profile activity
 * showing the ID fragment.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.ProfileActivity;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.RegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.EditProfilePictureActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibProfileActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;

import javax.inject.Inject;

public class EditProfileFragment extends ProfilePictureActionsFragment implements
        View.OnClickListener {

    private static final String LOG_TAG = EditProfileFragment.class.getSimpleName();
    /**
     * onActivityResult reloads the picture only for this request code together with RESULT_OK.
     */
    private static final int REQ_CODE_EDIT_PHOTO = 37;

    @Inject
    MessengerSettings messengerSettings;

    /**
     * The activity started to update the phone number; its concrete class comes from injection.
     */
    @Inject
    @RegistrationActivity
    Class<? extends AppCompatActivity> registrationActivityClass;
    /**
     * The activity started to show the user's own ID; its concrete class comes from injection.
     */
    @Inject
    @ProfileActivity
    Class<? extends AppCompatActivity> profileActivityClass;
    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    /**
     * Filled from the settings in onResume, so the number is current again after returning from
     * the phone-update screen.
     */
    TextView profilePhoneNumber;

    private ImageView profileAvatar;
    private ProgressBar progressBar;
    private TextView profileInformationView;
    private TextView myIdView;

    /**
     * Loaded in onCreate and again on each picture load for the stored user ID, and read by the
     * avatar click handler and the picture loading.
     */
    private Profile profile;

    /**
     * Callbacks are posted to the main looper, so loadProfilePicture can touch views. The observer
     * is registered in onResume and unregistered in onPause, so changes are seen only while
     * resumed. Both onChange overloads do the same reload.
     */
    private final ContentObserver profileObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(final boolean selfChange) {
            loadProfilePicture();
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            loadProfilePicture();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any view exists, so the avatar click handler has a profile even before the
        // first picture load.
        profile = databaseConnection.loadProfileByJid(messengerSettings.getUserId());
    }

    @Override
    protected void inject() {
        MessengerModule.INSTANCE.getLibComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initProfileAvatarView(view);
        initPhoneNumberView(view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        initProfileInformationViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyForDescendants is false, so only notifications for exactly this URI trigger a
        // reload.
        getContext().getContentResolver().registerContentObserver(DataNotification.URI_PROFILE, false, profileObserver);
        profilePhoneNumber.setText(messengerSettings.getPhoneNumber());
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so the observer never stays
        // registered past the resumed state.
        getContext().getContentResolver().unregisterContentObserver(profileObserver);
        super.onPause();
    }

    @Override
    protected void showUpdateProgressView(boolean isShow) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPictureUpdated() {

    }

    @Override
    public void onClick(View v) {
        // Both rows share this listener and are told apart by view ID. The ID row gets the
        // listener only in expert mode.
        int viewId = v.getId();
        if (viewId == R.id.edit_profile_phone_number) {
            startUpdatePhoneNumberActivity();
        } else if (viewId == R.id.my_freemessage_id) {
            startMyFreeMessageIdActivity();
        }
    }


    //PRIVATE UI INIT

    private void initProfileAvatarView(View rootView) {
        profileAvatar = (ImageView) rootView.findViewById(R.id.edit_profile_avatar);
        profileAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens offline beyond what checkOnlineOrShowOfflineInfo shows. If a
                // local picture file exists, the picture editor opens for a result. Otherwise the
                // picture chooser opens directly.
                if (checkOnlineOrShowOfflineInfo()) {
                    if (!TextUtils.isEmpty(profile.getPictureLocalFile())) {
                        Intent intent = new Intent(
                                getActivity(),
                                EditProfilePictureActivity.class);
                        startActivityForResult(intent, REQ_CODE_EDIT_PHOTO);
                    } else {
                        startPictureChooserIntent();
                    }
                }
            }
        });
    }

    private void initPhoneNumberView(View rootView) {
        // Phone number
        profilePhoneNumber = (TextView) rootView.findViewById(R.id.edit_profile_phone_number_text);
        // The whole row takes the click, while the text view inside it only shows the number.
        View view = rootView.findViewById(R.id.edit_profile_phone_number);
        view.setOnClickListener(this);
    }

    private void initProfileInformationViews(View rootView) {
        profileInformationView = (TextView) rootView.findViewById(R.id.profile_information);
        myIdView = (TextView) rootView.findViewById(R.id.my_freemessage_id);
        // Outside expert mode both ID views are hidden and get no listener, so onClick never
        // receives the ID row.
        if (messengerSettings.isExpertModeEnabled()) {
            myIdView.setOnClickListener(this);
        } else {
            profileInformationView.setVisibility(View.GONE);
            myIdView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadProfilePicture() {
        // The profile is reloaded each time, so the picture follows the latest stored file after
        // an observer notification or an edit result.
        profile = databaseConnection.loadProfileByJid(messengerSettings.getUserId());
        // The resize call needs the view's size. For example, a 0x0 view before its first layout
        // takes the listener route, while a laid-out 96x96 view loads at once with resize(96, 96).
        if (profileAvatar.getWidth() > 0 && profileAvatar.getHeight() > 0) {
            doLoadProfilePicture();
        } else {
            ViewTreeObserver vto = profileAvatar.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    doLoadProfilePicture();
                    ViewTreeObserver obs = profileAvatar.getViewTreeObserver();
                    // The listener removes itself after its first call, so each deferral loads
                    // once; removeGlobalOnLayoutListener is the older name of
                    // removeOnGlobalLayoutListener.
                    obs.removeGlobalOnLayoutListener(this);
                }
            });
        }
    }


    private void doLoadProfilePicture() {
        // The add-image drawable serves as placeholder and error image, and is also set directly
        // when there is no local file.
        Drawable userProfileImage = ContextCompat.getDrawable(getActivity(),
                R.drawable.ic_add_profile_image);

        // centerCrop at the avatar's own width and height fills the view without stretching,
        // cropping whatever overflows.
        if (profile.getPictureLocalFile() != null) {
            picassoEncrypted.getPicasso().load(profile.getPictureLocalFile())
                    .resize(profileAvatar.getWidth(), profileAvatar.getHeight())
                    .placeholder(userProfileImage)
                    .error(userProfileImage)
                    .centerCrop()
                    .into(profileAvatar);
        } else {
            profileAvatar.setImageDrawable(userProfileImage);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result goes only to the superclass, so a cancelled edit leaves the shown
        // picture as it was.
        if (requestCode == REQ_CODE_EDIT_PHOTO && resultCode == Activity.RESULT_OK) {
            loadProfilePicture();
        }
    }

    @Override
    protected String logTag() {
        return LOG_TAG;
    }

    private void startUpdatePhoneNumberActivity() {
        Intent updatePhoneNumberIntent = new Intent(getContext(), registrationActivityClass);
        updatePhoneNumberIntent.putExtra(LibRegistrationActivity.B_UPDATE_PHONE, true);
        startActivity(updatePhoneNumberIntent);
    }

    private void startMyFreeMessageIdActivity() {
        // The ID fragment's arguments are built from the stored user ID, so the screen shows the
        // current user's own ID.
        Bundle myIdActivityParams = MessengerIdFragment.newFragmentBundle(messengerSettings.getUserId());

        Intent intent = new Intent(getContext(), profileActivityClass);
        // The fragment type and extras keys must match what the profile activity reads.
        intent.putExtra(LibProfileActivity.B_FRAGMENT_TYPE, LibProfileActivity.FRAGMENT_FREEMESSAGE_ID);
        intent.putExtra(LibProfileActivity.B_FRAGMENT_EXTRAS, myIdActivityParams);
        startActivity(intent);
    }
}
