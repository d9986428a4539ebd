/*
 * Hosts one ChatFragment for the chat named in the launching intent. createIntent writes five
 * extras, and addChatFragment reads them back to build the fragment. While the activity is resumed
 * it is registered on the default EventBus, where it retitles the action bar, restarts itself for
 * another chat, or opens room settings. The up arrow closes an open PictureFragment first and only
 * then finishes the activity.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.events.OpenRoomSettingsEvent;
import com.meltarix.portal.mobilemessenger.library.events.ReloadChatEvent;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstallerUtils;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PictureFragment;
import com.meltarix.portal.mobilemessenger.library.utils.UpdateChatActionBarTitleEvent;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

/**
 * Holds the {@link ChatFragment}.
 */
@SuppressWarnings("ConstantConditions")
public class ChatActivity extends AppCompatActivity {

    /**
     * Set in addChatFragment, either to the fragment restored under ChatFragment.TAG or to a new
     * one built from the intent extras.
     */
    protected ChatFragment chatFragment;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        callSuperOnCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initActionBar();

        addChatFragment();

        // Only on the first creation; after recreation the pin lock manager is not installed
        // again.
        if (savedInstanceState == null) {
            PinLockInstallerUtils.installPinLockManager(MessengerModule.INSTANCE.getLibComponent(), getSupportFragmentManager());
        }
    }

    void callSuperOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events are delivered only between onResume and onPause, so anything posted while the
        // activity is paused does not reach these handlers.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean callSuper = true;
        if (item.getItemId() == android.R.id.home) {
            // With the picture view on top, the up arrow pops it and returns to the chat;
            // otherwise the keyboard is hidden before the activity finishes.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            if (fragment instanceof PictureFragment) {
                //picture fragment is shown, close it
                getSupportFragmentManager().popBackStack();
            } else {
                Utils.hideSoftwareKeyboard(this);
                finish();
            }
            callSuper = false;
        }
        return callSuper ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Update the title of the room.
     */
    public void onEventMainThread(UpdateChatActionBarTitleEvent event) {
        ActionBar actionBar = getSupportActionBar();
        // The title changes only when the event's chat name equals the CHAT_NAME extra; if that
        // extra is missing, getExtra returns null, equals is false, and the title is left
        // unchanged.
        if (actionBar != null && event.getChatName().equals(getExtra(ChatFragment.CHAT_NAME))) {
            actionBar.setTitle(event.getTitle());
        }
    }

    void addChatFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up by tag reuses a fragment restored after recreation, so the extras are only
        // read when no fragment exists yet.
        chatFragment = (ChatFragment) fragmentManager.findFragmentByTag(ChatFragment.TAG);
        if (chatFragment == null) {
            String chatName = getExtra(ChatFragment.CHAT_NAME);
            String chatType = getExtra(ChatFragment.CHAT_TYPE);
            String initialMessage = getExtra(ChatFragment.CHAT_MESSAGE);
            // The file URI is read as a parcelable because getExtra only returns string extras.
            Uri fileMessage = getIntent().getParcelableExtra(ChatFragment.CHAT_FILE_URI);
            // The media type is passed as a string here, as written by createIntent.
            String fileMediaType = getExtra(ChatFragment.CHAT_FILE_MEDIA_TYPE);
            chatFragment = ChatFragment.newInstance(chatName, chatType, initialMessage, fileMessage, fileMediaType);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragmentContainer, chatFragment, ChatFragment.TAG);
            transaction.commit();
        }

    }

    public void onEvent(ReloadChatEvent event) {
        //recreate this activity: start it again, then finish this one
        Uri initialFile = getIntent().getParcelableExtra(ChatFragment.CHAT_FILE_URI);
        // The new intent uses event.chatId as the chat name and copies the type, message, file URI
        // and media type from the current intent; the new activity is started before this one
        // finishes.
        Intent intent = createIntent(this, event.chatId, getExtra(ChatFragment.CHAT_TYPE), getExtra(ChatFragment.CHAT_MESSAGE), initialFile, getExtra(ChatFragment.CHAT_FILE_MEDIA_TYPE));
        startActivity(intent);
        finish();
    }

    public void onEvent(OpenRoomSettingsEvent event) {
        startActivity(RoomSettingsActivity.withRoom(ChatActivity.this, event.room));
    }

    /**
     * Returns null when there is no intent, when it has no extras, or when the key is absent or
     * holds something other than a string.
     */
    protected String getExtra(String key) {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                return extras.getString(key);
            }
        }
        return null;
    }

    /**
     * Null arguments are allowed and are stored as null extras, which getExtra later reads back as
     * null.
     */
    public static Intent createIntent(Context context, String chatName, String chatType, String initialMessage, Uri initialFile, String initialFileMediaType) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(ChatFragment.CHAT_NAME, chatName);
        intent.putExtra(ChatFragment.CHAT_TYPE, chatType);
        intent.putExtra(ChatFragment.CHAT_MESSAGE, initialMessage);
        intent.putExtra(ChatFragment.CHAT_FILE_URI, initialFile);
        intent.putExtra(ChatFragment.CHAT_FILE_MEDIA_TYPE, initialFileMediaType);
        return intent;
    }
}
