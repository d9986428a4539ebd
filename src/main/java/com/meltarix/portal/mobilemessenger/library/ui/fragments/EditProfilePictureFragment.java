/*
 * Shows the user's profile picture full-size, with an options menu to change or delete it. A
 * picture load prefers the temporary picture URI when one is set, and otherwise uses the stored
 * profile's local file. If neither exists, the view is left as it is. When a picture update
 * finishes, the screen is left through the activity's back handling.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;

import javax.inject.Inject;

public class EditProfilePictureFragment extends ProfilePictureActionsFragment {

    private static final String LOG_TAG = EditProfilePictureFragment.class.getSimpleName();

    private ImageView profilePictureView;
    private ProgressBar progressBar;

    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment and its change and
        // delete items never appear.
        setHasOptionsMenu(true);
    }

    @Override
    protected void inject() {
        MessengerModule.INSTANCE.getLibComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_profile_picture, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        profilePictureView = (ImageView) view.findViewById(R.id.profile_picture);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    @Override
    protected void showUpdateProgressView(boolean isShow) {
        progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPictureUpdated() {
        // Delegates to the activity's back handling, so the screen closes once the update is done.
        getActivity().onBackPressed();
    }

    @Override
    protected void loadProfilePicture() {
        Uri tempPictureUri = getTempProfilePictureUri();

        // A non-null temp URI takes precedence; the database is queried only when it is null.
        if (tempPictureUri != null) {
            picassoEncrypted.getPicasso().load(tempPictureUri).into(profilePictureView);
        } else {
            Profile profile = databaseConnection.loadProfileByJid(messengerSettings.getUserId());

            // A null profile or a missing local file leaves the view as it is; unlike the edit
            // profile screen, no placeholder is set.
            if (profile != null && profile.getPictureLocalFile() != null) {
                picassoEncrypted.getPicasso().load(profile.getPictureLocalFile()).into(profilePictureView);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit_profile_picture, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the two own items count as handled; any other item goes to the
        // superclass, which decides the result.
        boolean handled = true;

        if (item.getItemId() == R.id.action_change_profile_picture) {
            startPictureChooserIntent();
        } else if (item.getItemId() == R.id.action_delete_profile_picture) {
            confirmPictureDeletion();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String logTag() {
        return LOG_TAG;
    }
}
