/*
 * Synchronizes an account's sender addresses with a remote account-info service over HTTP.
 * fetchAndSaveIdentities calls fetchIdentities, which logs in first if no session data is cached,
 * GETs the address list as JSON and turns each active entry into an Identity. The saver then
 * replaces the account's stored identities and copies the default sender's name and address onto
 * the Account before saving it. updateIdentity PUTs one identity's fields back to the service.
 * Both requests go through the LoginLogic passed in and build their endpoint from the same base
 * URI.
 */
package com.meltarix.portal.k9ui.utils;

import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.helper.Utility;
import com.meltarix.portal.model.Identity;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ServerSideIdentitiesManager {

    /**
     * The account's id keys the stored identities, and its name and email are overwritten from the
     * default sender.
     */
    private final Account account;
    private final LoginLogic loginLogic;
    /**
     * Media types for the two JSON shapes exchanged: the full address list requested on GET
     * through Accept, and a single address sent on PUT through Content-Type.
     */
    public static final String CONTENT_TYPE_MAILADDRESSES_JSON = "application/vnd.ui.trinity.mailaddresses+json";

    public static final String CONTENT_TYPE_MINIMAL_MAILADDRESS = "application/vnd.ui.trinity.minimalmailaddress+json";

    /**
     * JSON keys read from each entry of the address array and written back in the PUT body.
     * getString and getBoolean throw JSONException on a missing key, so required keys must match
     * the service's field names exactly.
     */
    public static final String EMAIL_ADRESS_ISDEFAULT_SENDER_KEY = "defaultSenderAddress";
    public static final String EMAIL_ADDREEE_ISDEFAULT_RECEIVER_KEY = "defaultReceiverAddress";
    public static final String EMAIL_ADRESS_STATE_ACTIVE = "ACTIVE";

    public static final String EMAIL_ADRESS_STATUS_KEY = "state";

    public static final String EMAIL_ADRESSES_ARRAY_KEY = "address";

    public static final String EMAIL_ADDRESS_LOCKED_KEY = "locked";
    public static final String EMAIL_ADDRESS_NAME_KEY = "personal";

    public static final String EMAIL_ADDRESS_TYPE_KEY = "type";
    public static final String EMAIL_ADDRESS_URI_KEY = "uri";
    public static final String EMAIL_ADDRESS_PGP_ENABLED_KEY = "pgpEnabled";

    public static final String EMAIL_ADDRESS_LOCALPART_KEY = "localpart";
    public static final String EMAIL_ADDRESS_DOMAIN_KEY = "domain";
    public static final String ACCEPT = "Accept";
    public static final String ACCEPT_CHARSET = "Accept-Charset";
    public static final String CONTENT_TYPE = "Content-Type";

    public ServerSideIdentitiesManager(final LoginLogic loginLogic, final Account account) {
        this.loginLogic = loginLogic;
        this.account = account;
    }

    /**
     * Catches and logs JSONException and IOException, so a failed fetch or parse leaves the stored
     * identities and the account unchanged. Runtime exceptions are not caught.
     */
    public void fetchAndSaveIdentities() {
        Timber.d("Fetching Identities now!");
        try {
            final List<Identity> identities = fetchIdentities();
            final long accountId = account.getId();
            // Nothing is removed when there is no list or the account id is not positive.
            if (identities == null || accountId <= 0) {
                return;
            }

            // Old rows are deleted only after the whole list was fetched and parsed. An empty list
            // still clears every identity of the account and then saves it.
            MailProviderClient.removeIdentitiesForAccount(accountId);
            for (final Identity i : identities) {
                // The literal "signature" is passed as the signature value for every stored row.
                MailProviderClient.addIdentity(accountId, i.getUri(), i.getLocalpart(), i.getDomain(), i.getName(),
                        i.getType(), i.getEmail(), "signature", i.isLocked(), i.isPGPEnabled(), i.isDefaultSender(),
                        i.isDefaultReceiver());
                if (!TextUtils.isEmpty(i.getName())) {
                    MailProviderClient.addIdentity(accountId, i.getUri(), i.getLocalpart(), i.getDomain(), null,
                            i.getType(), i.getEmail(), "signature", i.isLocked(), i.isPGPEnabled(),
                            i.isDefaultSender(), i.isDefaultReceiver());
                }

                // When several entries are flagged as default sender, the last one in server order
                // wins, because each one overwrites the account's name and email.
                if (i.isDefaultSender()) {
                    account.setName(i.getName());
                    account.setEmail(i.getEmail());
                }
            }
            // The save runs once after the loop, even when no default sender was found.
            account.save(Preferences.getPreferences(MailApplication.app));
        } catch (final JSONException | IOException e) {
            Timber.e(e, "Error on fetching identities.");
        }
    }

    /**
     * Returns only entries whose state is ACTIVE. Any missing required key aborts the whole parse
     * with JSONException instead of skipping that entry.
     */
    protected LinkedList<Identity> fetchIdentities() throws JSONException, IOException {
        // Logs in when no session data is cached. The next line dereferences getPacs(), so the
        // login must leave it set.
        if (loginLogic.getPacs() == null) {
            loginLogic.doLogin();
        }
        final String baseURI = loginLogic.getPacs().getAccountInfoBaseURI();
        // The request path is the base URI plus /EmailAddress with fixed query parameters. The uri
        // field parsed below is stored exactly as the server returns it.
        final HttpGet accountGet = new HttpGet(URI.create(
                baseURI + "/EmailAddress?absoluteURI=false&type=SENDER_ONLY"));
        final Header[] httpServiceProxyHeader = new Header[2];
        httpServiceProxyHeader[0] = new BasicHeader(ACCEPT, CONTENT_TYPE_MAILADDRESSES_JSON);
        httpServiceProxyHeader[1] = new BasicHeader(ACCEPT_CHARSET, HTTP.UTF_8);
        accountGet.setHeaders(httpServiceProxyHeader);
        String result = null;
        InputStream result_stream = null;
        HttpResponse response = null;
        try {
            // A SmartDriveException from doRequest is rewrapped as ClientProtocolException, an
            // IOException, so callers handle it with the other I/O failures.
            response = loginLogic.doRequest(accountGet);

            final HttpEntity entity = response.getEntity();
            // A response without a body is treated as a protocol error rather than as an empty
            // list.
            if (entity == null) {
                throw new ClientProtocolException("response entitiy == null...");
            }

            // The charset comes from the response Content-Type. When it is absent,
            // getContentCharSet returns null and IOUtils falls back to the platform default.
            final String charset = EntityUtils.getContentCharSet(entity);
            result_stream = entity.getContent();
            result = IOUtils.toString(result_stream, charset);
        } catch (final SmartDriveException e) {
            throw new ClientProtocolException("Connection Error getting Identities...", e);
        } finally {
            // The stream is closed before the response helper runs, whether reading succeeded or
            // threw.
            if (result_stream != null) {
                result_stream.close();
            }
            Utility.closeUnusedStream(response);
        }
        // Parsing happens after the connection is released. result is set here because every
        // failure path above throws.
        final JSONObject account_result = new JSONObject(result);
        final LinkedList<Identity> answer = new LinkedList<>();
        final JSONArray addresses = account_result.getJSONArray(EMAIL_ADRESSES_ARRAY_KEY);
        for (int i = 0; i < addresses.length(); i++) {
            final JSONObject ad = addresses.getJSONObject(i);
            // getString throws when state is absent, so each entry must carry one. Any state other
            // than ACTIVE is skipped; for example, states ACTIVE, INACTIVE, ACTIVE return two
            // identities.
            final String state = ad.getString(EMAIL_ADRESS_STATUS_KEY);

            if (state != null && !EMAIL_ADRESS_STATE_ACTIVE.equals(state)) {
                // toString(3) pretty-prints the skipped entry with three-space indentation.
                Timber.i("ignoring inactive identity: " + ad.toString(3));
                continue;
            }

            final String domain = ad.getString(EMAIL_ADDRESS_DOMAIN_KEY);
            final String localpart = ad.getString(EMAIL_ADDRESS_LOCALPART_KEY);
            final String uri = ad.getString(EMAIL_ADDRESS_URI_KEY);
            String personal = null;
            boolean hasPGPEnabled = false;

            // personal and pgpEnabled are optional: a missing name stays null and a missing flag
            // means false. domain, localpart, uri, type, locked and both default flags are
            // required.
            if (ad.has(EMAIL_ADDRESS_NAME_KEY)) {
                personal = ad.getString(EMAIL_ADDRESS_NAME_KEY);
            }

            if (ad.has(EMAIL_ADDRESS_PGP_ENABLED_KEY)) {
                hasPGPEnabled = ad.getBoolean(EMAIL_ADDRESS_PGP_ENABLED_KEY);
            }

            boolean defaultSender = ad.getBoolean(EMAIL_ADRESS_ISDEFAULT_SENDER_KEY);

            final Identity identity = new Identity();
            // The email is set from its two parts, and updateIdentity rebuilds the address from
            // the same localpart and domain.
            identity.setEmail(localpart, domain);
            identity.setName(personal);
            identity.setIsDefaultReceiver(ad.getBoolean(EMAIL_ADDREEE_ISDEFAULT_RECEIVER_KEY));
            identity.setLocked(ad.getBoolean(EMAIL_ADDRESS_LOCKED_KEY));
            identity.setType(ad.getString(EMAIL_ADDRESS_TYPE_KEY));
            identity.setIsDefaultSender(defaultSender);
            identity.setHasPGPEnabled(hasPGPEnabled);
            identity.setUri(uri);
            answer.add(identity);
        }
        return answer;
    }

    /**
     * server side update of identity
     *
     * @param identity the identity to send to the server
     * @return true if the server answered with 204 No Content
     */
    public boolean updateIdentity(final Identity identity) throws IOException {
        // Uses the same lazy login as the fetch, so either public entry point can be called first.
        if (loginLogic.getPacs() == null) {
            loginLogic.doLogin();
        }
        final String baseURI = loginLogic.getPacs().getAccountInfoBaseURI();

        // The path joins localpart and domain with %40, the percent-encoded @. For example, anna
        // and example.org give /EmailAddress/anna%40example.org. The parts themselves are not
        // encoded, so URI.create throws IllegalArgumentException if they hold characters not
        // allowed in a URI.
        final HttpPut accountPut = new HttpPut(URI.create(
                baseURI + "/EmailAddress/" + identity.getLocalpart() + "%40" + identity.getDomain()));
        Header[] httpServiceProxyHeader = new Header[2];
        httpServiceProxyHeader[0] = new BasicHeader(ACCEPT_CHARSET, HTTP.UTF_8);
        httpServiceProxyHeader[1] = new BasicHeader(CONTENT_TYPE, CONTENT_TYPE_MINIMAL_MAILADDRESS);
        accountPut.setHeaders(httpServiceProxyHeader);

        HttpResponse response = null;
        try {
            final JSONObject object = new JSONObject();

            object.put(EMAIL_ADDRESS_LOCALPART_KEY, identity.getLocalpart());
            object.put(EMAIL_ADDRESS_DOMAIN_KEY, identity.getDomain());
            object.put(EMAIL_ADDRESS_TYPE_KEY, identity.getType());
            object.put(EMAIL_ADDRESS_LOCKED_KEY, identity.isLocked());
            object.put(EMAIL_ADRESS_ISDEFAULT_SENDER_KEY, identity.isDefaultSender());
            object.put(EMAIL_ADDREEE_ISDEFAULT_RECEIVER_KEY, identity.isDefaultReceiver());
            // In org.json, put with a null value removes the key, so an identity without a name is
            // sent without a personal field.
            object.put(EMAIL_ADDRESS_NAME_KEY, identity.getName());
            object.put(EMAIL_ADDRESS_PGP_ENABLED_KEY, identity.isPGPEnabled());

            final StringEntity entity = new StringEntity(object.toString(), HTTP.UTF_8);
            accountPut.setEntity(entity);

            response = loginLogic.doRequest(accountPut);
            // Only 204 counts as success. Any other status, including 200, is logged and yields
            // false.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                return true;
            } else {
                Timber.e("Could not update name, Request:" + accountPut.getURI() + " - "
                        + response.getStatusLine().getStatusCode());
            }
        } catch (final JSONException e) {
            // A JSON or SmartDrive error ends in false, just like a bad status. Other IOExceptions
            // thrown by the request propagate to the caller.
            Timber.e(e, "Exception when updating personal information of e-mail alias");
        }catch (final SmartDriveException e) {
            Timber.e(e, "Exception when logging in for updating e-mail alias");
        }finally {
            // The response reaches the helper on every path, including the early true return.
            Utility.closeUnusedStream(response);
        }
        return false;
    }

}
