package com.meltarix.portal.helper;

import android.database.Cursor;
import android.text.format.DateFormat;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.helper.DateFormatter;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.ui.database.MailProviderClient;

/**
 * Helper class that synchronizes account, folder and e-mail information
 * between backend,  provider and database.
 */
public class ConversionHelper {

    /**
     * A temporary invalid account id, if the backend account id is transferred to a provider account id.
     * The invalid account id is used till the conversion between backend account id and provider account id
     * is successfully done.
     */
    private static final long INVALID_ACCOUNT_ID = -333L;

    /**
     * A temporary invalid folder id, if the backend folder id is transferred to a provider folder id.
     * The invalid folder id is used till the conversion between backend folder id and provider folder id
     * is successfully done.
     */
    private static final long INVALID_FOLDER_ID = -300L;

    /**
     * A temporary invalid mail id, if the backend mail id is transferred to a provider mail id.
     * The invalid mail id is used till the conversion between backend mail id and provider mail id
     * is successfully done.
     */
    private static final long INVALID_MAIL_ID = -444L;

    /**
     * Provider account id of the unified account.
     */
    private static final long UNIFIED_ACCOUNT_ID = -100L;

    /**
     * Account uid of the unified account.
     */
    private static final String UNIFIED_ACCOUNT_UID = "com.meltarix.portal.ui.database.MailProvider.unified_account";

    /**
     * Provides formatted date information.
     */
    private final java.text.DateFormat dateFormat;

    /**
     * Provides formatted time information.
     */
    private final java.text.DateFormat timeFormat;

    /**
     * Returns a new instance of {@code ConversionHelper}.
     *
     * @return New instance of {@code ConversionHelper}.
     */
    public static ConversionHelper getInstance() {
        // Each call builds a new helper, so the date and time formats are read again. An existing
        // instance keeps the formats it was created with, because both fields are final.
        return new ConversionHelper();
    }

    /**
     * Constructor that is responsible for initializing the {@code DateFormat} and {@code TimeFormat}.
     */
    private ConversionHelper() {
        // Both formats are taken from MailApplication.app, so the application object must be set
        // before the first getInstance call.
        dateFormat = DateFormatter.getDateFormat(MailApplication.app);
        timeFormat = DateFormat.getTimeFormat(MailApplication.app);
    }

    /**
     * Returns the account id assigned to an given account uid. If no account is found
     * then {@link #INVALID_ACCOUNT_ID} is returned.
     *
     * @param accountUid Uid of account that is searched for.
     * @return The account id (from provider as defined in account table).
     */
    public long getAccountId(final String accountUid) {
        Cursor account = null;
        // Stays INVALID_ACCOUNT_ID when the provider returns no cursor or no row, so callers must
        // check for -333 rather than for null.
        long defaultAccountId = INVALID_ACCOUNT_ID;

        try {
            account = MailProviderClient.getAccount(accountUid);

            if (account != null && account.moveToFirst()) {
                // Only the first row is read; further rows for the same uid are ignored.
                defaultAccountId = account.getLong(account.getColumnIndex("_id"));
            }
        } finally {
            // Closing in finally releases the cursor even when the query or the column read
            // throws.
            Io.closeQuietly(account);
        }

        return defaultAccountId;
    }

    /**
     * Looks the mail up by provider folder id and message uid. Returns INVALID_MAIL_ID (-444) when
     * no row is found.
     */
    public long getMailId(String messageUid, long accountId, long folderId) {
        Cursor message = null;
        long defaultMailId = INVALID_MAIL_ID;

        try {
            message = MailProviderClient.getMail(folderId, messageUid, new String[] {"_id"});

            if (message != null && message.moveToFirst()) {
                defaultMailId = message.getLong(message.getColumnIndex("_id"));
            }
        } finally {
            Io.closeQuietly(message);
        }

        return defaultMailId;
    }

    /**
     * Returns an account uid. If the provider account id belongs to a regular account the account uid of that account is returned.
     * If the provider account id belongs to the unified account then {@link #UNIFIED_ACCOUNT_UID} is returned.
     *
     * @param providerAccountId Provider id of an account.
     * @return The corresponding account uid.
     */
    public String getAccountUid(final long providerAccountId) {
        // The unified account id is answered with its fixed uid, without a provider query.
        if (providerAccountId == UNIFIED_ACCOUNT_ID) {
            return UNIFIED_ACCOUNT_UID;
        }

        // Stays null when the id has no account row, so callers of this method can receive null.
        String accountUid = null;
        Cursor accountCursor = null;

        try {
            accountCursor = MailProviderClient.getAccount(providerAccountId);

            if (accountCursor != null && accountCursor.moveToFirst()) {
                int columnIndex = accountCursor.getColumnIndex("uid");
                accountUid = accountCursor.getString(columnIndex);
            }
        } finally {
            Io.closeQuietly(accountCursor);
        }

        return accountUid;
    }

    public Account getAccountByUid(String accountUid) {
        return Preferences.getPreferences(MailApplication.app).getAccount(accountUid);
    }

    public Account getAccountById(long providerAccountId) {
        // When getAccountUid finds no row, a null uid is passed on to Preferences.getAccount.
        return Preferences.getPreferences(MailApplication.app).getAccount(getAccountUid(providerAccountId));
    }

    /**
     * Convenience method to check if a given account is using REST.
     *
     * @param accountId The account id check is performed for
     * @return True, if account is using REST, else false.
     */
    public boolean accountIsUsingRest(long accountId) {
        boolean result = false;

        Preferences preferences = Preferences.getPreferences(MailApplication.app);
        // The account lookup goes through the provider uid first. The result stays false when no
        // account is found for that uid.
        Account account = preferences.getAccount(getAccountUid(accountId));

        if (account != null) {
            result = account.isUsingRestStore();
        }

        return result;
    }

    /**
     * Returns the provider id of an backend folder which is uniquely identified via the
     * provider account id of a given account and the backend folder id.
     * {@link #INVALID_FOLDER_ID} is returned, if no folder is found in the provider database.
     *
     * @param backendFolderId Unique id of a folder on backend side.
     * @param providerAccountId Unique id of an account (got from provider database).
     * @return The unique id of an folder from the provider database (Same as _id within
     * the folder table of the provider database).
     */
    public long getFolderId(final long providerAccountId, final long backendFolderId) {
        Cursor folder = null;
        // Stays INVALID_FOLDER_ID (-300) when the account and backend id pair has no row. Only the
        // first row is used.
        long defaultFolderId = INVALID_FOLDER_ID;

        try {
            folder = MailProviderClient.getFolder(providerAccountId, backendFolderId);

            if (folder != null && folder.moveToFirst()) {
                defaultFolderId = folder.getLong(folder.getColumnIndex("_id"));
            }
        } finally {
            Io.closeQuietly(folder);
        }

        return defaultFolderId;
    }

    /**
     * Returns the provider id of an backend folder which is uniquely identified via the
     * provider account id of a given account and the folder path.
     * {@link #INVALID_FOLDER_ID} is returned, if no folder is found in the provider database.
     *
     * @param backendFolderPath Path of a folder on backend side.
     * @param providerAccountId Unique id of an account (got from provider database).
     * @return The unique id of an folder from the provider database (Same as _id within
     * the folder table of the provider database).
     */
    public long getFolderId(long providerAccountId, String backendFolderPath) {
        Cursor folder = null;
        // Same rule as the backend-id overload: -300 when nothing matches, otherwise the first
        // row's _id.
        long defaultFolderId = INVALID_FOLDER_ID;

        try {
            folder = MailProviderClient.getFolder(providerAccountId, backendFolderPath);

            if (folder != null && folder.moveToFirst()) {
                defaultFolderId = folder.getLong(folder.getColumnIndex("_id"));
            }
        } finally {
            Io.closeQuietly(folder);
        }

        return defaultFolderId;
    }

    /**
     * Returns the folder path of an id from the provider database.
     * {@code null} is returned, if no folder with those id is found in the provider database.
     *
     * @param providerFolderId Unique id of a folder from provider database.
     * @return The folder path.
     */
    public String getFolderPath(final long providerFolderId) {
        Cursor folder = null;
        // Stays null when no folder row exists for the id.
        String defaultFolderPath = null;

        try {
            folder = MailProviderClient.getFolder(providerFolderId);

            if (folder != null && folder.moveToFirst()) {
                defaultFolderPath = folder.getString(folder.getColumnIndex("path"));
            }
        } finally {
            Io.closeQuietly(folder);
        }

        return defaultFolderPath;
    }

    /**
     * Returns a date format.
     *
     * @return A date format.
     */
    public java.text.DateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Returns a time format.
     *
     * @return A time format.
     */
    public java.text.DateFormat getTimeFormat() {
        return timeFormat;
    }
}
