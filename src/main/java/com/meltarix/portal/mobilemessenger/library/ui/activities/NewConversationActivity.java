/*
 * Hosts the flow for starting a conversation. The launch Intent's type extra picks either a
 * single-contact selection fragment or a new-group fragment, and the activity then reacts to
 * events posted on the injected EventBus while it is resumed. Picking an existing chat or a
 * contact opens that chat and finishes. Naming a new group swaps in member selection, and the
 * chosen members become a room through a ServiceBinder that is created in onResume and released in
 * onPause. The ServerListener callbacks track whether that service is bound, and the pending group
 * name survives recreation through the saved state.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.events.ChatSelectedEvent;
import com.meltarix.portal.mobilemessenger.library.events.ContactSelectedEvent;
import com.meltarix.portal.mobilemessenger.library.events.ContactsSelectedEvent;
import com.meltarix.portal.mobilemessenger.library.events.NewGroupEvent;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstallerUtils;
import com.meltarix.portal.mobilemessenger.library.service.ServerCommunication;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.NewGroupFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomMembersSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SingleContactSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.utils.ChatOpenUtils;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.UpdateActionBarTitleEvent;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class NewConversationActivity extends AppCompatActivity implements ServerCommunication.ServerListener {

    public static final int ARG_TYPE_SINGLE_CHAT = 10;
    public static final int ARG_TYPE_GROUP_CHAT = 11;
    /**
     * Must map to ARG_TYPE_SINGLE_CHAT or ARG_TYPE_GROUP_CHAT. Any other int makes a fresh
     * onCreate throw IllegalArgumentException, and a missing key makes the activity finish.
     */
    public static final String ARG_CONVERSATION_TYPE = "type";
    static final String B_GROUP_NAME = "group_name";
    static final String TAG = NewConversationActivity.class.getSimpleName();

    @Inject
    EventBus eventBus;

    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    private ServiceBinder serviceBinder;
    /**
     * Set to true only by serviceBound and cleared on unbind, permanent logout and onPause. Room
     * creation is refused while it is false.
     */
    private boolean isServiceBound;
    /**
     * Name entered on the new-group screen, kept until the members are chosen. It may be null.
     */
    private String newGroupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.scale_up_bottom_right, R.anim.do_nothing);

        setContentView(R.layout.activity_main);

        Bundle extras = getIntent().getExtras();
        // Without the type extra nothing is injected or set up, and the activity finishes.
        if (extras != null && extras.containsKey(ARG_CONVERSATION_TYPE)) {
            int conversationType = extras.getInt(ARG_CONVERSATION_TYPE);

            // Injection fills eventBus and databaseConnection, which onResume and the contact
            // handler rely on.
            MessengerModule.INSTANCE.getLibComponent().inject(this);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            Drawable closedDrawable =
                DrawableTintUtils.tintDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close), Utils.getThemeColor(this, R.attr.navigationBarTintColor));
            if (toolbar != null) {
                toolbar.setNavigationIcon(closedDrawable);
            }
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // On recreation the fragment manager restores the current fragment itself, so only a
            // fresh start adds one and installs the pin lock manager. Adding it again would stack
            // a second fragment in the container.
            if (savedInstanceState == null) {
                Fragment containerFragment = null;
                switch (conversationType) {
                    case ARG_TYPE_SINGLE_CHAT:
                        containerFragment = new SingleContactSelectionFragment();
                        break;
                    case ARG_TYPE_GROUP_CHAT:
                        containerFragment = new NewGroupFragment();
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown type: " + conversationType);
                }
                getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainer, containerFragment)
                    .commit();
                PinLockInstallerUtils.installPinLockManager(MessengerModule.INSTANCE.getLibComponent(),
                                                            getSupportFragmentManager());
            } else {
                // Restores the name saved in onSaveInstanceState, so the member step can still use
                // it after the activity is recreated.
                newGroupName = savedInstanceState.getString(B_GROUP_NAME, null);
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            // Closing from the toolbar marks the result as cancelled and then takes the same path
            // as Back.
            setResult(RESULT_CANCELED);
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.do_nothing, R.anim.scale_down_bottom_right);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(B_GROUP_NAME, newGroupName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events are delivered only between onResume and onPause, so a selection posted while
        // paused is not handled here.
        eventBus.register(this);

        // A new binder is created on each resume after onPause released the old one.
        // isServiceBound only becomes true once the binder calls serviceBound.
        if (serviceBinder == null) {
            serviceBinder = new ServiceBinder(this, this);
        }
    }

    @Override
    protected void onPause() {
        eventBus.unregister(this);
        super.onPause();

        // Cleared before unbinding, so a ContactsSelectedEvent handled later shows the error
        // instead of calling a released binder.
        isServiceBound = false;
        if (serviceBinder != null) {
            serviceBinder.unbind(this);
            serviceBinder = null;
        }
    }

    public void onEventMainThread(UpdateActionBarTitleEvent event) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(event.getTitle());
        }
    }

    public void onEvent(ChatSelectedEvent event) {
        ChatOpenUtils.openChat(this, event);
        finish();
    }

    /**
     * If the database already holds a chat for this user, that chat is opened by its name as a
     * one-to-one chat; otherwise the event itself is passed on. In both cases this screen then
     * finishes.
     */
    public void onEvent(ContactSelectedEvent event) {
        final Chat chat = databaseConnection.loadChat(event.userId);
        if (chat != null) {
            ChatOpenUtils.openChat(this, chat.getName(), Chat.TYPE_USER, null, null, null);
        } else {
            ChatOpenUtils.openChat(this, event);
        }
        finish();
    }

    /**
     * Keeps the group name and replaces the naming fragment with member selection. The back-stack
     * entry lets Back return to the naming step.
     */
    public void onEvent(NewGroupEvent event) {
        newGroupName = event.name;

        Fragment newFragment = RoomMembersSelectionFragment.forNewGroup();

        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentContainer, newFragment)
            .addToBackStack(null)
            .commit();
    }

    public void onEvent(ContactsSelectedEvent event) {
        // Only each recipient's jid is sent. For three selected chips, roomMembers holds three
        // jids in chip order.
        List<String> roomMembers = new ArrayList<>(event.selectedContacts.size());

        for (RecipientChipView.Recipient selectedContact : event.selectedContacts) {
            roomMembers.add(selectedContact.jid);
        }

        // If the service has not yet reported itself bound, for example when a selection arrives
        // right after onResume, the user sees the error snackbar and nothing is sent.
        if (!isServiceBound) {
            showRoomCreationError();
        } else {
            // Passes the stored group name, which may be null, together with the member jids and
            // an empty second list.
            serviceBinder.createRoom(newGroupName, roomMembers, Collections.<String>emptyList(),
                new Callback<Chat, Throwable>() {
                @Override
                public void onSuccess(Chat chat) {
                    final ChatSelectedEvent chatSelectedEvent = new ChatSelectedEvent(chat.getName(),
                                                                                      Chat.TYPE_GROUP,
                                                                                      null,
                                                                                      null,
                                                                                      null);
                    // Posting a ChatSelectedEvent reuses onEvent(ChatSelectedEvent) to open the
                    // new group and finish, as long as this activity is still registered.
                    eventBus.post(chatSelectedEvent);
                    AnalyticsTrackerInstance.trackEvent("event",
                                                        "new",
                                                        "type",
                                                        "creategroup",
                                                        "nmembers",
                                                        Integer.toString(chat.getNumOfParticipants()));
                    // The second analytics event is sent only when the group was given a name.
                    // Both events report the participant count as a string.
                    if (newGroupName != null) {
                        AnalyticsTrackerInstance.trackEvent("event",
                                                            "new",
                                                            "type",
                                                            "setgroupname",
                                                            "nmembers",
                                                            Integer.toString(chat.getNumOfParticipants()));
                    }

                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e(TAG, throwable.getLocalizedMessage(), throwable);
                    showRoomCreationError();
                }

            });
        }
    }

    @Override
    public void serviceBound() {
        isServiceBound = true;
    }

    @Override
    public void startedLogin() {
        // nothing
    }

    @Override
    public void loggedIn() {
        // nothing
    }

    @Override
    public void loggedOut() {
        // nothing
    }

    @Override
    public void serviceUnBound() {
        // Unbinding clears the flag, so later member selections get the error instead of a
        // createRoom call.
        isServiceBound = false;
    }

    @Override
    public void permanentlyLoggedOut() {
        // A permanent logout also counts as unbound, so room creation is refused afterwards.
        isServiceBound = false;
    }

    /**
     * The createRoom error callback may arrive on another thread, so the snackbar is posted to the
     * main thread. It is skipped if the container view cannot be found.
     */
    private void showRoomCreationError() {
        Utils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final View view = findViewById(R.id.fragmentContainer);
                if (view != null) {
                    Snackbar snackbar = Snackbar.make(view, R.string.room_creation_error, Snackbar.LENGTH_SHORT);
                    Utils.showCustomSnackbar(snackbar, NewConversationActivity.this);
                }
            }
        });
    }
}
