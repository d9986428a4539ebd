/*
 * Shows one conversation as a scrolling list of messages with a message box for sending text,
 * images and videos, and reacts to login, service binding and event bus events for that
 * conversation. The chat name and type come from the fragment arguments. onCreate reads them,
 * onCreateView builds the views, and onActivityCreated attaches the cursor adapter. serviceBound
 * then sends any prefilled text or file from the arguments once, and each loadFinished marks
 * messages read, restores the list position and refreshes the chat details. Bus events arrive only
 * between onResume and onPause and drive error snackbars, video opening, paging of older history
 * and the handling of invitation errors. Scrolling to the top of the list requests older messages
 * in batches.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.contacts.ContactUtilities;
import com.meltarix.portal.mobilemessenger.gateway.data.EntityChangeEvent;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.ProfileActivity;
import com.meltarix.portal.mobilemessenger.library.events.AlertDialogClosedEvent;
import com.meltarix.portal.mobilemessenger.library.events.DisplayFileEvent;
import com.meltarix.portal.mobilemessenger.library.events.FilePrepForUploadFailureEvent;
import com.meltarix.portal.mobilemessenger.library.events.FilePrepForUploadProgressEvent;
import com.meltarix.portal.mobilemessenger.library.events.HistoryMoreMessagesBeforeEvent;
import com.meltarix.portal.mobilemessenger.library.events.InvitationSendingFailedEvent;
import com.meltarix.portal.mobilemessenger.library.events.OpenRoomSettingsEvent;
import com.meltarix.portal.mobilemessenger.library.events.ReadOnlyModeStateChangedEvent;
import com.meltarix.portal.mobilemessenger.library.events.SendFileMessageFailed;
import com.meltarix.portal.mobilemessenger.library.events.VideoDownloadEvent;
import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;
import com.meltarix.portal.mobilemessenger.library.manager.InvitationProcessManager;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.service.UploadService;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibProfileActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.VideoActivity;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.view.MessageBox;
import com.meltarix.portal.mobilemessenger.library.utils.ChatOpenUtils;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.FileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.NotificationHelper;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;
import com.meltarix.portal.mobilemessenger.library.utils.UpdateChatActionBarTitleEvent;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;
import com.meltarix.portal.mobilemessenger.library.utils.VideoTranscoder;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.InvitationError;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Hosts one conversation named by chatName and chatType. It serves as the loader callbacks for the
 * message cursor, as the adapter callbacks for retry, delete, avatar and time-refresh actions, and
 * as the MessageBox callbacks for sending text and picked or captured media.
 */
public class ChatFragment extends CursorLoaderBoundFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ChatMessageAdapter.ChatMessageAdapterCallbacks,
            MessageBox.Callbacks {

    public static final String TAG = "ChatFragment";

    /**
     * Argument keys written by newInstance. onCreate requires CHAT_NAME and CHAT_TYPE, while the
     * message and file URI entries are one-shot and are removed from the arguments once they are
     * consumed after the service binds.
     */
    public static final String CHAT_NAME = "ROW_CHAT_NAME";
    public static final String CHAT_TYPE = "CHAT_TYPE";
    public static final String CHAT_MESSAGE = "CHAT_MESSAGE";
    public static final String CHAT_FILE_URI = "CHAT_FILE_URI";
    public static final String CHAT_FILE_MEDIA_TYPE = "CHAT_FILE_MEDIA_TYPE";

    /**
     * Returned by getLoaderId and passed to restartLoader whenever a ChatChangeEvent arrives, so
     * the message cursor is reloaded.
     */
    public static final int LOADER_ID_MESSAGES = 1000300;
    /**
     * Only a successful result with this code is handled here as an image to upload; every other
     * request code, and a failed result with this one, goes to the message box.
     */
    private static final int REQUEST_CODE_OWN_PICK_IMAGE = 13374;
    /**
     * Holds the list view state, which saveListPosition writes only while the list is not scrolled
     * to the bottom.
     */
    public static final String STATE_LIST = "STATE_LIST";
    private static final String STATE_LOGGED_IN = "STATE_LOGGED_IN";

    /**
     * Keys for the values onSaveInstanceState writes and onCreate reads back after recreation.
     */
    private static final String STATE_OPEN_VIDEO_FOR_MESSAGE_ID = "OPEN_VIDEO_FOR_MESSAGE_ID";
    private static final String STATE_UNKNOWN_USER_ACTIONS_DISMISSED = "UNKNOWN_USER_ACTIONS_DISMISSED";
    private static final String STATE_INVITATION_ERROR_DIALOG_TOKEN = "invitation_error_dialog_token";
    private static final String STATE_IS_IN_CONTACT_EDITING_MODE = "is_in_contact_editing_mode";
    private static final String STATE_EDITED_CONTACT_ID = "edited_contact_id";

    /**
     * EXTRA_MESSAGE_ID is the key inside the dialog token bundle; the close event handler compares
     * this value to tell this fragment's dialog apart from others.
     */
    private static final String INVITATION_ERROR_DIALOG_TAG = "invitation_chat_error_dialog";
    private static final String EXTRA_MESSAGE_ID = "message_id";

    /**
     * Number of older messages asked for in each history request when the user scrolls to the top.
     */
    private static final int MESSAGE_BATCH_SIZE = 20;

    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    @Inject
    PicassoEncrypted picassoEncrypted;
    @Inject
    ProfilePictureLoader profilePictureLoader;
    @Inject
    EventBus eventBus;
    @Inject
    MessengerSettings messengerSettings;
    @Inject
    DynamicDataProvider dynamicDataProvider;
    @Inject
    NotificationHelper notificationHelper;
    @Inject
    FileTransferManager fileTransferManager;
    @Inject
    LocalFileHelper localFileHelper;
    @ProfileActivity
    @Inject
    Class<? extends AppCompatActivity> profileActivityClass;
    @Inject
    InvitationProcessManager invitationProcessManager;

    /**
     * Set by the loggedIn and loggedOut callbacks and kept across recreation; retrying a failed
     * message is refused while it is false.
     */
    protected boolean loggedIn;
    protected String chatName;
    protected String chatType;
    protected String chatTitle;
    protected View unknownUserActionsView;
    protected View inactiveUserActionsView;
    protected MessageBox messageBox;
    protected ListView chatListView;
    protected ChatMessageAdapter chatMessagesAdapter;
    private MenuItem groupSettingsMenuItem;
    private ProgressBar progressBar;
    private TextView chatHeaderFirstTextView;
    private View chatHeaderSecondTextView;

    protected Chat chat;

    /**
     * Format string filled with the chat title for the header of chats whose name has no '@'.
     */
    private String headerTextTemplate;
    private String myId;
    private View chatHeaderView;
    /**
     * Message id of the video the user last tapped; when a download finishes for this id the video
     * is opened and the value is reset to 0.
     */
    private long lastVideoToOpenMessageId;
    /**
     * Set while a history request is outstanding and cleared by the HistoryMoreMessagesBeforeEvent
     * handler, so repeated scroll callbacks at the top don't send duplicate requests.
     */
    private boolean checkingForMoreMessages;
    /**
     * Set once the chat cannot be loaded or all history is synced; nothing in this class resets
     * it, so paging stops for the fragment's lifetime.
     */
    private boolean skipCheckForMoreMessages;
    /**
     * Ensures a full history sync is triggered at most once when the chat has no oldest archive id
     * yet.
     */
    private boolean historySyncTriggered;
    private boolean unknownUserActionsViewDismissed = false;
    /**
     * Subscription for the public key fetch started in serviceBound; onDestroy unsubscribes it.
     */
    private Subscription subscriptionFetchPublicKey;
    private boolean isUserKnown;
    private boolean isGroupChat;
    private boolean isUserRoomMember;
    /**
     * List state restored from the saved bundle, held until the first loadFinished applies it and
     * sets it back to null.
     */
    private Parcelable listViewSavedInstanceState;
    /**
     * Bundle carrying the message id of the invitation that failed; it is handed to the error
     * dialog and kept, and saved across recreation, so the close event can be matched.
     */
    private Bundle invitationErrorDialogToken;
    /**
     * Contact editing flow: the dialog's positive button opens the contact editor and sets this
     * mode, onResume then sets contactDataUpdateStarted, and the next loadFinished processes the
     * edited number and clears both flags.
     */
    private boolean isInContactEditingMode;
    private long editedContactId;
    private boolean contactDataUpdateStarted;

    /**
     * Packs the arguments; the prefilled message, file URI and MIME type may be null, and then
     * nothing is sent after binding.
     */
    public static ChatFragment newInstance(
            String chatName,
            String chatType,
            String urlPrefilledMessage,
            Uri fileMessage,
            String fileMimeType) {
        Bundle data = new Bundle();
        data.putString(ChatFragment.CHAT_NAME, chatName);
        data.putString(ChatFragment.CHAT_TYPE, chatType);
        data.putString(ChatFragment.CHAT_MESSAGE, urlPrefilledMessage);
        data.putParcelable(ChatFragment.CHAT_FILE_URI, fileMessage);
        data.putString(ChatFragment.CHAT_FILE_MEDIA_TYPE, fileMimeType);

        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before any injected field is used in the lines below.
        MessengerModule.INSTANCE.getLibComponent().inject(this);

        Bundle args = getArguments();

        // Both the chat name and type keys must be present; otherwise creation fails at once.
        if (args == null || !args.containsKey(CHAT_NAME) || !args.containsKey(CHAT_TYPE)) {
            throw new IllegalArgumentException("cannot be created without corresponding conversation!");
        }

        chatName = args.getString(CHAT_NAME);
        chatType = args.getString(CHAT_TYPE);
        // Initial title; loadAndUpdateChatDetails refreshes it whenever the chat row exists.
        chatTitle = dynamicDataProvider.getChatTitle(chatName);

        // Restores only the fields that onSaveInstanceState writes; the list state and login flag
        // are restored in onCreateView instead.
        if (savedInstanceState != null) {
            lastVideoToOpenMessageId = savedInstanceState.getLong(STATE_OPEN_VIDEO_FOR_MESSAGE_ID);
            unknownUserActionsViewDismissed = savedInstanceState.getBoolean(STATE_UNKNOWN_USER_ACTIONS_DISMISSED);
            invitationErrorDialogToken = savedInstanceState.getBundle(STATE_INVITATION_ERROR_DIALOG_TOKEN);
            isInContactEditingMode = savedInstanceState.getBoolean(STATE_IS_IN_CONTACT_EDITING_MODE);
            editedContactId = savedInstanceState.getLong(STATE_EDITED_CONTACT_ID);
        }

        headerTextTemplate = getString(R.string.invitation_chat_header);
        myId = messengerSettings.getUserId();
        // Known state is also recomputed in loadAndUpdateChatDetails, so a contact added while
        // away is picked up on resume.
        isUserKnown = databaseConnection.isUserKnown(chatName);
        // A chat counts as a group only when its type string equals the GROUP type's string.
        isGroupChat = ChatMessage.ChatType.GROUP.getString().equals(chatType);

        // track chat properties for analytics
        if (isGroupChat) {
            // This local variable, not the chat field, is used only to report the participant
            // count; the field is filled later by loadAndUpdateChatDetails.
            Chat chat = databaseConnection.loadChat(chatName);
            if (chat != null) {
                String nMembers = Integer.toString(chat.getNumOfParticipants());
                AnalyticsTrackerInstance.trackEvent("event", "groupchat", "nmembers", nMembers);
            }
        }

        setHasOptionsMenu();
    }

    /**
     * Shows the options menu only outside read-only mode and only for a chat name containing '@';
     * for example, a name without '@' gets no menu at all.
     */
    protected void setHasOptionsMenu() {
        setHasOptionsMenu(!messengerSettings.isReadOnlyMode() && isChatWithRegisteredUser());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final Activity activity = getActivity();
        if (activity != null) {
            // Group chats get the settings item, shown only once membership is known to be true;
            // checkUserIsGroupMember updates it later. User chats get the profile item, and any
            // other type gets no menu.
            if (isGroupChat) {
                inflater.inflate(R.menu.menu_group_chat, menu);
                groupSettingsMenuItem = menu.findItem(R.id.action_group_settings);
                DrawableTintUtils.tintIcon(activity, groupSettingsMenuItem,
                        Utils.getThemeResId(activity, R.attr.navigationBarTintColor));
                groupSettingsMenuItem.setVisible(isUserRoomMember);
            } else if (ChatMessage.ChatType.USER.getString().equals(chatType)) {
                inflater.inflate(R.menu.chat_menu, menu);
                DrawableTintUtils.tintIcon(
                        activity,
                        menu.findItem(R.id.user_profile),
                        Utils.getThemeResId(activity, R.attr.navigationBarTintColor));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();
        if (id == R.id.action_group_settings) {
            // Posts the current chat field, which is null until loadAndUpdateChatDetails has found
            // the chat row.
            eventBus.post(new OpenRoomSettingsEvent(chat));
        } else if (id == R.id.user_profile) {
            openOtherUserProfile(chatName);
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Any failure to send a file message is reported with the same generic sending error.
     */
    public void onEvent(SendFileMessageFailed event) {
        showUserInfo(R.string.msgErrorSendingMessage);
    }

    @SuppressWarnings("unused")
    public void onEvent(AlertDialogClosedEvent event) {
        // Compared by the message id the token carries, so only an event for this fragment's
        // dialog is handled. Dialogs of other fragments are ignored.
        if (event.getExtra() != null && invitationErrorDialogToken != null
                && invitationErrorDialogToken.getString(EXTRA_MESSAGE_ID) != null
                && invitationErrorDialogToken.getString(EXTRA_MESSAGE_ID)
                        .equals(event.getExtra().getString(EXTRA_MESSAGE_ID))) {
            // Positive opens the contact editor and remembers the contact id; the edited data is
            // processed only after the fragment resumes and a load finishes. Negative marks that
            // message as FAILED in the database.
            if (event.getClosingButton() == DialogInterface.BUTTON_POSITIVE) {
                editedContactId = invitationProcessManager.openContactDetailsForEditing(getActivity(), chatName);
                isInContactEditingMode = true;
            } else if (event.getClosingButton() == DialogInterface.BUTTON_NEGATIVE) {
                String messageId = event.getExtra().getString(EXTRA_MESSAGE_ID);
                databaseConnection.setMessageToState(messengerSettings.getUserId(), messageId, ChatMessage.State.FAILED);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(FilePrepForUploadFailureEvent event) {
        // The message is chosen in priority order: an explicit resource id from the event, then
        // silence if the user cancelled, then a mapping by exception type. A
        // GeneralSecurityException is only reported to analytics and still shows the default
        // upload error.
        int msg = R.string.msgErrorVideoUploadFailed;
        if (event.errorMsgResId != 0) {
            msg = event.errorMsgResId;
        } else if (event.canceledByUser) {
            return;
        } else if (event.exception != null) {
            if (event.exception instanceof VideoTranscoder.NotEnoughSpaceException) {
                msg = R.string.videoPrep_errorNotEnoughSpace;
            } else if (event.exception instanceof VideoTranscoder.TranscodingException) {
                msg = R.string.msgErrorVideoUploadTranscodingFailed;
            } else if (event.exception instanceof GeneralSecurityException) {
                AnalyticsTrackerInstance.trackException(event.exception);
            }
        }
        showUserInfo(msg);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(FilePrepForUploadProgressEvent event) {
        // VideoPreparationDialog.checkShow is called again on each progress event.
        VideoPreparationDialog.checkShow(getFragmentManager());
    }

    void initActionBarTitle() {
        // The title is not set on the action bar here; it is posted with the chat name as an event
        // on the bus.
        eventBus.post(new UpdateChatActionBarTitleEvent(chatTitle, chatName));
    }

    /**
     * Transcript mode is disabled first so automatic scrolling to the newest message does not
     * override the restored position. The posted runnable turns it back on after the current
     * layout pass, and clearing the saved state makes the restore happen only once.
     */
    protected void restoreListPosition() {
        if (listViewSavedInstanceState != null) {
            chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            chatListView.onRestoreInstanceState(listViewSavedInstanceState);
            listViewSavedInstanceState = null;

            // after restoring the state from list, switch the listview
            // back to TRANSCRIPT_MODE_NORMAL

            chatListView.post(new Runnable() {
                @Override
                public void run() {
                    chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                }
            });
        }
    }

    /**
     * Only videos show the preparation dialog before the URI is queued; images go straight to the
     * upload service with this chat's name and type.
     */
    private void prepareFilesToSend(Uri uri, ChatMessage.FileMediaType fileType) {
        if (fileType == ChatMessage.FileMediaType.VIDEO) {
            VideoPreparationDialog.checkShow(getFragmentManager());
        }
        UploadService.enqueueForUpload(getContext(), uri, fileType, chatName, chatType);
    }

    @Override
    public void onResume() {
        // super.onResume is reached through callSuperOnResume, a package-visible method.
        callSuperOnResume();
        AnalyticsTrackerInstance.trackPI("chat");
        // Registration here is paired with unregistering in onPause, so bus events are handled
        // only while the fragment is resumed.
        eventBus.register(this);

        // Records this chat as the active one; onPause sets it back to null.
        notificationHelper.setActiveChatName(chatName);

        picassoEncrypted.bind();

        loadAndUpdateChatDetails();

        updateMessageBoxVisibility();

        // Returning from the contact editor resumes the fragment, and this flag lets the next
        // loadFinished process the edited contact.
        if (isInContactEditingMode) {
            contactDataUpdateStarted = true;
        }
    }

    private void updateMessageBoxVisibility() {
        LogUtils.d(TAG, "read only mode is " + (messengerSettings.isReadOnlyMode() ? "on" : "off"));
        LogUtils.d(TAG, "is user member of the group: " + isUserRoomMember);
        LogUtils.d(TAG, "is group chat? " + isGroupChat);
        LogUtils.d(TAG, "participants: " + (chat != null ? chat.getNumOfParticipants() : "null"));
        LogUtils.d(TAG, "is with inactive user? " + shouldDisplayInactiveUserActions());

        // Hidden in read-only mode, or for a group chat with no chat row, at most one participant
        // or no membership, or for a one-to-one chat with an inactive contact. For example, a
        // group chat with one participant hides the box even for a member.
        boolean hideMessageBox = messengerSettings.isReadOnlyMode() ||
                (isGroupChat && (chat == null || chat.getNumOfParticipants() <= 1 || !isUserRoomMember));
        hideMessageBox |= shouldDisplayInactiveUserActions();

        LogUtils.d(TAG, "modifying message box visibility to " + (hideMessageBox ? " gone" : " visible"));

        messageBox.setVisibility(hideMessageBox ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Stops the public key fetch so its completion action does not run after the fragment is
        // gone.
        if (subscriptionFetchPublicKey != null) {
            subscriptionFetchPublicKey.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * The add-contact actions appear only in one-to-one chats whose contact is unknown and not
     * inactive, and only until the user dismisses them.
     */
    private boolean shouldDisplayUnknownUserActions() {
        return !shouldDisplayInactiveUserActions() && !isGroupChat && !isUserKnown && !unknownUserActionsViewDismissed;
    }

    /**
     * Loads the contact's profile from the database on every call, and group chats always return
     * false.
     */
    private boolean shouldDisplayInactiveUserActions() {
        Profile contactProfile = databaseConnection.loadProfileByJid(chatName);
        return !isGroupChat && Profile.isInactive(contactProfile);
    }

    /**
     * Finds the contact's profile by the chat name, then the enabled profile registered for that
     * profile's phone number; the result may be null.
     */
    private Profile getActiveUserProfile() {
        Profile contactProfile = databaseConnection.loadProfileByJid(chatName);
        return databaseConnection.loadEnabledProfileForPhoneNumber(contactProfile.getPhone());
    }

    void callSuperOnResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the last-seen timestamp on leaving, so messages read during this visit don't
        // count as unread.
        databaseConnection.updateChatLastSeenMessageTimestamp(chatName);

        picassoEncrypted.unbind();
        eventBus.unregister(this);

        notificationHelper.setActiveChatName(null);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        saveListPosition(outState);
        // The list position goes into the bundle through saveListPosition, and the other flags are
        // written under the keys onCreate and onCreateView read back.
        outState.putBoolean(STATE_LOGGED_IN, loggedIn);
        outState.putLong(STATE_OPEN_VIDEO_FOR_MESSAGE_ID, lastVideoToOpenMessageId);
        outState.putBoolean(STATE_UNKNOWN_USER_ACTIONS_DISMISSED, unknownUserActionsViewDismissed);
        outState.putBundle(STATE_INVITATION_ERROR_DIALOG_TOKEN, invitationErrorDialogToken);
        outState.putBoolean(STATE_IS_IN_CONTACT_EDITING_MODE, isInContactEditingMode);
        outState.putLong(STATE_EDITED_CONTACT_ID, editedContactId);
    }

    private void saveListPosition(final Bundle outState) {
        // When the list is at the bottom no state is saved, so after recreation the list simply
        // follows new messages to the end.
        if (chatListView != null && !isListScrolledToBottom()) {
            Parcelable listState = chatListView.onSaveInstanceState();
            outState.putParcelable(STATE_LIST, listState);
        }
    }

    protected boolean isListScrolledToBottom() {
        // A null list counts as at the bottom. Example: first visible 10, 5 children and 15 items
        // gives 10 + 5 = 15 >= 15, so it is at the bottom.
        return chatListView == null ||
                chatListView.getFirstVisiblePosition() + chatListView.getChildCount() >= chatListView.getCount();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // findViews must run first because every init step uses the found views, and the header is
        // added here, before onActivityCreated sets the adapter.
        View view = initMainLayout(inflater, container);
        findViews(view);
        chatListView.setOnScrollListener(new ChatListOnScrollListener());
        initChatHeaderText(inflater);
        initMessageBox();
        initUnknownUserActionsView();
        initInactiveUserActionsView();

        // Held until loadFinished calls restoreListPosition, because the list has no rows to
        // restore into yet.
        if (savedInstanceState != null) {
            listViewSavedInstanceState = savedInstanceState.getParcelable(STATE_LIST);
            loggedIn = savedInstanceState.getBoolean(STATE_LOGGED_IN);
        }

        return view;
    }

    /**
     * Package-visible, so the layout can be replaced by overriding this method.
     */
    View initMainLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    private void findViews(final View view) {
        messageBox = (MessageBox) view.findViewById(R.id.messageBox);
        chatListView = (ListView) view.findViewById(R.id.message_list_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        unknownUserActionsView = view.findViewById(R.id.chat_unknown_user_actions_view);
        inactiveUserActionsView = view.findViewById(R.id.chat_inactive_user_actions_view);
    }

    private void initMessageBox() {
        messageBox.setFragment(this);
        messageBox.setCallbacks(this);
        // Image icons are enabled only for chat names containing '@'.
        messageBox.setImageIconsEnabled(isChatWithRegisteredUser());
    }

    private void initUnknownUserActionsView() {
        View dismissActionsView = unknownUserActionsView.findViewById(R.id.unknown_user_actions_dismiss);
        dismissActionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dismissal is saved across recreation, and INVISIBLE keeps the view's space
                // in the layout.
                unknownUserActionsViewDismissed = true;
                unknownUserActionsView.setVisibility(View.INVISIBLE);
            }
        });

        View addContactButton = unknownUserActionsView.findViewById(R.id.unknown_user_actions_button_add);
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The add-contact intent is built from the contact's stored profile.
                Profile contactProfile = databaseConnection.loadProfileByJid(chatName);

                Intent intent = ContactUtilities.createAddContactIntent(contactProfile);
                startActivity(intent);
            }
        });

        unknownUserActionsView.setVisibility(shouldDisplayUnknownUserActions() ? View.VISIBLE : View.INVISIBLE);
    }

    private void initInactiveUserActionsView() {
        View newConversationButton = inactiveUserActionsView.findViewById(R.id.inactive_user_actions_button_new);
        newConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens a new one-to-one chat with the contact's active profile after finishing
                // the current activity; nothing happens when no enabled profile exists.
                Profile anotherProfile = getActiveUserProfile();
                if (anotherProfile != null) {
                    getActivity().finish();
                    ChatOpenUtils.openChat(getActivity(), anotherProfile.getJid(), Chat.TYPE_USER, null, null, null);
                }
            }
        });

        // For an inactive contact the text and the new-conversation button depend on whether
        // another enabled profile exists for the same phone number.
        if (shouldDisplayInactiveUserActions()) {
            inactiveUserActionsView.setVisibility(View.VISIBLE);
            final View newConversationButtonLayout = inactiveUserActionsView
                    .findViewById(R.id.inactive_user_actions_buttons_layout);
            final TextView inactiveUserTextView = (TextView) inactiveUserActionsView
                    .findViewById(R.id.inactive_user_actions_text);
            if (getActiveUserProfile() != null) {
                newConversationButtonLayout.setVisibility(View.VISIBLE);
                inactiveUserTextView.setText(R.string.inactive_user_actions_text_long);
            } else {
                newConversationButtonLayout.setVisibility(View.GONE);
                inactiveUserTextView.setText(R.string.inactive_user_actions_text_short);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initChatHeaderText(final LayoutInflater layoutInflater) {
        // Inflated with the list as parent for its layout parameters but not attached, then added
        // as a header that cannot be selected.
        chatHeaderView = layoutInflater.inflate(R.layout.view_chat_header, chatListView, false);
        chatListView.addHeaderView(chatHeaderView, null, false);

        chatHeaderFirstTextView = (TextView) chatHeaderView.findViewById(R.id.chat_header);
        chatHeaderSecondTextView = chatHeaderView.findViewById(R.id.chat_second_header);
    }

    private void updateChatHeaderText() {
        if(chatHeaderView != null) {
            // Read-only mode hides the whole header. Otherwise a name with '@' gets the fixed text
            // and lock icon, and any other name gets the template filled with the chat title and
            // the SMS icon.
            if (messengerSettings.isReadOnlyMode()) {
                chatHeaderView.setVisibility(View.GONE);
            } else {
                chatHeaderView.setVisibility(View.VISIBLE);

                int imageResId;
                if (isChatWithRegisteredUser()) {
                    chatHeaderFirstTextView.setText(R.string.chat_header);
                    imageResId = R.drawable.ic_encrypted_lock;
                } else {
                    String myText = String.format(headerTextTemplate, chatTitle);
                    chatHeaderFirstTextView.setText(myText);
                    imageResId = R.drawable.ic_sms;
                }

                ((ImageView) chatHeaderView.findViewById(R.id.chat_header_icon)).setImageResource(imageResId);
                // The second header line shows only for a room member in a chat with at most one
                // participant.
                chatHeaderSecondTextView.setVisibility(isUserRoomMember && chat != null && chat.getNumOfParticipants() <= 1 ? View.VISIBLE : View.GONE);
            }
        }
    }

    private boolean isChatWithRegisteredUser() {
        // Whether the other side is a registered user is decided solely by an '@' in the chat
        // name.
        return chatName.contains("@");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        superOnActivityCreated(savedInstanceState);

        // The adapter is created here because it needs the activity; if the service is already
        // bound it gets the binder now, otherwise serviceBound supplies it later.
        chatMessagesAdapter = new ChatMessageAdapter(getActivity(), databaseConnection, dynamicDataProvider,
                picassoEncrypted, profilePictureLoader, eventBus, myId, chatType, this);
        chatListView.setAdapter(chatMessagesAdapter);
        if (serviceBinder != null) {
            chatMessagesAdapter.setServiceBinder(serviceBinder);
        }
        messageBox.requestFocusOnInput();
    }

    void superOnActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.d(TAG, "Permissions request result: request code " + requestCode + ", permissions: " + Arrays.toString(permissions) + ", results: " + Arrays.toString(grantResults));

        // Forwarded only while the fragment is attached, since the message box acts on the
        // fragment.
        if (isAdded()) {
            messageBox.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.v(TAG, "Activity result: request code " + requestCode + ", result code " + resultCode);

        if (isAdded()) {
            // Picks made with this fragment's own request code become image uploads; everything
            // else, including a cancelled own pick, is handled by the message box.
            if (requestCode == REQUEST_CODE_OWN_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
                prepareFilesToSend(data.getData(), ChatMessage.FileMediaType.IMAGE);
            } else {
                messageBox.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onSendMessage(final String text) {

        // Returns false only when sending throws IllegalStateException. If the service is not
        // bound, sendMessage does nothing and this still returns true.
        boolean result = true;
        try {
            sendMessage(text.trim());

            AnalyticsTrackerInstance.trackEvent("message");
        } catch (IllegalStateException e) {
            result = false;
            final Activity activity = getActivity();
            if (activity != null) {
                showUserInfo(R.string.error_sending_message);
            }
        }

        return result;
    }

    @Override
    public void onPictureTaken(Uri capturedImageUri) {
        prepareFilesToSend(capturedImageUri, ChatMessage.FileMediaType.IMAGE);
    }

    @Override
    public void onPictureSelected(Uri imageUri) {
        prepareFilesToSend(imageUri, ChatMessage.FileMediaType.IMAGE);
    }

    @Override
    public void onVideoCaptured(Uri capturedVideoUri) {
        prepareFilesToSend(capturedVideoUri, ChatMessage.FileMediaType.VIDEO);
    }

    @Override
    public void onVideoSelected(Uri videoUri) {
        prepareFilesToSend(videoUri, ChatMessage.FileMediaType.VIDEO);
    }

    /**
     * Shows a long snackbar on the fragment's view, and only logs when the view does not exist.
     */
    void showUserInfo(final int msgRes) {
        final View view = getView();
        if (view != null) {
            final Snackbar snack = Snackbar.make(view, getResources().getString(msgRes), Snackbar.LENGTH_LONG);
            Utils.showCustomSnackbar(snack, getActivity());
        } else {
            LogUtils.w(TAG, "Couldn't showUserInfo because view was unavailable");
        }
    }

    @Override
    public void loggedIn() {
        // Queues pending uploads, then handles the chat by type. User chats enable the action
        // buttons and, for a valid JID, sync the contact profile, refreshing the message box on
        // the UI thread only when the sync changed something. Group chats update the room and
        // recheck membership.
        super.loggedIn();
        UploadService.scheduleUploadOfPendingFiles(getContextFromActivity());
        loggedIn = true;

        if (Chat.TYPE_USER.equals(chatType)) {
            messageBox.setActionButtonsEnabledState(true);

            if (StringUtils.isValidJid(chatName)) {
                serviceBinder.syncUserProfile(chatName, new Callback<Boolean, Throwable>() {
                    @Override
                    public void onSuccess(Boolean changedSync) {
                        if (changedSync) {
                            LogUtils.d(TAG, "Synced profile for " + chatName);
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateMessageBoxVisibility();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LogUtils.e(TAG, throwable.getLocalizedMessage(), throwable);
                    }
                });
            }
        } else {
            serviceBinder.updateRoom(chatName);

            checkUserIsGroupMember();
        }

        // The adapter refresh runs only when the fragment is attached and the adapter has been
        // created in onActivityCreated.
        if (isAdded() && chatMessagesAdapter != null) {
            notifyAdapterInMainThread();
        }
    }

    /**
     * Posts the refresh to the UI thread, so the adapter is notified there regardless of the
     * calling thread; without an activity nothing happens.
     */
    private void notifyAdapterInMainThread() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatMessagesAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Asks the service whether the user is a room member. The answer is applied on the UI thread
     * only if the fragment is still attached, updating the message box, the header and the
     * settings menu item.
     */
    private void checkUserIsGroupMember() {
        serviceBinder.isCurrentUserRoomMember(chatName, new Callback<Boolean, Throwable>() {
            @Override
            public void onSuccess(final Boolean result) {
                if (ChatFragment.this.isAdded()) {
                    ChatFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isUserRoomMember = result;
                            updateMessageBoxVisibility();
                            updateChatHeaderText();
                            if (groupSettingsMenuItem != null) {
                                groupSettingsMenuItem.setVisible(result);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final Throwable throwable) {
                LogUtils.e(TAG, throwable.getLocalizedMessage(), throwable);
            }
        });
    }

    /**
     * Removing the entry from the arguments makes the prefilled text go out only once, even if the
     * service binds again later.
     */
    private void checkSendMessageFromArgs() {
        final Bundle arguments = getArguments();
        final String message = arguments.getString(CHAT_MESSAGE);
        arguments.remove(CHAT_MESSAGE);
        if (message != null) {
            sendMessage(message);
        }
    }

    private void checkSendFileMessageFromArgs() {
        final Bundle arguments = getArguments();
        // The URI entry is removed, so the file is queued only once per fragment; the media type
        // string is read first to map it to a FileMediaType.
        final Parcelable parcelable = arguments.getParcelable(CHAT_FILE_URI);
        final String mediaType = arguments.getString(CHAT_FILE_MEDIA_TYPE);
        arguments.remove(CHAT_FILE_URI);
        if (parcelable != null) {
            prepareFilesToSend((Uri) parcelable, ChatMessage.FileMediaType.fromString(mediaType));
        }
    }

    @Override
    public void loggedOut() {
        super.loggedOut();
        loggedIn = false;
    }

    /**
     * Lets a caller replace the list view used by the position save, restore and scroll code.
     */
    protected void setChatListView(final ListView chatListView) {
        this.chatListView = chatListView;
    }

    protected void setListViewSavedInstanceState(final Parcelable listViewSavedInstanceState) {
        this.listViewSavedInstanceState = listViewSavedInstanceState;
    }

    protected Parcelable getListViewSavedInstanceState() {
        return listViewSavedInstanceState;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DisplayFileEvent event) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            LogUtils.d(TAG, "Ignoring open media event");
        } else {
            // Images open the picture screen with a thumbnail scale-up animation from the tapped
            // view, whose drawable is cast to BitmapDrawable. Videos are remembered as the last
            // tapped item and then opened or downloaded, and any other type shows a general error.
            ChatMessage.FileMediaType mediaType = databaseConnection.loadMessageById(event.messageId).getFileMediaType();
            if (mediaType == ChatMessage.FileMediaType.IMAGE) {
                Intent intent = PictureActivity.withMessageId(activity, event.messageId);

                Bitmap bitmap = ((BitmapDrawable) event.imageView.getDrawable()).getBitmap();
                ActivityOptionsCompat options = ActivityOptionsCompat.makeThumbnailScaleUpAnimation(event.imageView,
                        bitmap, 0, 0);

                ActivityCompat.startActivity(activity, intent, options.toBundle());
            } else if (mediaType == ChatMessage.FileMediaType.VIDEO) {
                lastVideoToOpenMessageId = event.messageId;
                openOrDownloadVideo(event.messageId);
            } else {
                showUserInfo(R.string.error_general);
            }
        }
    }

    /**
     * Opens the video screen when the original file is already local. Otherwise it limits local
     * videos to 9 files, starts the original download and refreshes the list so the row can show
     * download state. A missing message or an IOException shows the display error.
     */
    private void openOrDownloadVideo(long messageId) {
        ChatMessage message = databaseConnection.loadMessageById(messageId);

        if (message == null) {
            showUserInfo(R.string.msgErrorVideoCannotDisplay);
        } else {
            try {
                File localFile = FileHelper.getLocalFile(serviceBinder, message, XFile.FileType.ORIGINAL);
                if (localFile != null) {
                    Intent intent = new Intent(getActivity(), VideoActivity.class);
                    intent.putExtra(VideoActivity.EXTRA_MESSAGE_ID, messageId);
                    startActivity(intent);
                } else {
                    databaseConnection.enforceLocalFileCountLimit(ChatMessage.FileMediaType.VIDEO, 9);

                    fileTransferManager.downloadOriginal(serviceBinder, message, null);
                    chatMessagesAdapter.notifyDataSetChanged();
                }
            } catch (IOException e) {
                showUserInfo(R.string.msgErrorVideoCannotDisplay);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(VideoDownloadEvent event) {
        // A finished download opens the video only if it is the last one the user tapped, for
        // example tapping A then B opens only B when both finish. A failed download shows an
        // error, and the list is refreshed in every case.
        if (event.file != null && event.file.getLocalFileIfExists() != null) {
            Long messageId = event.message.getId();
            if (messageId == lastVideoToOpenMessageId) {
                lastVideoToOpenMessageId = 0;
                openOrDownloadVideo(messageId);
            } else {
                LogUtils.d(TAG, "Won't open downloaded video " + messageId + " because current is " + lastVideoToOpenMessageId);
            }
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                chatMessagesAdapter.notifyDataSetChanged();
                showUserInfo(R.string.msgErrorVideoCannotDownload);
            }
        }
        chatMessagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFailedMessageRetry(final int position) {
        // The adapter position excludes the header row but the list position includes it; with one
        // header, adapter position 3 maps to list item 4.
        int itemPosition = position + chatListView.getHeaderViewsCount();
        Cursor cursor = (Cursor) chatListView.getItemAtPosition(itemPosition);
        long msgId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        ChatMessage chatMessage = databaseConnection.loadMessageById(msgId);
        // Retrying needs a login; messages with attached files go through the binder's file retry,
        // and all others go through retrySendMessage.
        if (loggedIn) {
            List<XFile> files = databaseConnection.loadFiles(msgId);
            if (files != null && files.size() > 0) {
                serviceBinder.retrySendFileMessage(chatMessage);
            } else {
                retrySendMessage(chatMessage);
            }
        } else {
            showUserInfo(R.string.msgErrorSendingMessage);
        }
    }

    @Override
    public void onFailedMessageDelete(final int position) {
        int realPosition = position + chatListView.getHeaderViewsCount();
        Cursor cur = (Cursor) chatListView.getItemAtPosition(realPosition);
        long msgId = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
        // A missing message is only logged, and the delete is reported to analytics either way.
        if (!databaseConnection.deleteMessage(msgId)) {
            LogUtils.e(TAG, "Message with id:" + msgId + " not found. Deleting failed");
        }
        AnalyticsTrackerInstance.trackEvent("event", "message", "type", "deleted");
    }

    @Override
    public void onUpdateMessageTimeInListView(final int position) {
        // Rebinds every visible row except the one at the given position by passing its existing
        // child view to getView; i - first turns a list position into a child index, for example
        // list position 12 with first visible 10 is child 2.
        int realPosition = position + chatListView.getHeaderViewsCount();

        int first = chatListView.getFirstVisiblePosition();
        int last = chatListView.getLastVisiblePosition();
        ListAdapter adapter = chatListView.getAdapter();
        for (int i = first; i <= last; i++) {
            if (realPosition != i) {
                View v = chatListView.getChildAt(i - first);
                adapter.getView(i, v, chatListView);
            }
        }
    }

    /**
     * Routing matches sendMessage: groups go to the group send, names with '@' to the direct send,
     * and other names are sent as an invitation. Nothing happens while the service is not bound.
     */
    private void retrySendMessage(ChatMessage message) {
        ServiceBinder serviceBinderTemp = getServiceBinder();
        if (serviceBinderTemp != null) {
            if (chatType.equals(Chat.TYPE_GROUP)) {
                serviceBinderTemp.retrySendMessageToGroup(chatName, message);
            } else {
                if (isChatWithRegisteredUser()) {
                    serviceBinderTemp.retrySendMessage(chatName, message);
                } else {
                    invitationProcessManager.sendInvite(getServiceBinder(), chatName, message);
                }
            }
            AnalyticsTrackerInstance.trackEvent("event", "message", "type", "retried");
        }
    }

    private void sendMessage(String message) {
        ServiceBinder serviceBinderTemp = getServiceBinder();
        if (serviceBinderTemp != null) {
            if (chatType.equals(Chat.TYPE_GROUP)) {
                serviceBinderTemp.sendMessageToGroup(chatName, message);
            } else {
                if (isChatWithRegisteredUser()) {
                    serviceBinderTemp.sendMessage(chatName, message);
                } else {
                    invitationProcessManager.sendInvite(getServiceBinder(), chatName, message);
                }
            }
            AnalyticsTrackerInstance.trackEvent("event", "new", "type", "sendmessage");
        }
    }

    /**
     * Any chat change reloads the message cursor under the same loader id.
     */
    public void onEventMainThread(EntityChangeEvent.ChatChangeEvent event) {
        LogUtils.d(TAG, "Got ChatChangeEvent");
        getLoaderManager().restartLoader(LOADER_ID_MESSAGES, null, this);
    }

    /**
     * Reloads the chat row, updates the title only when the row exists, and recomputes the known
     * state before refreshing the title event, add-contact actions, header, image icons and menu.
     * It runs on every resume and every finished load.
     */
    private void loadAndUpdateChatDetails() {
        chat = databaseConnection.loadChat(chatName);

        if (chat != null) {
            chatTitle = dynamicDataProvider.getChatTitle(chatName);
        }

        isUserKnown = databaseConnection.isUserKnown(chatName);

        initActionBarTitle();
        unknownUserActionsView.setVisibility(shouldDisplayUnknownUserActions() ? View.VISIBLE : View.INVISIBLE);
        updateChatHeaderText();
        messageBox.setImageIconsEnabled(isChatWithRegisteredUser());
        setHasOptionsMenu();
        notificationHelper.setActiveChatName(chatName);
    }

    @Override
    public CursorAdapter getAdapter() {
        return this.chatMessagesAdapter;
    }

    @Override
    public void loadFinished() {
        setAllIncomingMessagesToRead();

        restoreListPosition();

        loadAndUpdateChatDetails();

        if (isGroupChat) {
            if(serviceBinder != null && serviceBinder.hasServerCommunication()) {
                checkUserIsGroupMember();
            } else {
                LogUtils.w(TAG, "Cannot check member state, not bound");
            }
            updateMessageBoxVisibility();
            updateChatHeaderText();
        }

        // Both flags are required, so a load that finishes before the user returns from the
        // contact editor does not process the contact too early.
        if (isInContactEditingMode && contactDataUpdateStarted) {
            isInContactEditingMode = false;
            contactDataUpdateStarted = false;

            processPhoneNumberUpdate();
        }
    }

    private void setAllIncomingMessagesToRead() {
        // Notifications are dismissed and the timestamp updated only when there is at least one
        // unread incoming message.
        int unreadMessageCount = databaseConnection.getUnreadMessagesCount(chatName, messengerSettings.getUserId());
        if (unreadMessageCount > 0) {
            /* If there are unseen messages - dismiss shown notifications and set lastSeen timestamp*/
            notificationHelper.dismissShownNotification(chatName);
            databaseConnection.updateChatLastSeenMessageTimestamp(chatName);
        }
    }

    /**
     * If the edited contact yields a new phone number, the chat switches to it and the message in
     * the last list row is retried as the failed invitation. If it yields null, the chat is
     * deleted and the activity finishes.
     */
    private void processPhoneNumberUpdate() {
        String editedPhoneNumber = invitationProcessManager.updateDataFromEditedContact(getActivity(), editedContactId,
                chatName);
        if (editedPhoneNumber != null) {
            chatName = editedPhoneNumber;
            Cursor cursor = (Cursor) chatListView.getItemAtPosition(chatListView.getCount() - 1);
            long msgId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            ChatMessage failedMessage = databaseConnection.loadMessageById(msgId);
            invitationProcessManager.retryLastFailedInvitation(getServiceBinder(), chatName, failedMessage);
        } else {
            databaseConnection.deleteChat(chatName);
            getActivity().finish();
        }
    }

    @Override
    public int getLoaderId() {
        return LOADER_ID_MESSAGES;
    }

    @Override
    public Loader<Cursor> loadData(ServiceBinder serviceBinder) {

        // Returns null while the service is not bound, and throws for a chat type that is neither
        // group nor user. The bound state is checked through getServiceBinder, not through the
        // parameter.
        Loader<Cursor> loader = null;
        if (getServiceBinder() != null) {
            if (Chat.TYPE_GROUP.equals(chatType)) {
                loader = databaseConnection.loadGroupMessages(chatName, false);
            } else if (Chat.TYPE_USER.equals(chatType)) {
                loader = databaseConnection.loadMessages(chatName, false);
            } else {
                throw new IllegalArgumentException("chatType has to be set and must beUSER or GROUP!");
            }
        }
        return loader;
    }

    /**
     * Runs only when no request is pending and paging was not stopped. A chat that cannot be
     * loaded or is fully synced stops paging for good. With a bound service, it pages back from
     * the oldest archive id in MESSAGE_BATCH_SIZE steps, or triggers one full history sync when no
     * archive id exists yet.
     */
    private void checkRequestMoreMessagesFromHistory() {
        if (!checkingForMoreMessages && !skipCheckForMoreMessages) {

            if (chat == null) {
                chat = databaseConnection.loadChat(chatName);
            }

            if (chat == null) {
                skipCheckForMoreMessages = true;
                LogUtils.w(TAG, "Could not load chat, skipping check for more messages");
            } else if (chat.getSyncOldestComplete()) {
                LogUtils.d(TAG, "Already loaded all messages, won't request any more");
                skipCheckForMoreMessages = true;
            } else {
                ServiceBinder localBinder = getServiceBinder();
                if (localBinder != null && serviceBound) {
                    String oldestArchiveId = chat.getSyncOldestArchiveId();
                    if (oldestArchiveId != null) {
                        checkingForMoreMessages = true;
                        progressBar.setVisibility(View.VISIBLE);
                        localBinder.requestHistoryMessagesBefore(chatName, chatType, oldestArchiveId,
                                MESSAGE_BATCH_SIZE);
                    } else if (!historySyncTriggered) {
                        // chat not synced yet / at all
                        LogUtils.d(TAG, "Chat was not synced before, triggering history");
                        historySyncTriggered = true;
                        localBinder.triggerHistorySync();
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(HistoryMoreMessagesBeforeEvent changeEvent) {
        // Keeps the same rows on screen after older messages are prepended. Example: first visible
        // index 2 with top -12 and 20 new messages gives setSelectionFromTop(22, -12).
        if (changeEvent.error == null) {
            LogUtils.d(TAG, "Update UI for more messages received");

            // updating the dataset of the ListView keeps listview at the current selected position,
            // so the listview will jump.
            // To go back to the place you were before the data change + scroll to new position,
            // use this code:

            int index = chatListView.getFirstVisiblePosition();
            View v = chatListView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();

            chatMessagesAdapter.notifyDataSetChanged();

            chatListView.setSelectionFromTop(index + changeEvent.newMessageCount, top);
        } else {
            showUserInfo(R.string.chat_errorLoadingMoreMessages);
        }

        // Cleared on success and on error alike, so the next scroll to the top can send a new
        // request.
        progressBar.setVisibility(View.GONE);
        checkingForMoreMessages = false;
    }
    @SuppressWarnings("unused")
    public void onEventMainThread(ReadOnlyModeStateChangedEvent changeEvent) {
        updateMessageBoxVisibility();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(InvitationSendingFailedEvent event) {
        // An invalid number stores the message id in a token and shows the error dialog, whose
        // close event is matched later. An already registered user gets its JID completed with the
        // configured domain when it lacks '@', becomes the chat name, and receives the failed
        // message again.
        if (event.error.type == InvitationError.Type.INVALID_PHONE_NUMBER) {
            invitationErrorDialogToken = new Bundle();
            invitationErrorDialogToken.putString(EXTRA_MESSAGE_ID, event.messageId);
            AlertDialogFragment errorDialog = AlertDialogFragment.newInstance(
                    R.string.invitation_chat_invalid_phone_number_dialog_title,
                    R.string.invitation_chat_invalid_phone_number_dialog_message,
                    R.string.invitation_chat_invalid_phone_number_dialog_positive_button_text,
                    android.R.string.cancel, invitationErrorDialogToken, chatTitle);
            errorDialog.show(getFragmentManager(), INVITATION_ERROR_DIALOG_TAG);
        } else if (event.error.type == InvitationError.Type.USER_ALREADY_REGISTERED) {
            String userJid = event.error.registeredUserJid;

            // short type definition, if no domain is given:
            if (!userJid.contains("@")) {
                // add current domain
                MessengerConfig msgConfig = new MessengerConfig(getActivity());
                userJid = userJid + "@" + msgConfig.getDomain();
            }

            String oldChatName = chatName;
            chatName = userJid;

            invitationProcessManager.updateDataForRegisteredUser(oldChatName, userJid);

            ChatMessage failedMessage = databaseConnection.loadMessageByMessageId(myId, event.messageId);
            // resend the failed message to the registered user
            retrySendMessage(failedMessage);
        }
    }

    /**
     * Gives the adapter the binder. For a one-to-one chat with a valid JID, the prefilled text and
     * file are sent only after the public key fetch completes; RxJava's doOnCompleted does not run
     * on error, so after a failed fetch they are not sent. Other chats send them at once.
     */
    @Override
    public void serviceBound() {
        super.serviceBound();

        if (chatMessagesAdapter != null) {
            chatMessagesAdapter.setServiceBinder(serviceBinder);
        }

        Action0 checkFromOnCompleted = new Action0() {
            @Override
            public void call() {
                checkSendMessageFromArgs();
                checkSendFileMessageFromArgs();
            }
        };
        if (!isGroupChat && StringUtils.isValidJid(chatName)) {
            subscriptionFetchPublicKey = serviceBinder.fetchCurrentPublicKey(chatName)
                    .doOnCompleted(checkFromOnCompleted).subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object ignored) {
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            LogUtils.e(TAG, throwable.getLocalizedMessage(), throwable);
                        }
                    });
        } else {
            checkFromOnCompleted.call();
        }
    }

    @Override
    public void serviceUnBound() {
        // The adapter loses the binder as soon as the service unbinds.
        super.serviceUnBound();
        if (chatMessagesAdapter != null) {
            chatMessagesAdapter.setServiceBinder(null);
        }
    }

    @Override
    public void clickedOnAvatar(String userJid) {
        openOtherUserProfile(userJid);
    }

    @Override
    public boolean isVideoDownloadInProgress(long messageId) {
        return fileTransferManager.isVideoDownloadInProgress(messageId);
    }

    /**
     * Opens the injected profile activity class and asks it, through the extras, to show the
     * other-profile fragment for the given JID.
     */
    private void openOtherUserProfile(String userJid) {
        final Bundle extras = OtherUserProfileFragment.newFragmentBundle(userJid);
        final Intent intent = new Intent(getActivity(), profileActivityClass);
        intent.putExtra(LibProfileActivity.B_FRAGMENT_TYPE, LibProfileActivity.FRAGMENT_OTHER_PROFILE);
        intent.putExtra(LibProfileActivity.B_FRAGMENT_EXTRAS, extras);
        startActivity(intent);
    }

    /**
     * Requests older history whenever the first row is visible. It compares the first visible
     * position with the previous callback's to tell scroll direction, and the result is null when
     * the position is unchanged.
     */
    class ChatListOnScrollListener implements AbsListView.OnScrollListener {

        int lastFirstVisibleItem;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem == 0) {
                checkRequestMoreMessagesFromHistory();
            }

            Boolean isScrollingUp = isScrollingUp();
            updateUnknownUserActionsViewVisibility(isScrollingUp);
        }

        private Boolean isScrollingUp() {
            Boolean isScrollingUp = null;
            int currentFirstVisibleItem = chatListView.getFirstVisiblePosition();

            if (currentFirstVisibleItem > lastFirstVisibleItem) {
                isScrollingUp = false;
            } else if (currentFirstVisibleItem < lastFirstVisibleItem) {
                isScrollingUp = true;
            }

            lastFirstVisibleItem = currentFirstVisibleItem;
            return isScrollingUp;
        }

        private void updateUnknownUserActionsViewVisibility(Boolean isScrollingUp) {
            // Shown when scrolling down and hidden when scrolling up; nothing changes when the
            // direction is unknown or the actions should not be shown at all.
            if (shouldDisplayUnknownUserActions() && isScrollingUp != null) {
                if (isScrollingUp && unknownUserActionsView.getVisibility() == View.VISIBLE) {
                    unknownUserActionsView.setVisibility(View.INVISIBLE);
                } else if (!isScrollingUp && unknownUserActionsView.getVisibility() != View.VISIBLE) {
                    unknownUserActionsView.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
