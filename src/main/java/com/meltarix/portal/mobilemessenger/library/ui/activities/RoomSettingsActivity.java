/*
 * Hosts RoomSettingsFragment full-screen for the room named in the launch intent and connects it
 * to member selection. While resumed, a SelectContactsEvent from the EventBus starts
 * RoomMembersSelectionActivity with the jids to leave out. A RESULT_OK reply hands the selected
 * recipients back to the fragment. Up simply finishes.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.events.SelectContactsEvent;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstallerUtils;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomSettingsFragment;

import de.greenrobot.event.EventBus;

import java.util.List;

import javax.inject.Inject;

/**
 * Activity responsible for group settings/group edition.
 */
public class RoomSettingsActivity extends AppCompatActivity
{
    /**
     * Request code that onActivityResult matches to the member selection launch.
     */
    private static final int REQ_CODE_ROOM_MEMBERS_SELECTION = 113;

    @Inject EventBus eventBus;

    /**
     * Set in onCreate either to the new fragment or, after re-creation, to the one the fragment
     * manager restored, so onActivityResult reaches the instance on screen.
     */
    private RoomSettingsFragment roomSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MessengerModule.INSTANCE.getLibComponent().inject(this);

        if (savedInstanceState == null) {
            final String roomName = getIntent().getStringExtra(RoomSettingsFragment.ARG_ROOM_NAME);
            roomSettingsFragment = RoomSettingsFragment.newInstance(roomName);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, roomSettingsFragment).commit();
        } else {
            // Restored fragments sit in android.R.id.content, the same container the add above
            // uses.
            roomSettingsFragment = (RoomSettingsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        if (savedInstanceState == null) {
            PinLockInstallerUtils.installPinLockManager(MessengerModule.INSTANCE.getLibComponent(),
                getSupportFragmentManager());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;
        if (item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed =  super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered only while resumed, so a SelectContactsEvent reaches this activity only when
        // it is in the foreground.
        eventBus.register(this);
    }

    /**
     * The jids in the event go to the selection screen so those contacts are not offered.
     */
    public void onEvent(SelectContactsEvent event)
    {
        startActivityForResult(RoomMembersSelectionActivity.without(this, event.jidsToFilterOut),
            REQ_CODE_ROOM_MEMBERS_SELECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or unrelated results are ignored, and the fragment's selection stays as it
        // was.
        if (requestCode == REQ_CODE_ROOM_MEMBERS_SELECTION && resultCode == RESULT_OK) {
            List<RecipientChipView.Recipient> selectedContacts = data
                .getParcelableArrayListExtra(RoomMembersSelectionActivity.ARG_SELECTED_CONTACTS);
            roomSettingsFragment.setSelectedContacts(selectedContacts);
        }
    }

    @Override
    protected void onPause()
    {
        eventBus.unregister(this);
        super.onPause();
    }

    /**
     * Only the room's name is passed; onCreate gives it to the fragment under ARG_ROOM_NAME.
     */
    public static Intent withRoom(Context context, Chat room)
    {
        final Intent intent = new Intent(context, RoomSettingsActivity.class);
        intent.putExtra(RoomSettingsFragment.ARG_ROOM_NAME, room.getName());
        return intent;
    }
}
