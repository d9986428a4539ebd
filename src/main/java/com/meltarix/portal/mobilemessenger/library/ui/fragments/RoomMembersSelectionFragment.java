/*
 * Lets the user pick messenger contacts, either to start a new group or to add members to an
 * existing one, on top of the shared contact selection in ContactsSelectionFragment. Each factory
 * method writes an invite flag and a list of JIDs to hide into the arguments, and onCreate reads
 * them back. The flag then switches between a Start group button and an add menu action, and
 * either one posts a ContactsSelectedEvent with the selected recipients to the event bus. The
 * overrides at the end fix the base list to multi-choice over messenger contacts, with search and
 * recipients on and the given JIDs filtered out.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.events.ContactsSelectedEvent;
import com.meltarix.portal.mobilemessenger.library.utils.UpdateActionBarTitleEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Fragment for selecting messenger contacts as members of a group.
 */
public class RoomMembersSelectionFragment extends ContactsSelectionFragment implements View.OnClickListener {

    /**
     * Keys for the two values set by the factory methods and read back in onCreate.
     */
    static final String ARG_JIDS_TO_FILTER_OUT = "jids_to_filter_out";
    static final String ARG_NEW_GROUP_INVITE = "new_group_invite";

    @Inject
    MessengerSettings messengerSettings;

    @Inject
    EventBus eventBus;

    /**
     * JIDs hidden from the list; empty for a new group, null only when the fragment has no
     * arguments at all.
     */
    private List<String> jidsToFilterOut;

    private boolean isInviteToNewGroup;

    /**
     * A new group hides no contact, so the filter list is empty and the invite flag is true.
     */
    public static RoomMembersSelectionFragment forNewGroup() {
        final RoomMembersSelectionFragment fragment = new RoomMembersSelectionFragment();
        final Bundle args = new Bundle();
        args.putStringArrayList(ARG_JIDS_TO_FILTER_OUT, new ArrayList<String>(0));
        args.putBoolean(ARG_NEW_GROUP_INVITE, true);
        fragment.setArguments(args);
        return fragment;
    }

    public static RoomMembersSelectionFragment forExistingGroup(final List<String> jidsToFilterOut) {
        final RoomMembersSelectionFragment fragment = new RoomMembersSelectionFragment();
        final Bundle args = new Bundle();
        // The list is copied into an ArrayList because the bundle only stores that type; a null
        // list throws here.
        args.putStringArrayList(ARG_JIDS_TO_FILTER_OUT, new ArrayList<>(jidsToFilterOut));
        args.putBoolean(ARG_NEW_GROUP_INVITE, false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come before eventBus is used in onClick, onOptionsItemSelected and
        // onResume.
        MessengerModule.INSTANCE.getLibComponent().inject(this);

        final Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(ARG_JIDS_TO_FILTER_OUT)) {
                jidsToFilterOut = args.getStringArrayList(ARG_JIDS_TO_FILTER_OUT);
            } else {
                // A missing key falls back to an empty filter, so nobody is hidden.
                jidsToFilterOut = new ArrayList<>(0);
            }

            if (args.containsKey(ARG_NEW_GROUP_INVITE)) {
                isInviteToNewGroup = args.getBoolean(ARG_NEW_GROUP_INVITE, false);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_room_members_selection, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button buttonStartGroup = (Button) view.findViewById(R.id.btn_start_group);

        // Only the new-group flow uses the Start group button; an existing group hides it and
        // relies on the add menu action instead.
        if (isInviteToNewGroup) {
            buttonStartGroup.setOnClickListener(this);
        } else {
            buttonStartGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();

        // Only the Start group button has this fragment as its listener, and it posts the current
        // selection; the receiver decides what to do with it.
        if (viewId == R.id.btn_start_group) {
            final ContactsSelectedEvent event = new ContactsSelectedEvent(getSelectedRecipients());
            eventBus.post(event);
        }
    }

    @Override
    protected int getMenuResource() {
        // A new group keeps the base menu; an existing group uses a menu that holds the add action
        // handled below.
        return isInviteToNewGroup ? super.getMenuResource() : R.menu.menu_room_members_selection;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();

        // The add action posts the same event as the Start group button; every other item goes to
        // the base class.
        if (itemId == R.id.action_add) {
            final ContactsSelectedEvent event = new ContactsSelectedEvent(getSelectedRecipients());
            eventBus.post(event);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title changes only for a new group, and it is set again on each resume.
        if (isInviteToNewGroup) {
            eventBus.post(new UpdateActionBarTitleEvent(getString(R.string.invite)));
        }
    }

    @Override
    protected boolean isContactSearchEnabled() {
        return true;
    }

    @Override
    protected boolean isRecipientsEnabled() {
        return true;
    }

    @Override
    protected int getContactsChoiceMode() {
        return AbsListView.CHOICE_MODE_MULTIPLE;
    }

    @Override
    protected boolean isLoadOnlyMessengerContacts() {
        return true;
    }

    /**
     * Feeds the stored JIDs to the base list so that those contacts are left out.
     */
    @Override
    protected List<String> getFilterByJids() {
        return jidsToFilterOut;
    }
}
