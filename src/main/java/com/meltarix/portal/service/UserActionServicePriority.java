/*
 * Runs mail commands in the background, one intent at a time, each intent naming a command with
 * the int extra COMMAND and carrying its arguments as extras. onHandleIntent takes a partial wake
 * lock and hands the intent to parseCommand. parseCommand checks the extras each command needs and
 * passes the values to a single UserActionServiceHelper or to provider and helper classes. If any
 * step throws, restorePreCommandState undoes the visible state that command may have left, such as
 * a folder marked refreshing or messages marked hidden. A caller that sets REQUEST_FEEDBACK gets a
 * CommandPerformedEvent on the default EventBus, with 1 on success and 0 on failure. The wake lock
 * field is set at the start of every intent and cleared in a finally block.
 */
package com.meltarix.portal.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.helper.power.TracingPowerManager;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.service.MailService;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.helper.MessageHelper;
import com.meltarix.portal.ui.appwidget.AppWidgetProvider;
import com.meltarix.portal.ui.appwidget.CompactAppWidgetProvider;
import com.meltarix.portal.ui.attachment.AttachmentToView;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Subclass of PriorityIntentService that dispatches on the COMMAND extra; parseCommand,
 * restorePreCommandState and handleServiceException are protected so a subclass can change
 * dispatch, rollback or failure handling.
 */
public class UserActionServicePriority extends PriorityIntentService {

    /**
     * Intent Extra that contains the command to be executed
     */
    public static final String COMMAND = "COMMAND";

    /**
     * Used both as a log label and as the worker name that the no-argument constructor passes to
     * the superclass.
     */
    public static final String LOG_TAG = "Mail/UserActionService";
    /**
     * Intent extra keys. Each parseCommand case checks only the keys it needs, and a missing
     * required key makes that case log a warning and do nothing.
     */
    static final String MESSAGES_IDS = "MESSAGES_IDs";
    static final String FOLDER_NAME = "FOLDER_NAME";
    static final String FOLDER_ID = "FOLDER_ID";
    static final String MESSAGE_ID = "MESSAGE_ID";
    static final String NEW_UNREAD_STATE = "NEW_UNREAD_STATE";
    static final String ACCOUNT_UID = "ACCOUNT_UID";
    static final String NMA_UID = "NMA_UID";
    static final String IS_TIMING_LOGGER = "IS_TIMING_LOGGER";
    static final String ATTACHMENT_OBJECT = "ATTACHMENT_OBJECT";
    static final String SYNC_STATE = "SYNC_STATE";
    static final String ACCOUNT_ID = "ACCOUNT_ID";
    static final String TARGET_FOLDER_ID = "TARGET_FOLDER_ID";
    static final String REQUEST_FEEDBACK = "REQUEST_FEEDBACK";
    static final String IS_SPAM = "IS_SPAM";
    static final String IS_REFRESH_REMOTE = "IS_REFRESH_REMOTE";

    /**
     * Command constant for commands#MARK_NMA_AS_READ
     */
    static final int MARK_NMA_AS_READ = 14;
    /**
     * Command constant for commands#LOAD_MORE_MESSAGES
     */
    static final int LOAD_MORE_MESSAGES = 15;
    /**
     * Command constant for commands#TRACK_NMA_DISPLAY
     */
    static final int TRACK_NMA_DISPLAY = 19;
    /**
     * Command constant for commands#LIST_FOLDERS
     */
    static final int LIST_FOLDERS = 21;
    /**
     * Command constant for commands#LOAD_ATTACHMENT
     */
    static final int LOAD_ATTACHMENT = 23;
    /**
     * Command constant for commands#PROCESS_PENDING_COMMANDS
     */
    static final int PROCESS_PENDING_COMMANDS = 25;
    /**
     * Command constant for commands#LOAD_MISSING_ATTACHMENT
     */
    static final int LOAD_MISSING_ATTACHMENT = 26;
    /**
     * Command constant for commands#UPDATE_SYNC_STATE
     */
    static final int UPDATE_SYNC_STATE = 27;
    /**
     * Command constant for commands#SETUP_PUSHING
     */
    static final int SETUP_PUSHING = 28;
    /**
     * Command constant for commands#COMPRESS_DATABASE
     */
    static final int COMPRESS_DATABASE = 29;
    /**
     * Command constant for commands#POLL
     */
    public static final int POLL = 30;
    /**
     * Command constant for commands#SET_FORWARDED
     */
    static final int SET_FORWARDED = 31;
    /**
     * Command constant for commands#SET_ANSWERED
     */
    static final int SET_ANSWERED = 32;
    /**
     * Command constant for ServiceCommandFactory#updateWidgets
     */
    static final int UPDATE_WIDGETS = 37;

    /**
     * Command constant for commands#DELETE_PENDING_HIDDEN
     */
    static final int DELETE_PENDING_HIDDEN = 38;
    /**
     * Command constant for commands#EMPTY_FOLDER
     */
    static final int EMPTY_FOLDER = 39;

    /**
     * Command constant for commands#CREATE_ACCOUNT
     */
    public static final int CREATE_ACCOUNT = 36;


    /**
     * Command constant for refreshing a folder after a push
     */
    static final int PUSH_REFRESH = 42;
    /**
     * Fallback passed to getLongExtra. Most reads are guarded by hasExtra, so -123 only comes
     * through when a key is present but holds another type, or when restorePreCommandState reads
     * FOLDER_ID without checking for it.
     */
    public static final long DEFAULT_VALUE = -123L;
    /**
     * @see commands#DELETE_MESSAGE
     */
    static final int DELETE_MESSAGE = 3;
    /**
     * @see commands#SET_UNREAD
     */
    static final int SET_UNREAD = 4;
    /**
     * @see commands#TOGGLE_STAR
     */
    static final int TOGGLE_STAR = 6;
    /**
     * @see commands#SET_SPAM
     */
    static final int SET_SPAM = 7;
    /**
     * @see commands#MOVE_MESSAGES
     */
    static final int MOVE_MESSAGES = 8;
    /**
     * @see commands#REFRESH
     */
    static final int REFRESH = 9;
    /**
     * @see commands#SEND_PENDING_MESSAGES
     */
    static final int SEND_PENDING_MESSAGES = 13;

    /**
     * One helper per service instance, shared by every command this instance handles.
     */
    private final UserActionServiceHelper userActionServiceHelper;
    /**
     * 60 * 500 = 30000, passed to the wake lock's acquire as its timeout, so the lock lapses on
     * its own if a command runs longer than that.
     */
    static final int TIMEOUT = 60 * 500;
    /**
     * Set by setWakeLock at the start of each intent and set back to null by releaseWakeLock in
     * the finally block. It exists only while one intent is being handled.
     */
    private TracingPowerManager.TracingWakeLock wakeLock;

    /**
     * Default constructor, which names the worker after LOG_TAG.
     */
    public UserActionServicePriority() {
        super(LOG_TAG);
        // Turns on intent redelivery before any work runs. Both constructors do the same setup, so
        // subclasses using either one behave alike.
        setIntentRedelivery(true);
        userActionServiceHelper = new UserActionServiceHelper();
    }

    /**
     * Lets a subclass run under a different worker name with the same redelivery setting and its
     * own helper.
     */
    public UserActionServicePriority(final String name) {
        super(name);
        setIntentRedelivery(true);
        userActionServiceHelper = new UserActionServiceHelper();
    }

    /**
     * Handles one intent. It takes the wake lock, runs the command, reports the outcome if asked,
     * and always releases the lock.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Taken before the try block, so the finally block always has a lock to release for this
        // intent.
        setWakeLock(getApplicationContext());
        // Starts at 0 so the failure log and the failure event still have a value if reading the
        // extra throws. Zero matches no case, so an intent without COMMAND runs nothing.
        int command = 0;
        Timber.d("onHandleIntent");
        try {

            // A null intent runs no command and posts no event; only the wake lock is taken and
            // released.
            if (intent != null) {
                command = intent.getIntExtra(COMMAND, 0);
                parseCommand(intent, command);

                // Posted only after parseCommand returns without throwing. Unknown commands and
                // commands ignored for missing extras also return normally, so they report 1 as
                // well.
                if (intent.hasExtra(REQUEST_FEEDBACK) && intent.getBooleanExtra(REQUEST_FEEDBACK, false)) {
                    EventBus.getDefault().post(new CommandPerformedEvent(command, 1));
                }
            }
        } catch (Exception e) {
            // The rollback and the failure event have their own try block, so an error while
            // handling the first failure is only logged and cannot escape the worker.
            try {
                handleServiceException("UASP failed command : " + command, e);
                // Rollback runs before the failure event is posted, so a listener that sees 0
                // finds the rolled-back state.
                restorePreCommandState(intent);
                if (intent.hasExtra(REQUEST_FEEDBACK) && intent.getBooleanExtra(REQUEST_FEEDBACK, false)) {
                    EventBus.getDefault().post(new CommandPerformedEvent(command, 0));
                }
            } catch (Exception ex) {
                Timber.e(ex, "Was not able to handle service exception");
            }
        } finally {
            releaseWakeLock();
        }
    }

    /**
     * Called once per failed command. This version logs the exception at wtf level; the message,
     * which holds the command number, is not part of what it logs.
     */
    protected void handleServiceException(String message, Exception e) {
        Timber.wtf(e, "Exception while executing command");
    }

    /**
     * Parses the requested action and executes the same.
     *
     * @param intent
     * @param command
     * @throws com.melletix.k9.mail.MessagingException
     */
    protected void parseCommand(final Intent intent, final int command) throws MessagingException {
        // Any MessagingException or runtime exception thrown by a case goes up to onHandleIntent.
        // That triggers the rollback and a failure event.
        Timber.d("cursor? UserActionServicePriority parseCommand() - " + command);

        switch (command) {
            // The id array is checked before the single id. When both extras are present, only the
            // array is deleted.
            case DELETE_MESSAGE: {
                if (intent.hasExtra(MESSAGES_IDS)) {
                    long[] messageIds = intent.getLongArrayExtra(MESSAGES_IDS);
                    userActionServiceHelper.deleteSelectedMessages(messageIds);
                } else if (intent.hasExtra(MESSAGE_ID)) {
                    long messageId = intent.getLongExtra(MESSAGE_ID, DEFAULT_VALUE);
                    userActionServiceHelper.deleteMessageById(messageId);
                } else {
                    Timber.w("DELETE_MESSAGE Command ignored, wrong parameters");
                }
                break;
            }
            case SET_UNREAD: {
                if (intent.hasExtra(MESSAGES_IDS)) {
                    long[] messageIds = intent.getLongArrayExtra(MESSAGES_IDS);
                    // A missing NEW_UNREAD_STATE counts as false.
                    boolean isNewState = intent.getBooleanExtra(NEW_UNREAD_STATE, false);
                    userActionServiceHelper.setUnreadSelectedMessages(messageIds, isNewState);
                } else {
                    Timber.w("SET_UNREAD Command ignored, wrong parameters");
                }
                break;
            }
            case TOGGLE_STAR: {
                if (intent.hasExtra(MESSAGE_ID)) {
                    long messageId = intent.getLongExtra(MESSAGE_ID, DEFAULT_VALUE);
                    userActionServiceHelper.toggleStar(messageId);
                } else {
                    Timber.w("TOGGLE_STAR Command ignored, wrong parameters");
                }
                break;
            }
            case SET_SPAM: {
                if (intent.hasExtra(MESSAGES_IDS)) {
                    long[] messageIds = intent.getLongArrayExtra(MESSAGES_IDS);
                    // A missing IS_SPAM counts as false. The helper gets both the ids and this
                    // flag.
                    boolean isSpam = intent.getBooleanExtra(IS_SPAM, false);
                    userActionServiceHelper.toggleSpam(MailApplication.app, messageIds, isSpam);
                } else {
                    Timber.w("SET_SPAM Command ignored, wrong parameters");
                }
                break;
            }
            case MOVE_MESSAGES: {
                // Both the target folder and the ids are required. With either one missing,
                // nothing is moved.
                if (intent.hasExtra(TARGET_FOLDER_ID) && intent.hasExtra(MESSAGES_IDS)) {
                    long targetFolder = intent.getLongExtra(TARGET_FOLDER_ID, DEFAULT_VALUE);
                    long[] messageIds = intent.getLongArrayExtra(MESSAGES_IDS);
                    userActionServiceHelper.moveMessages(MailApplication.app, targetFolder, messageIds);
                } else {
                    Timber.w("MOVE_MESSAGES Command ignored, wrong parameters");
                }
                break;
            }
            case REFRESH: {
                // A folder can be named by its numeric FOLDER_ID or by ACCOUNT_UID plus
                // FOLDER_NAME. The numeric id is tried first.
                if (intent.hasExtra(FOLDER_ID)) {
                    long folderId = intent.getLongExtra(FOLDER_ID, DEFAULT_VALUE);
                    userActionServiceHelper.refreshFolder(folderId);
                } else if (intent.hasExtra(ACCOUNT_UID) && intent.hasExtra(FOLDER_NAME)) {
                    String account = intent.getStringExtra(ACCOUNT_UID);
                    String folder = intent.getStringExtra(FOLDER_NAME);
                    userActionServiceHelper.refreshFolder(account, folder);
                } else {
                    Timber.w("REFRESH Command ignored, wrong parameters");
                }
                break;
            }
            case LIST_FOLDERS: {
                // The account UID is checked before the numeric account id. IS_REFRESH_REMOTE
                // defaults to false in both branches.
                if (intent.hasExtra(ACCOUNT_UID)) {
                    String account = intent.getStringExtra(ACCOUNT_UID);
                    boolean forceRefresh = intent.getBooleanExtra(IS_REFRESH_REMOTE,
                            false);
                    userActionServiceHelper.listFolders(account, forceRefresh);
                } else if (intent.hasExtra(ACCOUNT_ID)) {
                    long accountId = intent.getLongExtra(ACCOUNT_ID, DEFAULT_VALUE);
                    boolean forceRefresh = intent.getBooleanExtra(IS_REFRESH_REMOTE,
                            false);
                    userActionServiceHelper.listFolders(accountId, forceRefresh);
                } else {
                    Timber.w("LIST_FOLDERS command ignored, called without account specified");
                }
                break;
            }
            // Accepts either an account UID string or a numeric account id, preferring the UID.
            case SEND_PENDING_MESSAGES: {
                if (intent.hasExtra(ACCOUNT_UID)) {
                    userActionServiceHelper.sendPendingMessages(intent.getStringExtra(ACCOUNT_UID));
                } else if (intent.hasExtra(ACCOUNT_ID)) {
                    // Uses the unified account id as its fallback rather than DEFAULT_VALUE.
                    userActionServiceHelper.sendPendingMessages(intent.getLongExtra(ACCOUNT_ID, AccountHelper.UNIFIED_ACCOUNT_ID));
                } else {
                    Timber.w("SEND_PENDING_MESSAGES Command ignored, wrong parameters");
                }
                break;
            }
            case LOAD_MORE_MESSAGES: {
                // Needs both the account and the folder id, because the helper loads more messages
                // for that exact pair.
                if (intent.hasExtra(ACCOUNT_ID) && intent.hasExtra(FOLDER_ID)) {
                    long accountId = intent.getLongExtra(ACCOUNT_ID, DEFAULT_VALUE);
                    long folderId = intent.getLongExtra(FOLDER_ID, DEFAULT_VALUE);
                    userActionServiceHelper.loadMoreMessages(MailApplication.app, accountId, folderId);
                } else {
                    Timber.w("LOAD_MORE_MESSAGES Command ignored, wrong parameters");
                }
                break;
            }

            // The NMA_UID string is passed as is. Only its presence is checked, not whether it is
            // empty.
            case TRACK_NMA_DISPLAY: {
                if (intent.hasExtra(NMA_UID)) {
                    userActionServiceHelper.trackNMADisplay(MailApplication.app, intent.getStringExtra(NMA_UID));
                } else {
                    Timber.w("TRACK_NMA_DISPLAY Command ignored, wrong parameters");
                }
                break;
            }

            case MARK_NMA_AS_READ: {
                if (intent.hasExtra(NMA_UID)) {
                    userActionServiceHelper.markNMAasRead(intent.getStringExtra(NMA_UID), MailApplication.app);
                } else {
                    Timber.w("MARK_NMA_AS_READ Command ignored, wrong parameters");
                }
                break;
            }

            case LOAD_ATTACHMENT: {
                if (intent.hasExtra(ATTACHMENT_OBJECT)) {
                    // Reads the parcelable straight from the extras bundle and casts it. An object
                    // of another type would throw ClassCastException here, which counts as a
                    // failed command.
                    userActionServiceHelper.loadAttachmentAction((AttachmentToView) intent.getExtras().getParcelable(ATTACHMENT_OBJECT));
                } else {
                    Timber.w("LOAD_ATTACHMENT command ignored, wrong parameters");
                }
                break;
            }

            case PROCESS_PENDING_COMMANDS: {
                if (intent.hasExtra(ACCOUNT_UID)) {
                    userActionServiceHelper.processPendingCommands(intent.getStringExtra(ACCOUNT_UID));
                } else {
                    Timber.w("PROCESS_PENDING_COMMANDS command ignored, called without account specified");
                }
                break;
            }

            case LOAD_MISSING_ATTACHMENT: {
                if (intent.hasExtra(MESSAGE_ID)) {
                    // Falls back to -1 here instead of DEFAULT_VALUE, though the fallback only
                    // matters if MESSAGE_ID holds a non-long value.
                    userActionServiceHelper.downloadMissingAttachments(MailApplication.app, intent.getLongExtra(MESSAGE_ID, -1));
                } else {
                    Timber.w("LOAD_MISSING_ATTACHMENT command ignored, called without account and/or message specified");
                }
                break;
            }

            case UPDATE_SYNC_STATE: {
                if (intent.hasExtra(ACCOUNT_ID) && intent.hasExtra(FOLDER_ID)) {
                    long accountId = intent.getLongExtra(ACCOUNT_ID, DEFAULT_VALUE);
                    long folderId = intent.getLongExtra(FOLDER_ID, DEFAULT_VALUE);
                    // Unlike the other booleans, a missing SYNC_STATE counts as true, so the
                    // folder is set to sync unless the caller says otherwise.
                    boolean syncState = intent.getBooleanExtra(SYNC_STATE, true);
                    userActionServiceHelper.setFolderSyncState(accountId, folderId, syncState);
                } else {
                    Timber.w("UPDATE_SYNC_STATE command ignored, called without account and/or folder specified");
                }
                break;
            }

            case SETUP_PUSHING: {
                if (intent.hasExtra(ACCOUNT_ID)) {
                    userActionServiceHelper.setupPushing(intent.getLongExtra(ACCOUNT_ID, DEFAULT_VALUE));
                } else {
                    Timber.w("SETUP_PUSHING command ignored, called without account specified");
                }
                break;
            }

            case COMPRESS_DATABASE: {
                if (intent.hasExtra(ACCOUNT_UID)) {
                    userActionServiceHelper.compressDatabase(intent.getStringExtra(ACCOUNT_UID));
                } else {
                    Timber.w("COMPRESS_DATABASE command ignored, called without account specified");
                }
                break;
            }
            // The only command besides UPDATE_WIDGETS that reads no extras.
            case POLL: {
                userActionServiceHelper.poll();
                break;
            }
            case SET_FORWARDED: {
                if (intent.hasExtra(MESSAGE_ID)) {
                    // Only sets the flag to true. No command here clears FORWARDED or ANSWERED.
                    userActionServiceHelper.setFlag(intent.getLongExtra(MESSAGE_ID, DEFAULT_VALUE), Flag.FORWARDED, true);
                } else {
                    Timber.w("SET_FORWARDED command ignored, called without mail id specified");
                }
                break;
            }
            case SET_ANSWERED: {
                if (intent.hasExtra(MESSAGE_ID)) {
                    userActionServiceHelper.setFlag(intent.getLongExtra(MESSAGE_ID, DEFAULT_VALUE), Flag.ANSWERED, true);
                } else {
                    Timber.w("SET_ANSWERED command ignored, called without mail id specified");
                }
                break;
            }

            case DELETE_PENDING_HIDDEN: {
                // Passes only the folder id. Which hidden messages count as old is up to the
                // helper.
                if (intent.hasExtra(FOLDER_ID)) {
                    long folderId = intent.getLongExtra(FOLDER_ID, DEFAULT_VALUE);
                    userActionServiceHelper.deleteOldHidden(folderId);
                } else {
                    Timber.w("DELETE_PENDING_HIDDEN command ignored, called without folder specified");
                }
                break;
            }

            // Registers an account that already exists under the given UID in the provider, then
            // primes it. A failure at any step after the provider insert leaves the row in place,
            // since restorePreCommandState has no case for this command.
            case CREATE_ACCOUNT: {
                if (intent.hasExtra(ACCOUNT_UID)) {
                    Context context = MailApplication.app;
                    final Account account = ConversionHelper.getInstance().getAccountByUid(intent.getStringExtra(ACCOUNT_UID));
                    final Uri accountUri;
                    // Calls getEmail on the looked-up account without a null check, so an unknown
                    // UID throws here and the command fails before anything is stored.
                    Timber.d("New Account Added: " + account.getEmail());
                    int brand = AccountHelper.getBrand(account);
                    // The provider insert returns a content Uri, and the new row id is its last
                    // segment.
                    accountUri = MailProviderClient.addAccount(account.getUuid(), account.getName(), account.getDescription(), brand);

                    // For example, a Uri ending in /7 gives accountId 7. A last segment that is
                    // not a number throws NumberFormatException, which fails the command after the
                    // row is already added.
                    final long accountId = Long.parseLong(accountUri.getLastPathSegment());

                    //Enabling the current account as last used.
                    Preferences.getPreferences(context).setLastUsedAccountId(context, accountId);

                    //List folders of the new account, refreshing from remote
                    this.userActionServiceHelper.listFolders(accountId, true);
                    //Set up pushing for the new account
                    this.userActionServiceHelper.setupPushing(accountId);


                } else {
                    Timber.w("CREATE_ACCOUNT command ignored, called without accountUid specified");
                }
                break;
            }
            case EMPTY_FOLDER: {
                // Needs the account id as well as the folder id; both go to the helper.
                if (intent.hasExtra(ACCOUNT_ID) && intent.hasExtra(FOLDER_ID)) {
                    long accountId = intent.getLongExtra(ACCOUNT_ID, DEFAULT_VALUE);
                    long folderId = intent.getLongExtra(FOLDER_ID, DEFAULT_VALUE);
                    userActionServiceHelper.emptyFolder(accountId, folderId);
                } else {
                    Timber.w("EMPTY_FOLDER Command ignored, wrong parameters");
                }
                break;
            }

            case PUSH_REFRESH: {
                if (intent.hasExtra(ACCOUNT_ID) && intent.hasExtra(FOLDER_ID)) {
                    long folderId = intent.getLongExtra(FOLDER_ID, DEFAULT_VALUE);
                    long accountId = intent.getLongExtra(ACCOUNT_ID, DEFAULT_VALUE);
                    // The helper takes the folder id first and the account id second, the reverse
                    // of the order they are read in.
                    userActionServiceHelper.storeRefreshAfterPush(folderId, accountId);
                } else {
                    Timber.w("PUSH_REFRESH command ignored, called without folder and account specified");
                }
                break;
            }
            case UPDATE_WIDGETS: {
                // Sends the refresh broadcast to both widget providers, so every widget style
                // reloads its list.
                MailApplication.app.sendBroadcast(AppWidgetProvider.getListRefreshBroadcastIntent(MailApplication.app));
                MailApplication.app.sendBroadcast(CompactAppWidgetProvider.getListRefreshBroadcastIntent(MailApplication.app));
                break;
            }
            // Unknown command numbers, and the 0 used when COMMAND is missing, do nothing and
            // still count as success.
            default: {
                break;
            }
        }
    }

    /**
     * This method does as much as possible in order to restore the state of the app before current command.
     * This is useful to avoid weird UI states in case of command failure.
     *
     * <p>
     * For different commands take different approach in order to restore.
     *
     * @param intent the intent of the failed command
     */
    protected void restorePreCommandState(final Intent intent) {
        // Wrapped in its own try so a failed rollback is only logged and never hides the original
        // failure.
        try {
            final int command = intent.getIntExtra(COMMAND, 0);
            switch (command) {
                case REFRESH: {
                    // Clears the folder's refreshing flag by FOLDER_ID. A refresh sent by
                    // ACCOUNT_UID and FOLDER_NAME has no FOLDER_ID, so DEFAULT_VALUE is passed
                    // instead.
                    MailProviderClient.updateFolderCurrentlyRefreshing(intent.getLongExtra(FOLDER_ID, DEFAULT_VALUE), false);
                    break;
                }
                case POLL: {
                    // Passes a null second argument to MailService.actionReschedulePoll, so the
                    // next poll is scheduled even though this one failed.
                    MailService.actionReschedulePoll(MailApplication.app, null);
                    break;
                }
                case LOAD_MORE_MESSAGES: {
                    // Same reset as REFRESH, since loading more messages uses the same folder
                    // refreshing flag.
                    MailProviderClient.updateFolderCurrentlyRefreshing(intent.getLongExtra(FOLDER_ID, DEFAULT_VALUE), false);
                    break;
                }
                case SET_SPAM: {
                    // Resets the hidden value to 0 for the ids the command named. Spam, move and
                    // delete share this reset.
                    MessageHelper.setMessagesHidden(intent.getLongArrayExtra(MESSAGES_IDS), 0);
                    break;
                }
                case MOVE_MESSAGES: {
                    MessageHelper.setMessagesHidden(intent.getLongArrayExtra(MESSAGES_IDS), 0);
                    break;
                }
                case DELETE_MESSAGE: {

                    // Checks the single id before the array, the reverse of the order parseCommand
                    // uses. When both extras are present, only the single id is reset.
                    if (intent.hasExtra(MESSAGE_ID)) {
                        // Wraps the single id in a one-element array because setMessagesHidden
                        // takes an array.
                        MessageHelper.setMessagesHidden(new long[] {intent.getLongExtra(MESSAGE_ID, DEFAULT_VALUE)}, 0);
                    } else if (intent.hasExtra(MESSAGES_IDS)) {
                        MessageHelper.setMessagesHidden(intent.getLongArrayExtra(MESSAGES_IDS), 0);
                    }
                    break;
                }
                // Commands with no case here, such as CREATE_ACCOUNT and SET_UNREAD, are not
                // rolled back.
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            Timber.wtf(e, "Exception while executing command");
        }
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        super.onDestroy();
    }

    /**
     * Returns null, so clients can only start the service with intents and cannot bind to it.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }


    /**
     * Replaces the field with a new partial wake lock for each intent. That keeps the CPU awake
     * while a command runs and lets the screen turn off.
     */
    private void setWakeLock(final Context context) {
        wakeLock = TracingPowerManager.getPowerManager(context)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UserActionService Wakelock");
        // Not reference counted, so the single release in releaseWakeLock frees it however many
        // times it was acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(TIMEOUT);
        Timber.v("UserActionService Created wakeLock");

    }

    /**
     * Releases the lock and sets the field to null. A second call finds null and only logs a
     * warning.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            Timber.v("UserActionService wakeLock released");
        } else {
            Timber.w("UserActionService WakeLock doesn't exist");
        }
    }
}
