/*
 * Hosts one of three profile-related fragments under a toolbar, chosen by an integer type in the
 * launching intent's extras. onCreate reads the type first and applies a matching theme before
 * super.onCreate, so the layout inflates with that theme. On first creation it then adds the
 * selected fragment, passing along a nested extras bundle where the fragment needs one. A missing
 * type, an unknown type or a missing nested bundle ends the activity with finish(), and the
 * toolbar's up button also finishes.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MessengerIdFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.OtherUserProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

public class LibProfileActivity extends AppCompatActivity {

    /**
     * Intent extra key holding one of the FRAGMENT_* ints below; without it onCreate logs a
     * warning and finishes at once.
     */
    public static final String B_FRAGMENT_TYPE = "bFragmentType";
    /**
     * Intent extra key for the Bundle forwarded to the message-id and other-profile fragments; the
     * trusted-users fragment is built without it.
     */
    public static final String B_FRAGMENT_EXTRAS = "bFragmentExtras";
    private static final String LOG_TAG = LibProfileActivity.class.getSimpleName();

    /**
     * Values accepted under B_FRAGMENT_TYPE; any other int, such as 3, reaches the default branch
     * of the switch and finishes.
     */
    public static final int FRAGMENT_FREEMESSAGE_ID = 0;
    public static final int FRAGMENT_TRUSTED_USERS = 1;
    public static final int FRAGMENT_OTHER_PROFILE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(B_FRAGMENT_TYPE)) {

            // The theme must be set before super.onCreate and setContentView, otherwise the views
            // inflate with the previous theme.
            setActivityTheme(extras);

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Empty title, so the toolbar carries only the up navigation that
                // onOptionsItemSelected handles.
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }

            // load fragment depending on parameter
            if (savedInstanceState == null) {

                // Runs only on first creation: after recreation the fragment manager restores the
                // fragment already in the container, so adding it again would stack a duplicate.
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment;
                String fragmentTag;

                switch (extras.getInt(B_FRAGMENT_TYPE)) {

                    case FRAGMENT_FREEMESSAGE_ID:

                        // When this returns false, checkExtrasExists has already called finish(),
                        // so returning here just leaves the activity empty until it closes.
                        if (checkExtrasExists(extras)) {
                            fragment = MessengerIdFragment.newInstance(extras.getBundle(B_FRAGMENT_EXTRAS));
                            fragmentTag = MessengerIdFragment.TAG;
                            break;
                        } else {
                            return;
                        }

                    case FRAGMENT_TRUSTED_USERS:

                        fragment = TrustedUsersFragment.newInstance();
                        fragmentTag = TrustedUsersFragment.TAG;
                        break;

                    case FRAGMENT_OTHER_PROFILE:

                        if (checkExtrasExists(extras)) {
                            fragment = OtherUserProfileFragment.newInstance(extras.getBundle(B_FRAGMENT_EXTRAS));
                            fragmentTag = OtherUserProfileFragment.TAG;
                            break;
                        } else {
                            return;
                        }

                    default:
                        finish();
                        return;
                }

                // The commit is scheduled rather than run immediately, so the fragment attaches to
                // fragmentContainer after onCreate returns.
                fm.beginTransaction().add(R.id.fragmentContainer, fragment, fragmentTag).commit();
            }

        } else {
            // super.onCreate must still run before finish(), because the framework requires the
            // super call even on this early exit.
            super.onCreate(savedInstanceState);
            LogUtils.w(LOG_TAG, "Extras is null or doesn't contain fragment type to show");
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate simply closes this screen; every other item gets
            // the default handling.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Returns true when the nested extras key is present; otherwise it logs, calls finish() and
     * returns false, and the caller then stops building the fragment.
     */
    private boolean checkExtrasExists(Bundle extras) {
        boolean exists = false;

        if (extras == null || !extras.containsKey(B_FRAGMENT_EXTRAS)) {
            LogUtils.w(LOG_TAG, "No extras for freemessage id fragment!");
            finish();
        } else {
            exists = true;
        }

        return exists;
    }

    /**
     * The message-id screen gets the secondary background theme and the other-profile screen the
     * dark toolbar theme; trusted users and any unknown type get the base theme.
     */
    private void setActivityTheme(Bundle extras) {
        switch (extras.getInt(B_FRAGMENT_TYPE)) {
            case FRAGMENT_FREEMESSAGE_ID:
                setTheme(R.style.MessengerTheme_SecondaryBackground);
                break;
            case FRAGMENT_OTHER_PROFILE:
                setTheme(R.style.MessengerTheme_DarkToolbar);
                break;
            default:
                setTheme(R.style.MessengerTheme);
                break;
        }
    }

}
