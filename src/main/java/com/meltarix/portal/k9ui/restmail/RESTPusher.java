/*
 * Registers and unregisters one account's mailbox for server-side mail push over the REST API, and
 * tracks whether that registration is in place. start() or refresh() register only when the device
 * has a cloud-messaging registration but the account is not yet push-registered, unless start() is
 * forced. Registration PUTs a JSON subscription to the push subscription URI; stop() DELETEs it.
 * The per-account "registered for push" flag held by RESTPushRegistrar changes only after a server
 * call succeeds, so a logged failure leaves it as it was and the next refresh() can retry.
 */
package com.meltarix.portal.k9ui.restmail;

import android.database.Cursor;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Pusher;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RESTPusher implements Pusher {

    private static final String PARAM_PUSHRECEIVERURN = "pushReceiverURN";
    private static final String PARAM_CLIENT_ID = "clientId";
    private static final String PARAM_NOTIFICATION_TYPE = "notificationType";
    private static final String TYPE_MAIL = "MAIL";
    private static final String PARAM_FOLDER_IDS = "folderIds";

    private final Account account;
    private final RESTStore store;
    /**
     * Time of the last registration attempt, in System.currentTimeMillis() units; stays 0 until
     * start() or refresh() registers for the first time.
     */
    private long lastRefresh = 0;
    /**
     * Folder list from the most recent start(), kept so refresh() can re-register the same
     * folders; null until start() has run.
     */
    private List<String> folderNames;
    /**
     * Handed out by getRefreshInterval(); 1,800,000 is 30 minutes if read in the millisecond units
     * stored in lastRefresh.
     */
    private static final int RETRY_INTERVAL = 1800000;

    public RESTPusher(RESTStore store) {
        this.store = store;
        this.account = store.getAccount();
    }

    @Override
    public void start(List<String> foldersToSyncNotifications, boolean forceReRegister) {
        this.folderNames = foldersToSyncNotifications;
        // forceReRegister bypasses the check, so a forced call registers again even when the
        // account is already push-registered or cloud messaging is not set up.
        if (needsToRegister() || forceReRegister) {
            Timber.d("Registering for REST push: " + account.getEmail());
            // The timestamp is set before the request is sent, so it records the attempt whether
            // or not registration then succeeds.
            setLastRefresh(System.currentTimeMillis());
            registerFoldersforPush();
        } else {
            Timber.d("Skipping registration for REST push: " + account.getEmail());
        }
    }

    /**
     * True only when the device has a cloud-messaging registration and this account lacks a push
     * registration; without the first, the server would have no receiver to push to.
     */
    private boolean needsToRegister() {
        return (RESTPushRegistrar.isRegisteredForCloudMessaging(MailApplication.app) && !RESTPushRegistrar
                .isRegisteredForPush(MailApplication.app, account));
    }

    private void registerFoldersforPush() {
        try {
            // A false result, such as no subscription URI, and an exception both leave the
            // registered flag unset, so the next refresh() tries again.
            boolean success = registerOnServer();
            if (success) {
                RESTPushRegistrar.setRegisteredForPush(MailApplication.app, account, true);
            }
        } catch (ClientProtocolException e) {
            Timber.e(e, "ClientProtocolException during registration on push server");
        } catch (JSONException e) {
            Timber.e(e, "JSONException during registration on push server");
        } catch (IOException e) {
            Timber.e(e, "IOException during registration on push server");
        } catch (MessagingException e) {
            Timber.e(e, "MessagingException during registration on push server");
        }
    }

    /**
     * Synchronized so concurrent registrations through this pusher run one at a time. Returns
     * false when no subscription URI or REST manager is available; request failures come back as
     * exceptions.
     */
    private synchronized boolean registerOnServer()
            throws JSONException, ClientProtocolException, IOException, MessagingException {
        InputStream responseStream = null;

        // make sure we are logged in
        store.loginIfNeeded();
        // The subscription URI comes from the login data, which is why loginIfNeeded() must run
        // first.
        final String serviceUri = store.getLoginLogic().getPacs().getPushSubscriptionUri();

        if (serviceUri == null) {
            Timber.e("No ServiceUri available, cannot register on Server\u2026");
            return false;
        }
        Timber.v("RestPusher: registerOnServer w. serviceUri: " + serviceUri);

        Timber.d("registering for account: " + account);
        Timber.d("registering for folders (count): " + (folderNames != null ? folderNames.size() : "0"));

        // Example body: {"clientId":"<account
        // uuid>","notificationType":"MAIL","pushReceiverURN":"<device URN>","folderIds":"12,34"};
        // folderIds is left out when no folder resolves.
        JSONObject paramPush = new JSONObject();
        paramPush.put(PARAM_CLIENT_ID, account.getUuid());
        paramPush.put(PARAM_NOTIFICATION_TYPE, TYPE_MAIL);
        paramPush.put(PARAM_PUSHRECEIVERURN, RESTPushRegistrar.getCloudMessagingURN(MailApplication.app));

        StringBuilder foldersToNotify = new StringBuilder();

        String folderId = null;
        // Each name is looked up in the local provider; a name with no matching row adds nothing.
        // The cursor is closed in finally even if reading the uid throws.
        for (String folderName : folderNames) {
            Cursor cursor = null;
            try {
                cursor = MailProviderClient.getFolder(account.getId(), folderName);
                if (cursor != null && cursor.moveToFirst()) {
                    // Stored uids carry a "Folder/" prefix that the server does not take here, so
                    // "Folder/12" is sent as "12".
                    folderId = cursor.getString(cursor.getColumnIndex("uid")).replace("Folder/",
                            "");
                    Timber.d("Adding folderId for Push: " + folderId);
                    foldersToNotify.append(folderId).append(",");
                }
            } finally {
                Io.closeQuietly(cursor);
            }
        }
        // Every id is followed by a comma, so ids 12 and 34 produce "12,34,"; the substring below
        // trims it to "12,34".
        String notificationFolders = foldersToNotify.toString();
        if (!TextUtils.isEmpty(notificationFolders)) {
            // strip the trailing comma
            paramPush.put(PARAM_FOLDER_IDS, notificationFolders.substring(0, notificationFolders.length() -1));
        }

        StringEntity paramStringEntity = new StringEntity(paramPush.toString(), "UTF-8");

        try {
            // TODO: reuse request helper here

            // login to Server if needed
            RESTManager restManager = ((RESTStore) account.getRemoteStore()).getRESTManagerAndLoginIfNecessary();

            // do the push registration
            if (restManager != null) {
                // A PUT whose expected status is 204 No Content; the response body is not used,
                // and the stream is closed in finally.
                responseStream = restManager.doRawPutRequest(serviceUri, "application/json", paramStringEntity, null,
                        HttpStatus.SC_NO_CONTENT, true, "application/json");
            } else {
                // No REST manager means no request was sent, so the registration is reported as
                // not done.
                return false;
            }
        } finally {
            Io.closeQuietly(responseStream);
        }

        Timber.d("registerOnServer(): Successfully registered for push at our server: " + account.getEmail());
        // Reaching here means the PUT returned without throwing, which the caller treats as
        // success.
        return true;
    }

    /**
     * Removes the subscription with a DELETE on the subscription URI, naming this device by its
     * receiver URN in the query. Returns false when no subscription URI or REST manager is
     * available.
     */
    public boolean stopOnServer ()
            throws JSONException, IOException, MessagingException {
        InputStream responseStream = null;

        // make sure we are logged in
        store.loginIfNeeded();
        final String serviceUri = store.getLoginLogic().getPacs().getPushSubscriptionUri();

        if (serviceUri == null) {
            Timber.e("No ServiceUri available, cannot unregister from the Server\u2026");
            return false;
        }
        Timber.v("RestPusher: stopOnServer w. serviceUri: " + serviceUri);

        Timber.d("unregistering for account: " + account);

        // The device is named in the query, e.g. "<subscription URI>?pushReceiverURN=<device
        // URN>", so only this device's subscription is targeted.
        final String unsubscribeUri = serviceUri + "?" + PARAM_PUSHRECEIVERURN + "=" + RESTPushRegistrar.getCloudMessagingURN(MailApplication.app);

        try {
            // login to Server if needed
            RESTManager restManager = ((RESTStore) account.getRemoteStore()).getRESTManagerAndLoginIfNecessary();

            // undo the push registration
            if (restManager != null) {
                // DELETE expecting 204 No Content; as with registration, only the status matters
                // and the stream is closed in finally.
                responseStream = restManager.doRawDeleteRequest(unsubscribeUri, HttpStatus.SC_NO_CONTENT, "application/json");
            } else {
                return false;
            }
        } finally {
            Io.closeQuietly(responseStream);
        }

        Timber.d("stopOnServer(): Successfully unregistered for push at our server: " + account.getEmail());
        return true;
    }

    @Override
    public void stop() {
        try {
            // The registered flag is cleared only after a confirmed unsubscribe; on an exception
            // it stays set and the error is only logged.
            boolean success = stopOnServer();
            if (success) {
                RESTPushRegistrar.setRegisteredForPush(MailApplication.app, account, false);
            }
        } catch (ClientProtocolException e) {
            Timber.e(e, "ClientProtocolException during registration on push server");
        } catch (JSONException e) {
            Timber.e(e, "JSONException during registration on push server");
        } catch (IOException e) {
            Timber.e(e, "IOException during registration on push server");
        } catch (MessagingException e) {
            Timber.e(e, "MessagingException during registration on push server");
        }
    }

    @Override
    public void refresh() {
        // Same condition as start(), so refresh() does nothing while the account is still
        // push-registered.
        if (needsToRegister()) {
            Timber.d("Refreshing registration for REST push: " + account.getEmail());

            // start() with false re-checks needsToRegister() and sets the timestamp once more
            // before registering with the stored folder list.
            setLastRefresh(System.currentTimeMillis());
            // TODO use always true? or just exchange and then use false?
            start(folderNames, false);
        } else {
            Timber.d("Skipping refresh for REST push: " + account.getEmail());
        }
    }

    @Override
    public int getRefreshInterval() {
        // Constant; the interval does not depend on lastRefresh or on earlier failures.
        return RETRY_INTERVAL;
    }

    @Override
    public void setLastRefresh(long lastRefresh) {
        this.lastRefresh = lastRefresh;

    }

    @Override
    public long getLastRefresh() {
        return lastRefresh;
    }
}
