/*
 * Hosts the profile-picture editing fragment declared in the activity's layout, and reports to the
 * caller whether the picture changed. Both the back button and the up arrow end in
 * setResultAndFinish, which sets RESULT_OK or RESULT_CANCELED from the fragment's isPictureChanged
 * and then finishes.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfilePictureFragment;

/**
 * Shows fragment for editing a profile picture
 */
public class EditProfilePictureActivity extends AppCompatActivity {
    /**
     * Looked up by view id in onCreate; setResultAndFinish depends on it being set.
     */
    private EditProfilePictureFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_picture);

        Toolbar toolbar = (Toolbar) findViewById(R.id.profile_picture_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        fragment = (EditProfilePictureFragment) getSupportFragmentManager()
            .findFragmentById(R.id.edit_profile_picture_fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean callSuper = true;
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed, so both exits report the result the same
            // way.
            onBackPressed();
            callSuper = false;
        }
        return callSuper ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back always ends the activity with a result
        // instead of using the default back handling.
        setResultAndFinish();
    }

    private void setResultAndFinish() {
        // RESULT_OK only when the fragment reports a changed picture, so the caller can tell an
        // edit from a plain exit.
        if (fragment.isPictureChanged()) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
