/*
 * Shows the settings screen for one group chat room, whose name comes in the fragment arguments
 * and is used to load the local room record and to key every service call. Once the session
 * reports login, it asks the bound service for the room's display name and member list and shows
 * them in two toolbar views and a members list. The first member returned is taken as owner, and
 * that decides whether adding members, editing the title, kicking and the taller app bar are
 * available. Member additions picked while not bound or not logged in wait in pendingMembersToAdd,
 * which survives recreation, and are sent from loggedIn or serviceBound, whichever arrives second.
 * Kick and leave go through confirmation dialogs whose results come back as bus events, handled
 * only between onResume and onPause, and onPause sends a changed title to the service.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.contacts.ContactUtilities;
import com.meltarix.portal.mobilemessenger.gateway.data.EntityChangeEvent;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.events.AddUnknownContactEvent;
import com.meltarix.portal.mobilemessenger.library.events.AlertDialogClosedEvent;
import com.meltarix.portal.mobilemessenger.library.events.KickRoomMemberEvent;
import com.meltarix.portal.mobilemessenger.library.events.SelectContactsEvent;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.RoomMembersAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.view.RoomSettingsToolbarView;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows settings for a MUC room. Allows to manage room members and leave the room.
 */
public class RoomSettingsFragment extends BoundFragment implements AppBarLayout.OnOffsetChangedListener {

    private static final String TAG = RoomSettingsFragment.class.getSimpleName();
    private static final String LOG_TAG = "RoomSettingsFragment";
    /**
     * Key in dialog extras for the request code; the dialog-closed handler tells leave from kick
     * only by this int, so the two codes below must differ.
     */
    private static final String ARG_REQ_CODE = "req_code";
    /**
     * Bundle key for the pending member JIDs; it is written on every save, so onCreate can read it
     * whenever a saved state exists.
     */
    private static final String STATE_PENDING_MEMBERS_TO_ADD = "pending_members_to_add";

    // Request codes for alert dialogs displayed from this fragment.
    private static final int REQ_CODE_LEAVE_ROOM = 18;
    private static final int REQ_CODE_KICK_MEMBER = 19;

    // Tags for alert dialogs displayed from this fragment.
    private static final String TAG_LEAVE_ROOM_CONFIRMATION_DIALOG = "leave_room_confirmation_dialog";
    private static final String KICK_MEMBER_CONFIRMATION_DIALOG_TAG = "kick_member_confirmation_dialog";

    /** Name of the fragment argument specifying the name of the room (must be passed during creation). */
    public static final String ARG_ROOM_NAME = "room_name";

    /**
     * Extras key that carries the JID of the member to kick from the kick request, through the
     * dialog, and back to kickMember.
     */
    private static final String ARG_MEMBER_JID = "member_jid";

    /**
     * Injected fields are null until onCreate runs the library component injection.
     */
    @Inject EventBus eventBus;
    @Inject MessengerSettings messengerSettings;
    @Inject DynamicDataProvider dynamicDataProvider;
    @Inject DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    @Inject ProfilePictureLoader profilePictureLoader;

    private RecyclerView roomMembersList;
    private View addMembersButton;
    private View progress;

    private RoomMembersAdapter roomMembersAdapter;

    /**
     * Set in loggedIn and cleared in loggedOut; together with serviceBound it guards every service
     * call made from events and onPause.
     */
    private boolean loggedIn;
    /**
     * Member JIDs from the last successful query, owner first. The list is cleared and refilled in
     * place rather than replaced, so this one object is what the add-members click posts.
     */
    private List<String> roomMembers = new ArrayList<String>();
    /**
     * JIDs chosen for adding while the service was not bound or the user was not logged in; they
     * are sent and cleared once both hold.
     */
    private List<String> pendingMembersToAdd = new ArrayList<String>();
    private Chat room;
    /**
     * Diameter in pixels of the circular outline clipped onto the add-members button.
     */
    private int settingsButtonSize;

    /**
     * True when the first returned member equals the current user ID; it is false until the first
     * member query succeeds and is recomputed on each one.
     */
    private boolean userRoomOwner;
    /**
     * Shown only when the app bar is fully collapsed and never in owner mode. Its title mirrors
     * edits made in the floating view, and onPause reads the new title from here.
     */
    private RoomSettingsToolbarView pinnedToolbarView;
    private RoomSettingsToolbarView floatingToolbarView;
    private View menuOverflowAnchorView;
    private ImageButton menuOverflowButton;
    private ImageButton editTitleButton;
    private View settingsAppBar;
    /**
     * Starts false, meaning the pinned view counts as visible, so the first offset callback short
     * of full collapse hides it; the flag lets visibility change only on transitions.
     */
    private boolean toolbarHidden = false;

    /**
     * Gets a fresh RoomSettingsFragment instance for given room name.
     * @param roomName The name of the chat room.
     * @return A new RoomSettingsFragment instance.
     */
    public static RoomSettingsFragment newInstance(String roomName) {
        // The room name must be set here, because onCreate reads it from the arguments without a
        // check.
        RoomSettingsFragment fragment = new RoomSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROOM_NAME, roomName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to come first, since the next lines use databaseConnection and the
        // resources set up for this screen.
        MessengerModule.INSTANCE.getLibComponent().inject(this);

        String roomName = getArguments().getString(ARG_ROOM_NAME);
        // Local chat record; its name keys all service calls, and its title is compared with the
        // edited title in onPause.
        room = databaseConnection.loadChat(roomName);

        settingsButtonSize = getResources().getDimensionPixelSize(R.dimen.room_settings_button_size_big);

        if (savedInstanceState != null) {
            // Restores members that were queued before recreation; they are sent once both login
            // and binding are reported again.
            pendingMembersToAdd.addAll(savedInstanceState.getStringArrayList(STATE_PENDING_MEMBERS_TO_ADD));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because the bundle only stores string lists of that type.
        outState.putStringArrayList(STATE_PENDING_MEMBERS_TO_ADD, new ArrayList<String>(pendingMembersToAdd));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: settingsAppBar and the two toolbar buttons must be set before
        // initActionBar, which disables the controls at once and so touches all three.
        View rootView = inflater.inflate(R.layout.fragment_room_settings, container, false);
        settingsAppBar = rootView.findViewById(R.id.room_settings_appbar);
        initEditTitleButton(rootView);
        initMenuOverflowButton(rootView);
        initActionBar(rootView);
        initRoomMembersList(rootView);
        progress = rootView.findViewById(android.R.id.progress);
        return rootView;
    }

    private void initEditTitleButton(View rootView) {
        editTitleButton = (ImageButton) rootView.findViewById(R.id.action_bar_title_edit_btn);
        editTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode lives in the floating view; the button icon follows it through the
                // listener set in initActionBar.
                floatingToolbarView.toggleTitleEditMode();
            }
        });
        // Hidden until a member query shows the user is the owner.
        editTitleButton.setVisibility(View.GONE);
    }

    private void initMenuOverflowButton(View rootView) {
        menuOverflowAnchorView = rootView.findViewById(R.id.overflow_menu_anchor_view);

        menuOverflowButton = (ImageButton) rootView.findViewById(R.id.action_bar_overflow_menu_btn);
        menuOverflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to a separate anchor view rather than the button itself.
                showMenuOverflowPopup(menuOverflowAnchorView);
            }
        });
        menuOverflowButton.setVisibility(View.GONE);
    }

    private void showMenuOverflowPopup(View anchorView) {
        PopupMenu overflowMenu = new PopupMenu(getActivity(), anchorView, Gravity.TOP | Gravity.RIGHT);
        overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the leave-room item is handled here; any other item returns false and is
                // left to default handling.
                if (item.getItemId() == R.id.action_leave_room) {
                    showLeaveRoomConfirmationDialog();
                    return true;
                } else {
                    return false;
                }
            }
        });
        overflowMenu.inflate(R.menu.menu_room_settings);
        overflowMenu.show();
    }

    private void showLeaveRoomConfirmationDialog() {
        int leaveRoomDialogMessageResourceId;
        // Owner and member get different confirmation texts.
        if (userRoomOwner) {
            leaveRoomDialogMessageResourceId = R.string.leave_room_dialog_message_owner;
        } else {
            leaveRoomDialogMessageResourceId = R.string.leave_room_dialog_message_member;
        }
        Bundle extras = new Bundle();
        extras.putInt(ARG_REQ_CODE, REQ_CODE_LEAVE_ROOM);
        String roomTitle = dynamicDataProvider.getChatTitle(room.getName());
        // The first member in the list, the owner under the ownership rule, has its display name
        // passed as a message argument along with the room title.
        String nextUserJid = roomMembers.get(0);
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                R.string.leave_room_dialog_title, leaveRoomDialogMessageResourceId,
                R.string.leave_room_dialog_button_ok, R.string.leave_room_dialog_button_cancel,
                extras, roomTitle, dynamicDataProvider.getUserName(nextUserJid));
        // The dialog title is also formatted with the room title.
        dialog.setTitleArgs(roomTitle);
        // The result comes back as an AlertDialogClosedEvent carrying the extras with
        // REQ_CODE_LEAVE_ROOM.
        dialog.show(getFragmentManager(), TAG_LEAVE_ROOM_CONFIRMATION_DIALOG);
    }

    private void initActionBar(View rootView) {
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.room_settings_toolbar);

        Drawable closeIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_close);
        // The close icon is tinted with the theme's generalTintColor attribute before it becomes
        // the navigation icon.
        closeIcon = DrawableTintUtils.tintDrawable(closeIcon, Utils.getThemeColor(getContext(), R.attr.generalTintColor));
        toolbar.setNavigationIcon(closeIcon);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.room_settings_collapsing_toolbar);
        // An empty title keeps the collapsing toolbar from drawing text; the custom toolbar views
        // draw the title and subtitle.
        collapsingToolbar.setTitle("");

        pinnedToolbarView = (RoomSettingsToolbarView) rootView.findViewById(R.id.inside_toolbar_view);
        // The pinned view is never editable; only the floating view can enter owner mode.
        pinnedToolbarView.setIsOwnerMode(false);
        pinnedToolbarView.setCenteredInToolbar();

        floatingToolbarView = (RoomSettingsToolbarView) rootView.findViewById(R.id.floating_toolbar_view);
        floatingToolbarView.addOnRoomTitleChangedListener(new RoomSettingsToolbarView.OnRoomTitleChangedListener() {
            @Override
            public void onRoomTitleChanged(RoomSettingsToolbarView view, String newRoomTitle) {
                // Copies each edit from the floating view into the pinned view, which is where
                // onPause reads the title to save.
                pinnedToolbarView.setTitle(newRoomTitle, false);
            }
        });
        floatingToolbarView.setOnTitleEditModeChangedListener(new RoomSettingsToolbarView.OnTitleEditModeChangedListener() {
            @Override
            public void onTitleEditModeChanged(boolean editModeEnabled) {
                // Shows the done icon while editing and the edit icon otherwise.
                editTitleButton.setImageResource(editModeEnabled ? R.drawable.ic_done : R.drawable.ic_edit_small);
            }
        });

        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.room_settings_appbar);
        // Scrolling of the app bar now drives onOffsetChanged.
        appBarLayout.addOnOffsetChangedListener(this);

        addMembersButton = rootView.findViewById(R.id.room_add_members);
        setButtonCircularOutline(addMembersButton, settingsButtonSize);
        addMembersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a contact picker with the current members; the chosen contacts come
                // back through setSelectedContacts.
                eventBus.post(new SelectContactsEvent(roomMembers));
            }
        });

        // Owner and overflow controls stay hidden until the first member list arrives and enables
        // them.
        setRoomConfigurationControlsEnabled(false);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        // The offset is 0 when fully expanded and minus the scroll range when collapsed; with a
        // range of 300, an offset of -150 gives 0.5 and -300 gives 1.
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

        // The pinned view appears only at full collapse and hides at any smaller value; the flag
        // makes each branch fire once per transition.
        if (Utils.equals(percentage, 1f) && toolbarHidden) {
            pinnedToolbarView.setVisibility(View.VISIBLE);
            toolbarHidden = !toolbarHidden;
        } else if (percentage < 1f && !toolbarHidden) {
            pinnedToolbarView.setVisibility(View.INVISIBLE);
            toolbarHidden = !toolbarHidden;
        }
    }

    private void setButtonCircularOutline(final View button, final int buttonSize) {
        // Outline providers and clipping exist from API 21; on older devices the button keeps its
        // normal shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    // An oval in the square from the origin to buttonSize, so the button is
                    // clipped to a circle of that diameter.
                    outline.setOval(0, 0, buttonSize, buttonSize);
                }
            });

            button.setClipToOutline(true);
        }
    }

    private void initRoomMembersList(View rootView) {
        roomMembersList = (RecyclerView) rootView.findViewById(R.id.room_members_list);
        roomMembersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        roomMembersList.setHasFixedSize(true);
    }

    /**
     * Posted through runOnUiThread, so nothing happens while detached. Owner-only controls need
     * both enabled and userRoomOwner, while the overflow menu with leave needs only enabled.
     */
    private void setRoomConfigurationControlsEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The app bar height is refreshed each time, since ownership may have changed
                // since the last call.
                setAppBarHeight();
                addMembersButton.setVisibility(enabled && userRoomOwner ? View.VISIBLE : View.GONE);
                floatingToolbarView.setIsOwnerMode(enabled && userRoomOwner);
                editTitleButton.setVisibility(enabled && userRoomOwner ? View.VISIBLE : View.GONE);
                menuOverflowButton.setVisibility(!enabled ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void setAppBarHeight() {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) settingsAppBar.getLayoutParams();
        // Owners get the large height, which leaves room for the owner controls; everyone else
        // gets the small one.
        int roomSettingsToolbarHeight = userRoomOwner ?
                R.dimen.room_settings_toolbar_height_large : R.dimen.room_settings_toolbar_height_small;
        params.height = getResources().getDimensionPixelSize(roomSettingsToolbarHeight);
        settingsAppBar.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records a page impression on every resume.
        AnalyticsTrackerInstance.trackPI("groupoverview");

        // Registered only while resumed; kick requests, dialog results and chat changes that
        // arrive while paused are not handled by this fragment.
        eventBus.register(this);
    }

    @Override
    public void serviceBound() {
        super.serviceBound();
        // Sends the queue if login came first. The list passed is a fresh copy, so clearing the
        // queue right after does not touch it, and on failure the entries are not queued again.
        if (loggedIn && !pendingMembersToAdd.isEmpty()) {
            addRoomMembers(new ArrayList<String>(pendingMembersToAdd));
            pendingMembersToAdd.clear();
        }
    }

    @Override
    public void loggedIn() {
        super.loggedIn();
        loggedIn = true;
        // The name is always queried; members are queried directly only when nothing is pending,
        // because a successful add re-queries them anyway.
        queryRoomName();
        if (pendingMembersToAdd.isEmpty()) {
            queryRoomMembers();
        } else if (serviceBound) {
            addRoomMembers(new ArrayList<String>(pendingMembersToAdd));
            pendingMembersToAdd.clear();
        }
    }

    private void queryRoomName() {
        // Callbacks may arrive off the UI thread, so all view updates are posted through
        // runOnUiThread.
        serviceBinder.getRoomName(room.getName(), new Callback<String, Throwable>() {

            @Override
            public void onSuccess(final String roomName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty name from the service falls back to the chat title derived
                        // locally by the data provider.
                        if (!TextUtils.isEmpty(roomName)) {
                            pinnedToolbarView.setTitle(roomName, false);
                            floatingToolbarView.setTitle(roomName, false);
                        } else {
                            String roomTitle = dynamicDataProvider.getChatTitle(room.getName());
                            pinnedToolbarView.setTitle(roomTitle, true);
                            floatingToolbarView.setTitle(roomTitle, true);
                        }
                        progress.setVisibility(View.INVISIBLE);
                    }
                });
            }

            // Errors are ignored; the progress indicator stays visible until another query
            // succeeds.
            @Override
            public void onError(Throwable error) {

            }
        });
    }

    private void queryRoomMembers() {
        serviceBinder.getRoomMembers(room.getName(), new Callback<List<String>, Throwable>() {
            @Override
            public void onSuccess(final List<String> freshRoomMembers) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roomMembers.clear();
                        roomMembers.addAll(freshRoomMembers);
                        Spanned subtitle = composeSubtitle(freshRoomMembers);
                        pinnedToolbarView.setSubtitle(subtitle);
                        floatingToolbarView.setSubtitle(subtitle);
                        /* Detect ownership by looking at who is the first member in the returned list. */
                        userRoomOwner = !freshRoomMembers.isEmpty() && messengerSettings.getUserId().equals(freshRoomMembers.get(0));
                        // The adapter is created once on the first result; later results only
                        // replace its members.
                        if (roomMembersAdapter == null) {
                            roomMembersAdapter = new RoomMembersAdapter(getActivity(), LayoutInflater.from(getActivity()), databaseConnection,
                                    dynamicDataProvider, eventBus, profilePictureLoader, messengerSettings.getUserId());
                            roomMembersList.setAdapter(roomMembersAdapter);
                        }
                        roomMembersAdapter.setRoomMembers(freshRoomMembers);
                        setRoomConfigurationControlsEnabled(true);
                        progress.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {

            }
        });
    }

    private Spanned composeSubtitle(List<String> roomMembers) {
        // For three members the result is a bold 3, the plural member text for 3, a bullet
        // separator, and the bold owner text.
        return Html.fromHtml(composeMembersString(getActivity(), roomMembers) + " \u2219 " + composeOwnerString(roomMembers));
    }

    private static String composeMembersString(Context context, List<String> roomMembers) {
        // The plural resource is chosen by the member count, so one member and several members can
        // read differently.
        return "<b>" + roomMembers.size() + "</b> " + context.getResources().getQuantityString(R.plurals.room_members, roomMembers.size());
    }

    private String composeOwnerString(List<String> roomMembers) {
        // An empty list gives an empty owner part, so the subtitle ends with the separator.
        if (roomMembers.isEmpty()) {
            return "";
        }

        String ownerJid = roomMembers.get(0);
        if (ownerJid.equals(messengerSettings.getUserId())) {
            return "<b>" + getString(R.string.room_you_owner) + "</b>";
        } else {
            // The name is HTML-encoded because the subtitle goes through Html.fromHtml, where a
            // name containing angle brackets or ampersands would otherwise be read as markup.
            String ownerName = TextUtils.htmlEncode(dynamicDataProvider.getUserName(ownerJid));
            return "<b>" + getString(R.string.room_member_owner, ownerName) + "</b>";
        }
    }

    private void addRoomMembers(List<String> roomMembers) {
        serviceBinder.addRoomMembers(room.getName(), roomMembers, new Callback<Void, Throwable>() {
            @Override
            public void onSuccess(Void result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes members after a successful add, so the list, subtitle and
                        // ownership reflect the new members.
                        queryRoomMembers();
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                // displayError does its own UI-thread posting, so it can be called straight from
                // this callback.
                displayError(R.string.not_able_to_invite_members);
            }
        });
    }

    private void displayError(final int messageResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the view is destroyed getView returns null, and then no message is shown.
                View view = getView();
                if (view != null) {
                    Snackbar snackbar = Snackbar.make(view, messageResId, Snackbar.LENGTH_LONG);
                    Utils.showCustomSnackbar(snackbar, getActivity());
                }
            }
        });
    }

    /**
     * Processes the selected contacts.
     *
     * @param contacts The list of selected contacts.
     */
    public void setSelectedContacts(List<RecipientChipView.Recipient> contacts)
    {
        // Contacts without a JID are dropped without notice; only JIDs go on to the service or the
        // queue.
        List<String> registeredContacts = selectRegisteredUsers(contacts);

        // Adds at once when possible; otherwise queues the JIDs until loggedIn or serviceBound
        // sends them.
        if (serviceBound && loggedIn) {
            addRoomMembers(registeredContacts);
        } else {
            pendingMembersToAdd.addAll(registeredContacts);
        }

        // Tracked on every call, even when the JIDs were only queued or the list was empty.
        AnalyticsTrackerInstance.trackEvent("event", "group", "type", "added");
    }

    private List<String> selectRegisteredUsers(List<RecipientChipView.Recipient> contacts) {
        List<String> result = new ArrayList<String>();
        for (RecipientChipView.Recipient contact : contacts) {
            if (!TextUtils.isEmpty(contact.jid)) {
                result.add(contact.jid);
            }
        }
        return result;
    }

    /**
     * A kick request only opens a confirmation; the JID travels in the dialog extras, and the kick
     * happens in the dialog-closed handler.
     */
    public void onEvent(KickRoomMemberEvent event) {
        Bundle extras = new Bundle();
        extras.putString(ARG_MEMBER_JID, event.memberJid);
        extras.putInt(ARG_REQ_CODE, REQ_CODE_KICK_MEMBER);
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                        R.string.kick_member_dialog_title, R.string.kick_member_dialog_message,
                        R.string.kick_member_button_confirm, android.R.string.cancel,
                        extras, event.memberName);
        dialog.setTitleArgs(event.memberName);
        dialog.show(getFragmentManager(), KICK_MEMBER_CONFIRMATION_DIALOG_TAG);
    }

    /**
     * Handles result of the room leaving confirmation dialog or the kick member confirmation dialog.
     *
     * @param event The AlertDialogClosedEvent that has been raised by the confirmation dialogs.
     */
    public void onEvent(AlertDialogClosedEvent event)
    {
        // Only the positive button acts; cancel or other closings are ignored.
        if (event.getClosingButton() == DialogInterface.BUTTON_POSITIVE) {
            switch (event.getExtra().getInt(ARG_REQ_CODE)) {
                case REQ_CODE_KICK_MEMBER:
                    final String memberJid = event.getExtra().getString(ARG_MEMBER_JID);
                    // Binding, login and ownership are checked again at confirmation time, since
                    // they may have changed while the dialog was open.
                    if (serviceBound && loggedIn && userRoomOwner) {
                        kickMember(memberJid);
                    }
                    break;
                case REQ_CODE_LEAVE_ROOM:
                    if (serviceBound && loggedIn) {
                        // Leaving needs no ownership; any member may leave.
                        leaveRoom();
                    }
                    break;
            }
        }
    }

    private void kickMember(final String memberJid) {
        serviceBinder.kickRoomMember(room.getName(), memberJid, new Callback<Void, Throwable>() {
            @Override
            public void onSuccess(Void result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        queryRoomMembers();
                    }
                });
                // Tracked on the callback thread right after the refresh is posted.
                AnalyticsTrackerInstance.trackEvent("event", "group", "type", "removed");
            }

            @Override
            public void onError(Throwable error) {
                displayError(R.string.not_able_to_kick_member);
            }
        });
    }

    private void leaveRoom() {
        serviceBinder.leaveRoom(room.getName(), new Callback<Void, Throwable>() {
            @Override
            public void onSuccess(Void result) {
                // The activity may already be gone when the callback arrives; otherwise the screen
                // is closed.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                // Reports owner or member leaving from the ownership flag as it stands when the
                // callback runs.
                AnalyticsTrackerInstance.trackEvent("event", "group", "type", userRoomOwner ? "ownerleft" : "memberleft");
            }

            @Override
            public void onError(Throwable error) {
                displayError(R.string.not_able_to_leave_room);
            }
        });
    }

    public void onEvent(EntityChangeEvent.ChatChangeEvent event) {
        LogUtils.d(LOG_TAG, "Got ChatChangeEvent");
        // The event's chat is not checked, so any chat change reloads the local record, refreshing
        // the title used in onPause, and re-queries the name and members.
        if (serviceBound && loggedIn) {
            room = databaseConnection.loadChat(room.getName());
            queryRoomName();
            queryRoomMembers();
        }
    }

    public void onEvent(AddUnknownContactEvent event) {
        Intent addContactIntent = ContactUtilities.createAddContactIntent(event.profile);
        startActivity(addContactIntent);
    }

    @Override
    public void onPause() {
        if (serviceBound && loggedIn && userRoomOwner) {
            // The title is read from the pinned view, which mirrors floating edits, and trimmed; a
            // blank title or one equal to the stored title sends nothing.
            String newRoomName = pinnedToolbarView.getTitle().trim();

            if (!TextUtils.isEmpty(newRoomName) && !newRoomName.equals(room.getTitle())) {
                // A static nested callback holds no reference to this fragment; it only tracks
                // success and ignores errors.
                serviceBinder.changeRoomName(room.getName(), newRoomName, new ChangeRoomNameCallback());
            }
        }

        eventBus.unregister(this);
        super.onPause();
    }

    @Override
    public void loggedOut() {
        // The flag is cleared before the superclass is notified.
        loggedIn = false;
        super.loggedOut();
    }

    private void runOnUiThread(Runnable runnable) {
        // Skips the runnable when detached; the activity runs it at once on the UI thread or posts
        // it from another thread.
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    public static class ChangeRoomNameCallback implements Callback<Void, Throwable> {
        @Override
        public void onSuccess(Void result) {
            AnalyticsTrackerInstance.trackEvent("event", "group", "type", "name");
        }

        @Override
        public void onError(Throwable error) {

        }
    }
}
