/*
 * Builds RxJava Observables for mail operations, choosing the REST or IMAP command class from each
 * account's isUsingRestStore flag. Body downloads are deduplicated per mail id through a map.
 * While an entry is present, repeated requests return the same cached Observable, so its
 * subscribers share a single command result. The finallyDo hook removes the entry when the
 * download terminates, so a later request builds a new command. Folder commands are not cached,
 * and every factory method returns null when no account is found.
 */
package com.meltarix.portal.commands.mail;

import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.commands.mail.imap.AddFolderImapCommand;
import com.meltarix.portal.commands.mail.imap.DeleteFolderImapCommand;
import com.meltarix.portal.commands.mail.imap.DownloadBodyImapCommand;
import com.meltarix.portal.commands.mail.imap.RenameFolderImapCommand;
import com.meltarix.portal.commands.mail.rest.AddFolderRestCommand;
import com.meltarix.portal.commands.mail.rest.DeleteFolderRestCommand;
import com.meltarix.portal.commands.mail.rest.DownloadBodyRestCommand;
import com.meltarix.portal.commands.mail.rest.RenameFolderRestCommand;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.functions.Action0;

import timber.log.Timber;

public class CommandFactory {
    /**
     * Keys are mail ids and values are the shared cached download Observables; entries live from
     * creation until their download terminates.
     */
    private final Map<Long, Observable> bodyDownloadCommandCache = new HashMap<>();

    /**
     * Returns null when the mail row or its account is missing; nothing is cached in that case, so
     * the next call looks the mail up again.
     */
    public Observable createBodyDownloadCommand(final long mailId) {
        Observable commandObservable;

        if (bodyDownloadCommandCache.containsKey(mailId)) {
            Timber.d("Cache hit " + mailId);
            commandObservable = bodyDownloadCommandCache.get(mailId);
        } else {
            Cursor cursor = null;
            AsyncCommand command = null;
            commandObservable = null;
            try {
                // Only the account_uid column is needed, to find which account owns the mail.
                cursor = MailProviderClient.getMailExtended(mailId, new String[]{"account_uid"});
                // moveToFirst is false for an empty cursor, which leaves the result null.
                if (cursor != null && cursor.moveToFirst()) {
                    String accountUid = cursor.getString(cursor.getColumnIndex("account_uid"));
                    Account account = getAccount(accountUid);
                    if (account != null) {
                        if (account.isUsingRestStore()) {
                            command = new DownloadBodyRestCommand(account.getUuid(), mailId);
                        } else {
                            command = new DownloadBodyImapCommand(account, mailId);
                        }
                        // finallyDo sits before cache(), so the map entry is removed once, when
                        // the single shared upstream run terminates. cache() makes later
                        // subscribers replay that run's result instead of starting the command
                        // again.
                        commandObservable = command.asyncObservable().finallyDo(new Action0() {
                            @Override
                            public void call() {
                                bodyDownloadCommandCache.remove(mailId);
                                Timber.d("Remove command from cache " + mailId);
                            }
                        }).cache();

                        // Stored only after cache() is applied, so every caller that finds this
                        // entry gets the same shared Observable.
                        bodyDownloadCommandCache.put(mailId, commandObservable);
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if the account lookup or
                // command creation throws.
                Io.closeQuietly(cursor);
            }

            // Logs null when no command was created.
            Timber.d("Created command " + command);
        }
        return commandObservable;
    }

    /**
     * Looks the account up by numeric id; the command itself receives only the ids, not the
     * Account.
     */
    public Observable createDeleteFolderCommand(final long accountId, final long folderId) {
        Account account = getAccount(accountId);
        Observable observable = null;
        if (account != null) {
            AsyncCommand<Boolean> command;
            if (account.isUsingRestStore()) {
                command = new DeleteFolderRestCommand(accountId, folderId);
            } else {
                command = new DeleteFolderImapCommand(accountId, folderId);
            }
            observable = command.asyncObservable();
        }
        return observable;
    }

    public Observable createAddFolderCommand(long accountId, long parentFolderId, String folderName) {
        Account account = getAccount(accountId);
        Observable observable = null;
        if (account != null) {
            AsyncCommand<Boolean> command;
            if (account.isUsingRestStore()) {
                command = new AddFolderRestCommand(folderName, accountId, parentFolderId);
            } else {
                command = new AddFolderImapCommand(folderName, accountId, parentFolderId);
            }
            observable = command.asyncObservable();
        }
        return observable;
    }

    public Observable createRenameFolderCommand(long accountId, final long folderId, String newFolderName) {
        Account account = getAccount(accountId);
        Observable observable = null;
        if (account != null) {
            AsyncCommand<Boolean> command;
            if (account.isUsingRestStore()) {
                command = new RenameFolderRestCommand(newFolderName, accountId, folderId);
            } else {
                command = new RenameFolderImapCommand(newFolderName, accountId, folderId);
            }
            observable = command.asyncObservable();
        }
        return observable;
    }

    /**
     * Both lookups are protected methods, so a subclass can supply accounts without going through
     * Preferences.
     */
    protected Account getAccount(String accountUid) {
        return Preferences.getPreferences(MailApplication.app).getAccount(accountUid);
    }

    protected Account getAccount(long accountId) {
        return Preferences.getPreferences(MailApplication.app).getAccount(accountId);
    }
}
