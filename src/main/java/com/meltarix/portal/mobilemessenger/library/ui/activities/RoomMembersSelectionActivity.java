/*
 * Hosts RoomMembersSelectionFragment so the user can pick room members, and returns the pick to
 * the caller. When launched through without, the listed jids go to the fragment so those contacts
 * are left out. While resumed, the activity listens on the EventBus for ContactsSelectedEvent and
 * finishes with RESULT_OK and the contacts under ARG_SELECTED_CONTACTS. The Up button finishes
 * with RESULT_CANCELED.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.events.ContactsSelectedEvent;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstallerUtils;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomMembersSelectionFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Activity to handle the selection of members for a chat room
 */
public class RoomMembersSelectionActivity extends AppCompatActivity
{
    /**
     * A private key, so callers can set it only through without.
     */
    private static final String ARG_JIDS_TO_FILTER_OUT = "jids_to_filter_out";

    /**
     * Result key; RoomSettingsActivity reads a parcelable list of recipients from it.
     */
    public static final String ARG_SELECTED_CONTACTS = "selected_contacts";

    @Inject EventBus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MessengerModule.INSTANCE.getLibComponent().inject(this);

        setContentView(R.layout.activity_main);
        initActionBar();

        // The fragment is added only on first creation, because after re-creation the fragment
        // manager restores the one already there; adding it again would stack a second copy.
        if (savedInstanceState == null) {
            RoomMembersSelectionFragment fragment;
            // Without the extra, a plain fragment with no exclusions is used.
            if (getIntent().hasExtra(ARG_JIDS_TO_FILTER_OUT)) {
                ArrayList<String> filteredOutJids = getIntent().getStringArrayListExtra(ARG_JIDS_TO_FILTER_OUT);
                fragment = RoomMembersSelectionFragment.forExistingGroup(filteredOutJids);
            } else {
                fragment = new RoomMembersSelectionFragment();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }

        if (savedInstanceState == null) {
            PinLockInstallerUtils.installPinLockManager(MessengerModule.INSTANCE.getLibComponent(),
                getSupportFragmentManager());
        }
    }

    private void initActionBar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.add_members);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up cancels the selection, and super is still called afterwards with the same item.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered only between onResume and onPause, so events posted while the activity is in
        // the background do not reach it.
        eventBus.register(this);
    }

    /**
     * EventBus calls this when a ContactsSelectedEvent is posted. The contacts are copied into an
     * ArrayList because the extra needs one.
     */
    public void onEvent(ContactsSelectedEvent event)
    {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(ARG_SELECTED_CONTACTS, new ArrayList<>(event.selectedContacts));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onPause()
    {
        eventBus.unregister(this);
        super.onPause();
    }

    /**
     * Builds the intent for picking members while leaving out jidsToFilterOut. The list is copied,
     * and a null list throws a NullPointerException.
     */
    public static Intent without(Context context, List<String> jidsToFilterOut)
    {
        final Intent intent = new Intent(context, RoomMembersSelectionActivity.class);
        intent.putStringArrayListExtra(ARG_JIDS_TO_FILTER_OUT, new ArrayList<>(jidsToFilterOut));
        return intent;
    }
}
