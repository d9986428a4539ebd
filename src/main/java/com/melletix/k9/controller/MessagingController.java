/*
 * Keeps the account's local store and its remote store in step, with each change first made on the
 * device and then queued as a pending command for the server. The queue in the local store is
 * shared state: setFlag, moveMessages, deleteMessages and emptyFolder append to it and then try to
 * drain it, and refreshFolder drains it before it reads the server, so queued commands reach the
 * server in the order they were made. Each step reports to the registered listeners, and the
 * listeners carry the result into the mail database. Sending works differently: it reads the
 * outbox from the mail database, not from the local store. The pushers map ties each account's
 * uuid to its running pusher between setupPushing and removePusher.
 */
package com.melletix.k9.controller;

import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Pusher;
import com.melletix.k9.mail.Store;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.store.LocalStore;
import com.melletix.k9.mail.transport.SmtpTransport;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.event.MessageSentCompletedEvent;
import com.meltarix.portal.event.MessageSentFailedEvent;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.ui.attachment.AttachmentToView;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * The controller of accounts that do not use the REST store (POP3, IMAP): it syncs the server folders
 * into the account's local store and tells the listeners, which bring the changes into the mail
 * database. Server changes that cannot be made at once wait as pending commands.
 */
public class MessagingController extends AbstractMessagingController {
    /** Arguments: folder, flag name, "true"/"false", uids... */
    static final String PENDING_COMMAND_SET_FLAG = "com.melletix.k9.MessagingController.setFlag";
    /** Arguments: folder, destination folder, uids... */
    static final String PENDING_COMMAND_MOVE = "com.melletix.k9.MessagingController.move";
    /** Arguments: folder, trash folder ("" to remove them for good), uids... */
    static final String PENDING_COMMAND_DELETE = "com.melletix.k9.MessagingController.delete";

    /**
     * The single instance; getInstance creates it the first time it is asked for.
     */
    private static MessagingController inst;

    /**
     * A copy-on-write set, so the notify loops iterate over a snapshot; a listener can add or
     * remove listeners while it is being called without a ConcurrentModificationException, and a
     * listener added twice is still called once.
     */
    private final Set<MessagingListener> listeners = new CopyOnWriteArraySet<MessagingListener>();
    /**
     * Keyed by account uuid. setupPushing fills it and removePusher empties it; stopPushing only
     * stops the pusher and leaves its entry here.
     */
    private final Map<String, Pusher> pushers = new ConcurrentHashMap<String, Pusher>();

    /**
     * Set by the inject call in the constructor.
     */
    @Inject
    Tracker trackerHelper;

    protected MessagingController() {
        // Injection runs before the instance is handed out, so the injected fields are set by the
        // time any method runs.
        ComponentProvider.getApplicationComponent().inject(this);
    }

    /**
     * Synchronized, so two threads calling this at the same time cannot each build their own
     * instance.
     */
    public static synchronized MessagingController getInstance() {
        if (inst == null) {
            inst = new MessagingController();
        }
        return inst;
    }

    @Override
    public void addListener(MessagingListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(MessagingListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Set<MessagingListener> getListeners() {
        return listeners;
    }

    // ---------------------------------------------------------------- folders

    @Override
    public void listFolders(Account account, boolean refreshRemote) throws MessagingException {
        // The server is asked when the caller wants that or when the device has no folders yet,
        // for example for a new account; otherwise the listeners are told at once and the server
        // is not contacted.
        if (refreshRemote || account.getLocalStore().getPersonalNamespaces(false).isEmpty()) {
            refreshRemote(account);
        } else {
            for (MessagingListener l : listeners) {
                l.listFoldersFinished(account);
            }
        }
    }

    /**
     * Takes over the server's folder list. Local folders the server does not have are removed,
     * except the account's special folders, which may exist on the device only.
     */
    @Override
    public void refreshRemote(Account account) throws MessagingException {
        try {
            LocalStore localStore = account.getLocalStore();
            Set<String> remoteNames = new HashSet<String>();
            // Each server folder name is recorded, and getFolder is called for its effect on the
            // local store; the folder it returns is not kept.
            for (Folder remoteFolder : account.getRemoteStore().getPersonalNamespaces(false)) {
                remoteNames.add(remoteFolder.getName());
                localStore.getFolder(remoteFolder.getName());
            }
            // This set may hold null or the "-NONE-" marker for special folders that are not set,
            // which is why the loop below skips those names.
            Set<String> keep = new HashSet<String>(Arrays.asList(account.getInboxFolderName(), account.getOutboxFolderName(),
                    account.getDraftsFolderName(), account.getSentFolderName(), account.getTrashFolderName(),
                    account.getSpamFolderName(), account.getArchiveFolderName()));
            for (LocalStore.LocalFolder localFolder : localStore.getPersonalNamespaces(true)) {
                // A local folder survives when the server has it or when it is one of the special
                // folders, for example an outbox that exists only on the device.
                if (!remoteNames.contains(localFolder.getName()) && !keep.contains(localFolder.getName())) {
                    localFolder.delete();
                }
            }
            for (String name : keep) {
                // Only special folders that are really set are touched; unset ones are left out.
                if (name != null && !"-NONE-".equals(name)) {
                    localStore.getFolder(name);
                }
            }
            for (MessagingListener l : listeners) {
                l.listFoldersFinished(account);
            }
        } catch (MessagingException e) {
            // The listeners learn of the failure first, and the exception is then thrown again so
            // the caller sees it as well.
            for (MessagingListener l : listeners) {
                l.listFoldersFailed(account, e.getMessage());
            }
            throw e;
        }
    }

    public void createFolder(long accountId, long parentFolderId, String name) throws MessagingException {
        Account account = getAccount(accountId);
        ConversionHelper conversionHelper = ConversionHelper.getInstance();
        // The parent's path is joined with "/". For example, parent path "INBOX" and name "Work"
        // give "INBOX/Work"; a parentFolderId of 0 or less makes a top-level folder named "Work".
        String path = parentFolderId > 0 ? conversionHelper.getFolderPath(parentFolderId) + "/" + name : name;
        if (!account.getRemoteStore().getFolder(path).create()) {
            throw new MessagingException("Folder " + path + " was not created", true);
        }
        // The local folder is made only after the server has created its folder, so a failure on
        // the server leaves the device unchanged.
        account.getLocalStore().getFolder(path);
        notifyFoldersChanged(account);
    }

    public void renameFolder(long accountId, long folderId, String newName) throws MessagingException {
        Account account = getAccount(accountId);
        String path = ConversionHelper.getInstance().getFolderPath(folderId);
        // Only the last path segment is replaced. For example, "INBOX/Old" renamed to "New" gives
        // "INBOX/New", and a top-level "Old" simply becomes "New".
        String newPath = path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) + newName : newName;
        // The server goes first; if it throws, the local folder keeps its old name and the
        // listeners are not told.
        account.getRemoteStore().getFolder(path).rename(newPath);
        account.getLocalStore().getFolder(path).rename(newPath);
        notifyFoldersChanged(account);
    }

    public void deleteFolder(long accountId, long folderId) throws MessagingException {
        Account account = getAccount(accountId);
        String path = ConversionHelper.getInstance().getFolderPath(folderId);
        // As with renaming, the local folder is deleted only after the server delete has returned.
        account.getRemoteStore().getFolder(path).delete();
        account.getLocalStore().getFolder(path).delete();
        notifyFoldersChanged(account);
    }

    private Account getAccount(long accountId) throws MessagingException {
        Account account = ConversionHelper.getInstance().getAccountById(accountId);
        // An unknown id becomes a MessagingException, so callers get a checked failure rather than
        // a null account.
        if (account == null) {
            throw new MessagingException("No account with id " + accountId, true);
        }
        return account;
    }

    private void notifyFoldersChanged(Account account) {
        // A folder change is reported with the same callback as a finished folder listing, so
        // listeners reload the whole list.
        for (MessagingListener l : listeners) {
            l.listFoldersFinished(account);
        }
    }

    @Override
    public void setFolderSyncState(long accountId, long folderId, boolean sync) {
        try {
            Account account = getAccount(accountId);
            // Turning sync on gives the folder FIRST_CLASS, the class setupPushing selects;
            // turning it off gives NO_CLASS. Failures are only logged.
            account.getLocalStore().getFolder(ConversionHelper.getInstance().getFolderPath(folderId))
                    .setPushClass(sync ? Folder.FolderClass.FIRST_CLASS : Folder.FolderClass.NO_CLASS);
        } catch (MessagingException e) {
            Timber.e(e, "Could not set sync state of folder %d", folderId);
        }
    }

    // ---------------------------------------------------------------- sync

    /**
     * Brings the newest messages of the server folder (as many as the folder's visible limit, the
     * messages being in server order, oldest first) into the local folder and drops local messages
     * the server no longer has. The outbox is not
     * synced but sent.
     */
    @Override
    public void refreshFolder(Account account, String folderName, Folder providedRemoteFolder) {
        // The outbox is never read from the server; asking to refresh it sends what is waiting in
        // it.
        if (folderName.equals(account.getOutboxFolderName())) {
            sendPendingMessages(account);
            return;
        }
        for (MessagingListener l : listeners) {
            l.synchronizeMailboxStarted(account, folderName);
        }
        // A folder passed in by the caller stays owned by the caller; the finally block closes
        // only a folder this method opened itself.
        Folder remoteFolder = providedRemoteFolder;
        try {
            try {
                // Queued changes are sent before the server list is read. Otherwise a message
                // deleted or moved here could still be on the server and come back as new. A
                // failure here is logged, and the sync goes on.
                processPendingCommands(account);
            } catch (MessagingException e) {
                Timber.e(e, "Pending commands failed, syncing anyway");
            }
            LocalStore.LocalFolder localFolder = account.getLocalStore().getFolder(folderName);
            if (remoteFolder == null) {
                remoteFolder = account.getRemoteStore().getFolder(folderName);
            }
            if (!remoteFolder.exists()) {
                // This is thrown without the second argument, so it is treated like any other
                // failed sync and reported through synchronizeMailboxFailed.
                throw new MessagingException("Folder " + folderName + " does not exist on the server");
            }
            remoteFolder.open(Folder.OpenMode.READ_ONLY);
            int remoteCount = remoteFolder.getRemoteMessageCount();
            Message[] remoteMessages = remoteFolder.getMessages(null);

            Set<String> localUids = localFolder.getMessagesUid();
            Set<String> remoteUids = new HashSet<String>();
            List<Message> newMessages = new ArrayList<Message>();
            // Only the last visible-limit positions can bring new messages. For example, 120
            // server messages with a limit of 25 give windowStart 95, so indices 95 to 119 are
            // candidates; with 10 server messages the window starts at 0.
            int windowStart = Math.max(0, remoteMessages.length - localFolder.getVisibleLimit());
            for (int i = 0; i < remoteMessages.length; i++) {
                // Every server uid is recorded, including those before the window, so older local
                // messages are not dropped while the server still has them.
                remoteUids.add(remoteMessages[i].getUid());
                if (i >= windowStart && !localUids.contains(remoteMessages[i].getUid())) {
                    newMessages.add(remoteMessages[i]);
                }
            }
            // After this step localUids holds only messages the server no longer has, and exactly
            // those are destroyed and reported.
            localUids.removeAll(remoteUids);
            localFolder.destroyMessages(localUids.toArray(new String[localUids.size()]));
            for (String uid : localUids) {
                for (MessagingListener l : listeners) {
                    l.listLocalMessagesRemoveMessage(account, folderName, uid);
                }
            }

            // Only new messages within the window are fetched, with full bodies, and appended; the
            // headers-finished event fires after they are stored.
            Message[] toFetch = newMessages.toArray(new Message[newMessages.size()]);
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.BODY);
            remoteFolder.fetch(toFetch, fp, null);
            localFolder.appendMessages(toFetch);
            for (MessagingListener l : listeners) {
                l.synchronizeMailboxHeadersFinished(account, folderName);
            }

            localFolder.setRemoteMessageCount(remoteCount);
            localFolder.setLastChecked(System.currentTimeMillis());
            for (MessagingListener l : listeners) {
                // The total is the server's count, and the new count includes only messages
                // fetched in this run.
                l.synchronizeMailboxFinished(account, folderName, remoteCount, newMessages.size());
                l.folderStatusChanged(account, folderName, localFolder.getUnreadMessageCount());
            }
        } catch (MessagingException e) {
            Timber.e(e, "Sync of %s failed", folderName);
            for (MessagingListener l : listeners) {
                l.synchronizeMailboxFailed(account, folderName, e.getMessage());
            }
        } finally {
            // A folder that was never opened here (because a caller provided it) is left open for
            // its owner.
            if (remoteFolder != null && remoteFolder != providedRemoteFolder) {
                remoteFolder.close();
            }
        }
    }

    @Override
    public void loadMoreMessages(Account account, String folder) {
        try {
            LocalStore.LocalFolder localFolder = account.getLocalStore().getFolder(folder);
            // The window grows by 25. For example, a limit of 25 becomes 50, and the sync below
            // then fetches up to 25 older messages.
            localFolder.setVisibleLimit(localFolder.getVisibleLimit() + 25);
        } catch (MessagingException e) {
            Timber.e(e, "Could not raise the limit of %s", folder);
        }
        // The sync runs even if the limit could not be raised, so the folder is still refreshed.
        refreshFolder(account, folder, null);
    }

    /**
     * Loads a message for display: from the device when it is there in full, else from the
     * server first. Returns whether it was loaded.
     */
    public boolean downloadMessage(Account account, long mailId) {
        // The mail database row supplies the message uid and its folder path, which is the name
        // the stores use for the folder.
        Cursor mail = MailProviderClient.getMailExtended(mailId, new String[]{"uid", "path"});
        Folder remoteFolder = null;
        try {
            // An unknown mail id returns false; the finally block still runs.
            if (mail == null || !mail.moveToFirst()) {
                return false;
            }
            String uid = mail.getString(mail.getColumnIndex("uid"));
            String folderName = mail.getString(mail.getColumnIndex("path"));
            LocalStore.LocalFolder localFolder = account.getLocalStore().getFolder(folderName);
            LocalStore.LocalMessage message = localFolder.getMessage(uid);
            // The server is contacted only when the device lacks the message or lacks its full
            // body.
            if (message == null || !message.isSet(Flag.X_DOWNLOADED_FULL)) {
                remoteFolder = account.getRemoteStore().getFolder(folderName);
                remoteFolder.open(Folder.OpenMode.READ_ONLY);
                Message remoteMessage = remoteFolder.getMessage(uid);
                // A message gone from the server ends up in the catch below, and the method
                // returns false.
                if (remoteMessage == null) {
                    throw new MessagingException("Message " + uid + " is no longer on the server");
                }
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.BODY);
                remoteFolder.fetch(new Message[]{remoteMessage}, fp, null);
                localFolder.appendMessages(new Message[]{remoteMessage});
                // The message is read back from the local folder, so listeners receive the local
                // copy, not the server object.
                message = localFolder.getMessage(uid);
            }
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.BODY);
            // The body is loaded from the local store before listeners get the message, whichever
            // way it arrived.
            localFolder.fetch(new Message[]{message}, fp, null);
            for (MessagingListener l : listeners) {
                l.loadMessageForDisplayFinished(account, folderName, uid, message);
            }
            return true;
        } catch (MessagingException e) {
            Timber.e(e, "Could not load message %d", mailId);
            return false;
        } finally {
            Io.closeQuietly(mail);
            if (remoteFolder != null) {
                remoteFolder.close();
            }
        }
    }

    /**
     * Attachments are stored with their message, so they only need to be handed out.
     */
    @Override
    public void downloadAttachment(Account account, AttachmentToView attachmentToView) throws MessagingException {
        // The part is looked up by attachment id in the local store only; the server is never
        // asked.
        LocalStore.LocalAttachmentBodyPart part = account.getLocalStore().getAttachmentPart(attachmentToView.attachmentId);
        for (MessagingListener l : listeners) {
            // requiresDownload is false and the message is null, because nothing has to be
            // fetched.
            l.loadAttachmentStarted(account, null, part, attachmentToView, false);
        }
        for (MessagingListener l : listeners) {
            // Each listener gets failed or finished: failed when the part or its body is absent,
            // finished otherwise.
            if (part == null || part.getBody() == null) {
                l.loadAttachmentFailed(account, null, part, attachmentToView, "Attachment is not on the device");
            } else {
                l.loadAttachmentFinished(account, null, part, attachmentToView);
            }
        }
    }

    // ---------------------------------------------------------------- changes of messages

    @Override
    public void setFlag(Account account, long[] messageIds, Flag flag, boolean newState) {
        // Mails are grouped by folder path, so each folder gets one local update and one pending
        // command covering all its uids.
        Map<String, List<String>> uidsByFolder = getUidsByFolder(messageIds);
        for (Map.Entry<String, List<String>> entry : uidsByFolder.entrySet()) {
            try {
                LocalStore.LocalFolder localFolder = account.getLocalStore().getFolder(entry.getKey());
                String[] uids = entry.getValue().toArray(new String[0]);
                // The flag is set on the device before any server command is queued, so the device
                // shows the change at once.
                localFolder.setFlags(localFolder.getMessages(uids, null), new Flag[]{flag}, newState);
                // stores without flags on the server (POP3) only know deleting
                if (flag == Flag.DELETED || account.getRemoteStore().getFolder(entry.getKey()).supportsFetchingFlags()) {
                    // The arguments are folder, flag name and "true"/"false", followed by uids,
                    // which is why processPendingCommand reads uids from index 3.
                    queueCommand(account, PENDING_COMMAND_SET_FLAG, uids, entry.getKey(), flag.name(), String.valueOf(newState));
                }
                for (MessagingListener l : listeners) {
                    // Unread counts are sent again because the change may have been to the read
                    // state.
                    l.folderStatusChanged(account, entry.getKey(), localFolder.getUnreadMessageCount());
                }
            } catch (MessagingException e) {
                // A failure in one folder is logged and the remaining folders are still handled.
                Timber.e(e, "Could not set %s in %s", flag, entry.getKey());
            }
        }
        // One drain after all folders are queued; a failure here leaves the commands queued for
        // the next attempt.
        processPendingCommandsQuietly(account);
    }

    private Map<String, List<String>> getUidsByFolder(long[] messageIds) {
        Map<String, List<String>> uidsByFolder = new HashMap<String, List<String>>();
        // Ids with no row in the mail database produce nothing and are skipped.
        Cursor mails = MailProviderClient.getMailsExtended(messageIds, new String[]{"uid", "path"});
        try {
            // A null cursor gives an empty map, so callers then do nothing.
            while (mails != null && mails.moveToNext()) {
                String path = mails.getString(mails.getColumnIndex("path"));
                if (!uidsByFolder.containsKey(path)) {
                    uidsByFolder.put(path, new ArrayList<String>());
                }
                uidsByFolder.get(path).add(mails.getString(mails.getColumnIndex("uid")));
            }
        } finally {
            Io.closeQuietly(mails);
        }
        return uidsByFolder;
    }

    private void queueCommand(Account account, String command, String[] uids, String... arguments) throws MessagingException {
        // Fixed arguments come first and uids after. For example, moving uids "7" and "9" from
        // "INBOX" to "Archive" stores ["INBOX", "Archive", "7", "9"].
        List<String> all = new ArrayList<String>(Arrays.asList(arguments));
        all.addAll(Arrays.asList(uids));
        account.getLocalStore().addPendingCommand(new LocalStore.PendingCommand(command, all.toArray(new String[all.size()])));
    }

    @Override
    public void moveMessages(Account account, String srcFolder, String[] uids, String destFolder) {
        try {
            // The local move runs first; if it throws, no command is queued for the server.
            moveLocalMessages(account, srcFolder, uids, destFolder);
            queueCommand(account, PENDING_COMMAND_MOVE, uids, srcFolder, destFolder);
        } catch (MessagingException e) {
            Timber.e(e, "Could not move messages from %s to %s", srcFolder, destFolder);
        }
        // The queue is drained even after a failure, so older commands still get their turn.
        processPendingCommandsQuietly(account);
    }

    private void moveLocalMessages(Account account, String srcFolder, String[] uids, String destFolder) throws MessagingException {
        for (MessagingListener l : listeners) {
            l.deleteOrMoveMessagesStarted(account, destFolder);
        }
        LocalStore localStore = account.getLocalStore();
        LocalStore.LocalFolder source = localStore.getFolder(srcFolder);
        LocalStore.LocalFolder destination = localStore.getFolder(destFolder);
        // The moved local copies get uids that processPendingCommand later finds through
        // LocalStore.movedUid and replaces with the server's uids.
        source.moveMessages(source.getMessages(uids, null), destination);
        for (MessagingListener l : listeners) {
            l.folderStatusChanged(account, srcFolder, source.getUnreadMessageCount());
            l.folderStatusChanged(account, destFolder, destination.getUnreadMessageCount());
            l.deleteOrMoveMessagesFinished(account, destFolder);
        }
    }

    /**
     * Deleted messages go to the trash; from the trash they are removed for good. With the delete
     * policy "on delete" the server does the same (a POP3 server removes them).
     */
    @Override
    public void deleteMessages(Account account, String folder, String[] uids) {
        try {
            String trash = account.getTrashFolderName();
            LocalStore.LocalFolder localFolder = account.getLocalStore().getFolder(folder);
            // Messages already in the trash, or in an account without a trash, are destroyed for
            // good; all others are moved to the trash on the device.
            if (folder.equals(trash) || trash == null) {
                localFolder.destroyMessages(uids);
                for (String uid : uids) {
                    for (MessagingListener l : listeners) {
                        l.listLocalMessagesRemoveMessage(account, folder, uid);
                    }
                }
            } else {
                moveLocalMessages(account, folder, uids, trash);
            }
            // The server is told only under this policy; under any other policy it keeps its
            // messages.
            if (account.getDeletePolicy() == Account.DELETE_POLICY_ON_DELETE) {
                // The destination argument is "" when the messages were destroyed. For example,
                // deleting from "INBOX" with trash "Trash" stores ["INBOX", "Trash", uids], and
                // deleting from "Trash" stores ["Trash", "", uids].
                queueCommand(account, PENDING_COMMAND_DELETE, uids, folder, folder.equals(trash) || trash == null ? "" : trash);
                processPendingCommandsQuietly(account);
            }
        } catch (MessagingException e) {
            Timber.e(e, "Could not delete messages in %s", folder);
        }
    }

    @Override
    public void deleteDraft(Account account, String uid) {
        // A draft follows the ordinary delete path, so it goes to the trash when the account has
        // one.
        deleteMessages(account, account.getDraftsFolderName(), new String[]{uid});
    }

    @Override
    public void emptyFolder(Account account, long accountId, String folderName, long folderId) {
        try {
            LocalStore.LocalFolder localFolder = account.getLocalStore().getFolder(folderName);
            // Only uids stored on the device are collected, so server messages that were never
            // synced are not part of the queued delete.
            Set<String> uids = localFolder.getMessagesUid();
            String[] uidArray = uids.toArray(new String[uids.size()]);
            localFolder.destroyMessages(uidArray);
            for (MessagingListener l : listeners) {
                // The unread count is reported as 0 because the local folder is now empty.
                l.folderStatusChanged(account, folderName, 0);
            }
            if (account.getDeletePolicy() == Account.DELETE_POLICY_ON_DELETE) {
                // An empty destination means the server removes the messages for good instead of
                // moving them to a trash.
                queueCommand(account, PENDING_COMMAND_DELETE, uidArray, folderName, "");
                processPendingCommandsQuietly(account);
            }
        } catch (MessagingException e) {
            Timber.e(e, "Could not empty %s", folderName);
        }
    }

    /**
     * Drafts of these accounts stay on the device; the server has no folder for them.
     */
    @Override
    public void saveDraft(Account account, long messageId) {
        // Nothing is sent to any store; the call is only logged.
        Timber.d("Draft %d of %s is kept on the device only", messageId, account.getUuid());
    }

    // ---------------------------------------------------------------- pending commands

    @Override
    public void processPendingCommands(Account account) throws MessagingException {
        LocalStore localStore = account.getLocalStore();
        // Commands run in queue order. A temporary failure is thrown and stops the loop, leaving
        // that command and all later ones queued in their order. A permanent failure drops only
        // that command, so it cannot block the queue forever.
        for (LocalStore.PendingCommand command : localStore.getPendingCommands()) {
            try {
                processPendingCommand(account, command.getCommand(), command.getArguments());
                // A command leaves the queue only after it has run without throwing.
                localStore.removePendingCommand(command);
            } catch (MessagingException e) {
                if (!e.isPermanentFailure()) {
                    throw e;
                }
                Timber.e(e, "Dropping command %s", command);
                localStore.removePendingCommand(command);
            }
        }
    }

    /**
     * For callers that go on whatever happens; a failure here only means the commands wait for the
     * next drain.
     */
    private void processPendingCommandsQuietly(Account account) {
        try {
            processPendingCommands(account);
        } catch (MessagingException e) {
            Timber.w(e, "Pending commands of %s stay queued", account.getUuid());
        }
    }

    private void processPendingCommand(Account account, String command, String[] arguments) throws MessagingException {
        // arguments[0] is the source folder for all three kinds of command. If the server lacks
        // it, the method returns normally and the command is removed as if it had run.
        Folder remoteFolder = account.getRemoteStore().getFolder(arguments[0]);
        if (!remoteFolder.exists()) {
            return;
        }
        try {
            remoteFolder.open(Folder.OpenMode.READ_WRITE);
            boolean setFlag = PENDING_COMMAND_SET_FLAG.equals(command);
            // The uids follow the fixed arguments: three for set-flag (folder, flag, state) and
            // two for move and delete (folder, destination). For example, ["INBOX", "SEEN",
            // "true", "4", "5"] gives uids ["4", "5"].
            Message[] messages = remoteFolder.getMessages(Arrays.copyOfRange(arguments, setFlag ? 3 : 2, arguments.length), null);
            Map<String, String> copies = null;
            if (setFlag) {
                // Flag.valueOf turns back the flag.name() that setFlag stored, and parseBoolean
                // reads the "true"/"false" it stored.
                remoteFolder.setFlags(messages, new Flag[]{Flag.valueOf(arguments[1])}, Boolean.parseBoolean(arguments[2]));
            } else if (PENDING_COMMAND_MOVE.equals(command)) {
                copies = remoteFolder.moveMessages(messages, account.getRemoteStore().getFolder(arguments[1]));
            } else if (PENDING_COMMAND_DELETE.equals(command)) {
                // An empty destination is passed on as null, meaning no trash folder.
                copies = remoteFolder.delete(messages, arguments[1].isEmpty() ? null : arguments[1]);
            }
            if (copies != null) {
                // the device's copies of the moved messages take the uids the server gave them
                LocalStore.LocalFolder destination = account.getLocalStore().getFolder(arguments[1]);
                for (Map.Entry<String, String> copy : copies.entrySet()) {
                    // The device copy is found under the uid LocalStore.movedUid builds from the
                    // source folder and the old server uid, and then takes the new uid the server
                    // reported.
                    destination.changeUid(LocalStore.movedUid(arguments[0], copy.getKey()), copy.getValue());
                }
                for (MessagingListener l : listeners) {
                    l.folderStatusChanged(account, arguments[1], destination.getUnreadMessageCount());
                }
            }
        } finally {
            // The remote folder is closed even when the command throws.
            remoteFolder.close();
        }
    }

    // ---------------------------------------------------------------- sending

    @Override
    public void sendMessage(Account account, long messageId) {
        // The messageId is not looked at; the whole outbox is sent.
        sendPendingMessages(account);
    }

    /**
     * Sends the mails of the account's outbox (in the mail database) through the account's
     * transport; a sent mail leaves the outbox. The first failure stops sending, and the mail
     * stays in the outbox.
     */
    @Override
    public synchronized void sendPendingMessages(Account account) {
        for (MessagingListener l : listeners) {
            l.sendPendingMessagesStarted(account);
        }
        // Synchronized on the singleton, so two sends cannot run over the same outbox at once and
        // send a mail twice.
        Cursor outbox = null;
        Cursor mails = null;
        Transport transport = null;
        try {
            // The outbox is found in the mail database by account id and folder type, not through
            // the local store.
            outbox = MailProviderClient.getFolder(account.getId(), FolderHelper.FOLDER_TYPE_OUTBOX);
            if (outbox != null && outbox.moveToFirst()) {
                mails = MailProviderClient.getAllMails(outbox.getLong(outbox.getColumnIndex("_id")), true, true, null);
                while (mails != null && mails.moveToNext()) {
                    // The transport is created only when there is a mail to send, so an empty
                    // outbox opens no connection.
                    if (transport == null) {
                        transport = Transport.getInstance(account);
                    }
                    ((SmtpTransport) transport).sendMessage(mails);
                    // A mail is removed only after sendMessage returns; if it throws, the loop
                    // ends and this mail and all later ones stay in the outbox.
                    MailProviderClient.removeMail(mails.getLong(mails.getColumnIndex("_id")));
                }
            }
            // Completion is reported even when there is no outbox row or it is empty.
            for (MessagingListener l : listeners) {
                l.sendPendingMessagesCompleted(account);
            }
            // A sticky post, so a subscriber that registers later still receives the latest
            // result.
            EventBus.getDefault().postSticky(new MessageSentCompletedEvent(account));
        } catch (MessagingException | RuntimeException e) {
            Timber.e(e, "Sending failed");
            // Runtime errors are caught as well, so listeners and the failed event are notified of
            // them.
            for (MessagingListener l : listeners) {
                l.sendPendingMessagesFailed(account, e.getMessage());
            }
            EventBus.getDefault().postSticky(new MessageSentFailedEvent(account, e.getMessage()));
        } finally {
            Io.closeQuietly(mails);
            Io.closeQuietly(outbox);
            // Closed only if the loop reached a mail and created a transport.
            if (transport != null) {
                transport.close();
            }
        }
    }

    // ---------------------------------------------------------------- push

    @Override
    public boolean setupPushing(Account account, boolean forceRegisterOnServer) {
        try {
            Store store = account.getRemoteStore();
            // Returns false when the store cannot push or the account's push mode is NONE.
            if (!store.isPushCapable() || account.getFolderPushMode() == Account.FolderMode.NONE) {
                return false;
            }
            List<String> names = new ArrayList<String>();
            for (LocalStore.LocalFolder folder : account.getLocalStore().getPersonalNamespaces(false)) {
                // Only FIRST_CLASS folders are pushed, the class that setFolderSyncState(true)
                // gives a folder.
                if (folder.getPushClass() == Folder.FolderClass.FIRST_CLASS) {
                    names.add(folder.getName());
                }
            }
            Pusher pusher = store.getPusher(null);
            // With no folders to watch or no pusher, nothing is started or stored.
            if (names.isEmpty() || pusher == null) {
                return false;
            }
            pusher.start(names, forceRegisterOnServer);
            // Stored under the account uuid so stopPushing and removePusher can find it.
            pushers.put(account.getUuid(), pusher);
            return true;
        } catch (MessagingException e) {
            Timber.e(e, "Could not set up push for %s", account.getUuid());
            return false;
        }
    }

    @Override
    public void stopPushing(Account account) {
        // The entry stays in the map, so getPushers still returns this pusher; removePusher is
        // what drops it.
        Pusher pusher = pushers.get(account.getUuid());
        if (pusher != null) {
            pusher.stop();
        }
    }

    @Override
    public void removePusher(Account account) {
        Pusher pusher = pushers.remove(account.getUuid());
        if (pusher != null) {
            pusher.stop();
        }
    }

    @Override
    public void stopAllPushing() {
        // Each available account's pusher is stopped but stays in the map.
        for (Account account : Preferences.getPreferences(MailApplication.app).getAvailableAccounts()) {
            stopPushing(account);
        }
    }

    @Override
    public Collection<Pusher> getPushers() {
        // A live view of the map's values, so later setup and removal calls show up in it.
        return pushers.values();
    }

    /**
     * Gives the local store's free space back.
     */
    public void compressDatabase(Account account) {
        try {
            // Failures are logged and not passed to the caller.
            account.getLocalStore().compact();
        } catch (MessagingException e) {
            Timber.e(e, "Could not compress the store of %s", account.getUuid());
        }
    }
}
