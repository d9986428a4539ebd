package com.meltarix.portal.k9ui.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.melletix.k9.mail.MessagingException;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.k9ui.restmail.RESTManager;
import com.meltarix.portal.k9ui.restmail.RESTStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * A database for storing domain names which are trusted for Mailserver - Mailclient communications.
 * It helps not to call the server each time a new not known domain is seen.
 * Domains not found locally are queued by {@link #isTrustedEmail(String)} and checked online
 * by {@link #processPendingDomainsAsync(Account)}.
 *
 */
public class DomainNamesDatabase extends SQLiteOpenHelper {

    /**
     * Helper class to indicate an EmigCheck is done.
     */
    public static class EmigEvent { }

    /**
     * Listener to receive the domain name once its EMIG check is done.
     */
    public interface DomainCheckListener {
        void onDomainChecked(String domainName);
    }

    private static final int ALL_DOMAINS_LIST_LENGTH = 500;
    private static final String DB_NAME = "domains";
    private static final String TABLE_DOMAINS = "domains";
    private static final String COLUMN_DOMAINS_NAME = "name";
    private static final String COLUMN_DOMAINS_EMIG = "isEMIG";
    /**
     * The unique name is what lets CONFLICT_REPLACE in addDomains overwrite a row instead of
     * adding a duplicate. The flag is stored as 1 or 0.
     */
    private static final String DB_CREATE =
            "create table " + TABLE_DOMAINS + " ("
                + COLUMN_DOMAINS_NAME + " text unique not null, "
                + COLUMN_DOMAINS_EMIG + " int not null);";
    /**
     * Raising this runs onUpgrade, which drops every stored domain.
     */
    private static final int SCHEMA_VERSION = 3;

    /**
     * Key for shared preferences to store persistent informations in.
     */
    public static final String PREFS = "DomainNamesDatabasePrefs";
    /**
     * Key for the long value when the domain was checked the last time.
     */
    public static final String LAST_TIME_CHECKED = "last_check_time";
    /**
     * The check time in msec.
     */
    public static final int EMIG_CHECK_TIMEOUT = 24 * 60 * 60 * 1000;  // 24 Hours

    /**
     * These URLs are static and are overwritten by updateServiceURLs. The last REST account's URIs
     * apply to every later request until another account replaces them.
     */
    protected static String TOP_TRUSTED_URL = "https://trustcheck.example/1/rest/Domains/Top/Trusted/";
    protected static String SINGLE_TRUSTED_URL = "https://trustcheck.example/1/rest/EmigTrustClassification/";

    /* A map with all emails to convert to domains and check their trusted state */
    private final Map<String, String> pendingDomainsToEmail = new ConcurrentHashMap<>();

    protected static DomainNamesDatabase instance;

    public DomainNamesDatabase(Context context) {
        super(context, DB_NAME, null, SCHEMA_VERSION);
    }

    /**
     * Uses the application context so the shared instance holds no Activity. With a null context
     * and no instance yet, this returns null.
     */
    public static synchronized DomainNamesDatabase getInstance(Context context) {
        if (instance == null && context != null && context.getApplicationContext() != null) {
            instance = new DomainNamesDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DB_CREATE);
        database.execSQL("CREATE INDEX IF NOT EXISTS domain_index ON " + TABLE_DOMAINS + " (" + COLUMN_DOMAINS_NAME + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every upgrade, from any old version, drops and recreates the table. The rows are only a
        // cache that updateDomainList refills, and the steps must match onCreate.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DOMAINS);
        database.execSQL(DB_CREATE);
        database.execSQL("CREATE INDEX IF NOT EXISTS domain_index ON " + TABLE_DOMAINS + " (" + COLUMN_DOMAINS_NAME + ")");
    }

    /**
     * Updates the list of all valid PAYMAIL domain names to be used for checking an email, if it is EMIG
     *
     * @param account The account to check the list. This is important because use different URLs for emails checking and found to this account.
     *                The URL will be retrieved from the PACS. If no service URL was given this given account, then the default service will be used.
     *                If the account is null, just the default service will be taken!
     */
    public void updateDomainListAsynchronously(final Account account) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateDomainList(account);
                return null;
            }
        }.execute();
    }

    /**
     * Updates the list of all valid PAYMAIL domain names to be used for checking an email, if it is EMIG
     *
     * @param account The account to check the list. This is important because use different URLs for emails checking and found to this account.
     *                The URL will be retrieved from the PACS. If no service URL was given this given account, then the default service will be used.
     *                If the account is null, just the default service will be taken!
     */
    public  void updateDomainList(Account account) {
        Timber.d("Try to update trusted domain list for " + account);
        // This must run before the URL is built so the account's own URI is used.
        updateServiceURLs(account);
        try {
            // doEMIGRequest returns null on any failure. The table is then left untouched, so old
            // entries are kept until a 200 response with a body arrives. With 500 the request is
            // ".../Top/Trusted/500".
            Response httpResponse = doEMIGRequest(TOP_TRUSTED_URL + ALL_DOMAINS_LIST_LENGTH);
            if (httpResponse != null && httpResponse.code() == HttpURLConnection.HTTP_OK && httpResponse.body() != null) {
                SQLiteDatabase database = getWritableDatabase();
                if (database != null) {
                    try {
                        // Between this delete and the inserts below, lookups find nothing, and
                        // isTrustedEmail queues those domains as pending.
                        database.execSQL("DELETE FROM " + TABLE_DOMAINS);
                    } catch (SQLException e) {
                        Timber.e(e,"error cleaning the domains database");
                    }
                    parseEmigServiceResponseToDatabase(httpResponse);
                }
            }
        } catch (IllegalArgumentException e) {
            Timber.e(e,"Wrong service URI to update EMIG domains in PACS");
        }
    }

    private void parseEmigServiceResponseToDatabase(Response httpResponse) {
        if (httpResponse != null && httpResponse.code() == HttpURLConnection.HTTP_OK && httpResponse.body() != null) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.body().byteStream()));
                String responseLine;
                for (; (responseLine = bufferedReader.readLine()) != null;) {
                    int colonIndex = responseLine.indexOf(':');
                    if (colonIndex > 0) {
                        String domain = responseLine.substring(0, colonIndex);
                        String[] splittedDomain = domain.split("@");
                        if (splittedDomain.length > 1) {
                            domain = splittedDomain[1];
                        }
                        boolean isEmigDomain = false;
                        if (colonIndex + 1 < responseLine.length()) {
                            isEmigDomain = Boolean.parseBoolean(responseLine.substring(colonIndex + 1).trim());
                        }
                        addDomain(domain, isEmigDomain);
                    }
                }
            } catch (IOException e) {
                Timber.e(e, "error parsing EMIG response");
            } finally {
                IOUtils.closeQuietly(httpResponse.body());
            }
        }
    }

    /**
     * Add the given domain to the database and its emig sate.
     */
    public void addDomain(String domain, boolean isEMIG) {
        HashMap<String, Boolean> emigByDomain = new HashMap<>();
        emigByDomain.put(domain, isEMIG);
        addDomains(emigByDomain);
    }

    /**
     * Adds the given domain names to the database at once.
     *
     * @param emigByDomain All given domains of the map with their trusted states will be added to the
     *                   database.
     */
    public void addDomains(Map<String, Boolean> emigByDomain) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        if (writableDatabase == null) {
            Timber.d("Cannot store trusted domain, no database found");
        } else {
            // All entries commit together. Errors on a single insert are caught inside the loop,
            // so the rest still commit. A null flag fails while unboxing outside the inner try,
            // which rolls back the whole batch and throws.
            writableDatabase.beginTransaction();
            try {
                for (Map.Entry<String, Boolean> entry : emigByDomain.entrySet()) {
                    String domain = entry.getKey();
                    boolean isEMIG = entry.getValue();
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put(COLUMN_DOMAINS_NAME, domain);
                        cv.put(COLUMN_DOMAINS_EMIG, (isEMIG) ? 1 : 0);
                        // The name column is unique, so a repeated domain replaces its row and
                        // updates the flag.
                        writableDatabase.insertWithOnConflict(TABLE_DOMAINS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    } catch (SQLException e) {
                        Timber.w(e, "Cannot update ");
                    } catch (Exception e) {
                        Timber.w(e, "Cannot update due to non-SQL exception ");
                    }
                }
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * Checks if the account has still pending domains to check and starts a request in the background.
     * Immdiately returns.
     *
     * @param account The account to check the pending domains against.
     */
    public void processPendingDomainsAsync(final Account account) {
        // Each call starts a new thread. A domain leaves the queue before its online check. If the
        // check fails, the domain is stored as untrusted, so isTrustedEmail will not queue it
        // again until updateDomainList clears the table.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Boolean> emigByDomain = new HashMap<String, Boolean>();
                for (Map.Entry<String, String> entry : pendingDomainsToEmail.entrySet()) {
                    String domain = entry.getKey();
                    String email = entry.getValue();
                    pendingDomainsToEmail.remove(domain);
                    boolean isEmigDomain = false;
                    try {
                        isEmigDomain = checkEmailOnline(account, email);
                    } catch (MessagingException e) {
                        Timber.d(e, "wrong account given to check the trusted domain");
                    }
                    emigByDomain.put(domain, isEmigDomain);
                }
                // An empty queue gives an empty transaction and changes nothing.
                addDomains(emigByDomain);
            }
        }).start();
    }

    /**
     * Returns a boolean if the domain of the email is known as trusted PAYMAIL domain server.
     * Just looks in the local database and does no online check.
     * Unknown domains are queued for {@link #processPendingDomainsAsync(Account)}.
     * Checks can be done by {@link #updateDomainList(Account)}.
     *
     * @param emailToCheck The email to check.
     * @return isEmigDomain
     *      {code}true{code} if the the email given belong to a known EMIG domain server.<p/>
     *      {code}false{code} if the the email given belong to a domain server other than known EMIG.<p/>
     */
    public boolean isTrustedEmail(String emailToCheck) {
        boolean isEmigDomain = false;
        if (emailToCheck != null) {
            String[] splittedEmail = emailToCheck.split("@");
            if (splittedEmail.length >= 2) {
                String domainToCheck = splittedEmail[1];
                // try to get from database first
                SQLiteDatabase readableDatabase = getReadableDatabase();
                if (readableDatabase == null) {
                    Timber.d("Could not access trusted domain DB");
                } else {
                    Cursor cursor = null;
                    try {
                        // check that the domain is in the DB by name
                        cursor = readableDatabase.query(
                                TABLE_DOMAINS,
                                new String[]{COLUMN_DOMAINS_NAME, COLUMN_DOMAINS_EMIG},
                                COLUMN_DOMAINS_NAME + " = ?",
                                new String[]{domainToCheck},
                                null, null, null);
                        // The lookup is an exact, case-sensitive text match. An unknown domain
                        // returns false now and is queued; a later address on the same domain
                        // replaces the queued email.
                        if (cursor.moveToFirst()) {
                            int emigColumnIndex = cursor.getColumnIndex(COLUMN_DOMAINS_EMIG);
                            isEmigDomain = cursor.getInt(emigColumnIndex) == 1;
                        } else {
                            // store in queue for the next time.
                            pendingDomainsToEmail.put(domainToCheck, emailToCheck);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return isEmigDomain;
    }

    /**
     * Returns a boolean if the domain of the email is known as trusted PAYMAIL domain server.
     * This always asks the server.
     *
     * @param account The account to check the email against. This is important because use different URLs for emails checking and found to this account.
     *                The URL will be retrieved from the PACS. If no service URL was given this given account, then the default service will be used.
     *                If the account is null, just the default service will be taken!
     * @param emailToCheck The email to check.
     * @return isEmigDomain
     *      {code}true{code} if the the email given belong to a known EMIG domain server.<p/>
     *      {code}false{code} if the the email given belong to a domain server other than known EMIG.<p/>
     * @throws MessagingException If the response could not be read or the service URI is wrong.
     */
    protected boolean checkEmailOnline(Account account, String emailToCheck) throws MessagingException {
        boolean isEmigDomain = false;

        updateServiceURLs(account);

        Response httpResponse = null;
        try {
            // The address is appended to the URL, percent-encoded except for '@' and '+'.
            httpResponse = doEMIGRequest(SINGLE_TRUSTED_URL + Uri.encode(emailToCheck, "@+"));
            if (httpResponse != null && httpResponse.code() == HttpURLConnection.HTTP_OK && httpResponse.body() != null) {
                String emigString = IOUtils.toString(httpResponse.body().byteStream());
                // Only a body that trims to "true" (any case) counts as trusted. A non-200 or
                // missing response yields false without an exception.
                if (emigString != null && Boolean.parseBoolean(emigString.trim())) {
                    isEmigDomain = true;
                }
            }
        } catch (IOException e) {
            // Failures reading the body surface as MessagingException. processPendingDomainsAsync
            // then stores the domain as untrusted.
            throw new MessagingException("error checking an email for trusted", e);
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Wrong service URI to update EMIG domains in PACS", e);
        } finally {
            if (httpResponse != null) {
                IOUtils.closeQuietly(httpResponse.body());
            }
        }

        return isEmigDomain;
    }

    /**
     * @param account The account to check the email against. This is important because use different URLs for emails checking.
     *                The URL will be retrieved from the PACS. If no service URL was given this given account, then the default service will be used.
     *                If the account is null, just the default service will be taken.
     */
    private static void updateServiceURLs(Account account) {
        // Only accounts using the REST store change the URLs. A null URI keeps the previous value.
        // Only MessagingException is caught here; any other exception reaches the caller.
        if (account != null && account.isUsingRestStore()) {
            try {
                RESTStore remoteStore = (RESTStore)account.getRemoteStore();
                final RESTManager restManagerAndLoginIfNecessary = remoteStore.getRESTManagerAndLoginIfNecessary();
                if (restManagerAndLoginIfNecessary != null &&
                        restManagerAndLoginIfNecessary.getLoginLogic() != null &&
                        restManagerAndLoginIfNecessary.getLoginLogic().getPacs() != null) {
                    PersonalAgentContext pacs = restManagerAndLoginIfNecessary.getLoginLogic().getPacs();
                    if (pacs != null) {
                        if (pacs.getEmigTrustClassificationUri() != null) {
                            SINGLE_TRUSTED_URL = pacs.getEmigTrustClassificationUri();
                        }
                        if (pacs.getEMIGServiceTopAllUri() != null) {
                            TOP_TRUSTED_URL = pacs.getEMIGServiceTopAllUri();
                        }
                    }
                }
            } catch (MessagingException e) {
                Timber.e(e,"error updating the service URIs");
            }
        }
    }

    /**
     * Does a simple GET request to the given URL and returns the answer.
     *
     * @param requestUrl The URL to do the GET request.
     * @return httpResponse The GET response if it was successful.<p/>
     *      Returns {code}null{code} if the request was not successful or the url does not match wellformed.
     */
    protected Response doEMIGRequest(String requestUrl) {
        // This fixed version goes into both headers, e.g. "<app>/5.5.5 <http.agent>". The fallback
        // "Android" is used when that property is unset.
        String versionName = "5.5.5";
        String userAgentName = MailApplication.app.getString(R.string.xuiapp);

        Response httpResponse = null;
        OkHttpClient okHttpClient = new OkHttpClient();

        // request the EMIG service
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(requestUrl);
            requestBuilder.addHeader("User-Agent", userAgentName + "/" + versionName + " " + System.getProperty("http.agent", "Android"));
            requestBuilder.addHeader("X-UI-APP", userAgentName + "/" + versionName);
            Request request = requestBuilder.build();
            // This call blocks until the response arrives, so callers run it off the main thread.
            httpResponse = okHttpClient.newCall(request).execute();
        } catch (Exception e) {
            Timber.e(e, "error requesting EMIG domain list from server");
        }

        return httpResponse;
    }
}
