package com.meltarix.portal.k9ui.restmail;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.WrongResponseException;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.commands.mail.ETagInterface;
import com.meltarix.portal.commands.mail.rest.GetFoldersRestSyncCommand;
import com.meltarix.portal.helper.Utility;
import com.meltarix.portal.network.RequestException;
import com.meltarix.portal.network.responses.RestFolderListResponse;
import com.meltarix.portal.network.responses.RestFolderResponse;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import timber.log.Timber;

/**
 * Core Class of the REST communication. <br/>
 * Resolves request URLs against the mail service base URL of the login logic and handles the REST requests.
 */
public class RESTManager {

    public static final String ACCEPT_HEADER_DEFAULT = "application/json";

    public static final String ACCEPT_HEADER_FOLDERS = "application/vnd.ui.trinity.folders+json";

    private static final String ACCEPT_HEADER_QUOTA = "application/vnd.ui.trinity.quotas+json";

    static final String HEADER_ETAG_REQUEST = "If-None-Match";

    private static final String PARAM_ETAG = "ETag";

    private LoginLogic loginLogic;
    private String lastFolderQuotasETag = null; // last ETag of the FolderQuota request

    private final Map<String, RESTFolder> folderCache = new HashMap<String, RESTFolder>();

    private Account account;

    private ETagInterface eTagInterface = new ETagInterface() {
        @Override
        public void eTagReceived(final String eTag) {
            lastFolderQuotasETag = eTag;
        }
    };

    /**
     * Constructor
     *
     * @param aLoginLogic Login Logic Instance
     * @param anAccount The account.
     */
    public RESTManager(final LoginLogic aLoginLogic, final Account anAccount) {

        if (aLoginLogic == null || anAccount == null) {
            throw new IllegalArgumentException("Null value as constructor parameter: "
                    + (aLoginLogic == null ? "session == null" : "") + (anAccount == null ? "account == null" : ""));
        }

        loginLogic = aLoginLogic;
        account = anAccount;
    }

    /*
     * ==========================================
     * === functions for retrieving folder infos=
     * ==========================================
     */

    /**
     * Find/initialize a folder instance with quota info searched by the requested folder name
     *
     * @param aFoldername full name of the folder
     * @param aStore REST Transport (not imap)
     * @return (complete or unfilled) Folder instance
     * @throws Exception
     */
    public RESTFolder findFolder(final String aFoldername, final RESTStore aStore) throws Exception {

        // Instances are cached by the requested name, so later calls return the same object
        // without a network request, even if it was created unfilled.
        RESTFolder currentFolder = folderCache.get(aFoldername);

        if (currentFolder != null) {

            return currentFolder;

        } else {

            // search the requested folder list for the matching foldername
            RestFolderResponse matchingFolder = null;
            RestFolderListResponse folderListResponse = null;

            try {
                // Null when the account id is negative, or when the command itself returns null.
                // In both cases no match is searched and an unfilled folder is cached. The list
                // itself is needed here, so no ETag is sent: a 304 would carry no folders.
                lastFolderQuotasETag = null;
                folderListResponse = requestFolderList();

                if (folderListResponse != null) {
                    List<RestFolderResponse> folderArray = folderListResponse.getFolder();
                    for (RestFolderResponse search : folderArray) {
                        // Top-level entries are compared by folder name, while subfolders are
                        // compared by full name in searchSubfolders.
                        String folderFullName = search.getAttribute().getFolderName();

                        if (folderFullName.equals(aFoldername)) {
                            matchingFolder = search;
                            break;
                        } else if (aFoldername.startsWith(folderFullName)) {
                            matchingFolder = searchSubfolders(aFoldername, search);
                            if (matchingFolder != null) {
                                break;
                            }
                        }
                    }
                }
            } catch (RequestException exception) {
                Timber.e(exception, "Exception while finding the folder quota, FolderQuotasJSON=" + folderListResponse);
                // Callers see request failures only as ClientProtocolException. The original
                // RequestException is kept as the cause.
                throw new ClientProtocolException("JSON Error", exception);
            }

            // A null matchingFolder produces an unfilled folder. getAllFolders later reuses this
            // cached instance and fills it via updateFromFolderResponse.
            currentFolder = new RESTFolder(matchingFolder, this, aStore, aFoldername);

            folderCache.put(aFoldername, currentFolder);
        }

        return currentFolder;
    }

    /**
     * Flattens the folder tree into a list, creating or updating the cached folder instances.
     */
    private List<Folder> getAllFolders(final RESTStore aStore, final List<RestFolderResponse> jsonFolderArray) throws IOException,
            JSONException {
        int len = jsonFolderArray.size();
        List<Folder> folders = new ArrayList<Folder>(len);

        for (RestFolderResponse folderItem : jsonFolderArray) {
            String folderFullName = folderItem.getAttribute().getFolderFullname();
            RESTFolder current = folderCache.get(folderFullName);
            // Reusing the cached instance keeps one RESTFolder per full name, so objects that
            // callers already hold are updated too.
            if (current != null) {
                folders.add(current);
            } else {
                current = new RESTFolder(folderItem, this, aStore, folderFullName);
                folderCache.put(folderFullName, current);
                folders.add(current);
            }
            // Runs for new and cached instances alike, so every listing refreshes the cached state
            // from the latest response.
            current.updateFromFolderResponse(folderItem);
            if (folderItem.getFolders() != null && folderItem.getFolders().getFolder() != null) {
                List<RestFolderResponse> subfolders = folderItem.getFolders().getFolder();
                if (subfolders != null && !subfolders.isEmpty()) {
                    folders.addAll(getAllFolders(aStore, subfolders));
                }
            }
        }
        return folders;
    }

    /**
     * Recursively searches the subfolders of the given folder for the folder with the given full name.
     */
    private RestFolderResponse searchSubfolders(final String aFolderName, final RestFolderResponse parentFolder) throws JSONException {
        RestFolderResponse.Subfolders subfolders = parentFolder.getFolders();
        if (subfolders != null && subfolders.getFolder() != null) {
            for (RestFolderResponse search : subfolders.getFolder()) {
                String folderFullName = search.getAttribute().getFolderFullname();

                if (folderFullName.equals(aFolderName)) {
                    return search;
                } else if (aFolderName.startsWith(folderFullName)) {
                    RestFolderResponse match = searchSubfolders(aFolderName, search);
                    if (match != null) {
                        return match;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Get List of all (sub)folders (and their quota information).
     *
     * @param aStore
     * @return List<Folder>
     * @throws Exception
     */
    public synchronized List<Folder> getListOfFolders(final RESTStore aStore) throws Exception {

        // Stays null when no folder list could be requested. Callers must handle a null list, not
        // just an empty one.
        List<Folder> folderArray = null;

        RestFolderListResponse folderListResponse = requestFolderList();
        if (folderListResponse != null) {
            folderArray = getAllFolders(aStore, folderListResponse.getFolder());
        }
        return folderArray;
    }

    /*
     * ==========================================
     * === low level request functions for all of! the connection
     * ==========================================
     */

    /**
     * Request a JsonObject, URI is full or relative to base enpoint.
     *
     * This Method automatically checks whether the URL is relative (to base) <br/>
     * execute low level REST requests
     *
     * @param aUri
     * @param acceptHeaderValue
     * @return JSON Object
     * @throws IOException
     * @throws JSONException
     */
    public JsonAndEtag doRequest(final String aUri, final String aeTag, final String acceptHeaderValue) throws IOException,
            JSONException {
        String absoluteUri = aUri;
        if (!absoluteUri.startsWith("http") && !absoluteUri.startsWith("https")) {
            absoluteUri = getBaseUri() + absoluteUri;
        }
        JsonAndEtag jsonAndEtag = null;
        HttpResponse reponse = null;
        Timber.d("doRequest(" + absoluteUri + ")");
        try {
            // The content type array is passed only to satisfy the signature; its value is not
            // read here.
            reponse = doRawRequest(aeTag, absoluteUri, acceptHeaderValue, new String[1]);
            if (reponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                InputStream is = null;
                String eTag;
                try {
                    is = reponse.getEntity().getContent();
                    String charset = EntityUtils.getContentCharSet(reponse.getEntity());
                    // Stays "" when the server sends no ETag header. doRawRequest skips
                    // If-None-Match for an empty value, so the next request is unconditional.
                    eTag = "";
                    if (reponse.containsHeader(PARAM_ETAG)) {
                        eTag = reponse.getFirstHeader(PARAM_ETAG).getValue();

                    }
                    Timber.w("SC_MODIFIED -> received eTag: " + eTag);
                    // The body must be a JSON object at top level. A top-level array or scalar
                    // fails the cast with ClassCastException.
                    JSONObject json = (JSONObject) new JSONTokener(IOUtils.toString(is, charset)).nextValue();
                    jsonAndEtag = new JsonAndEtag(json, eTag, HttpStatus.SC_OK);
                } finally {
                    Io.closeQuietly(is);
                    // the content stream has already been closed here
                    reponse = null;
                }
            } else if (reponse.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {
                // Every status other than 200 and 304 becomes an exception carrying the status
                // code.
                throw new WrongResponseException(
                        "REQUEST: No OK or NOT_MODIFIED Response, some server error happened - "
                                + reponse.getStatusLine().getStatusCode(), reponse.getStatusLine().getStatusCode());
            } else {
                Timber.w("doREquest -> HttpStatus.SC_NOT_MODIFIED");
                // On 304 there is no JSON. The caller gets a null object and the ETag it sent, so
                // its cached data stays valid.
                jsonAndEtag = new JsonAndEtag(null, aeTag, HttpStatus.SC_NOT_MODIFIED);
            }
        } finally {
            // make sure the response releases the connection - can only be done if not returned as a stream
            // If NOT_MODIFIED our jsonObject is null!
            Utility.closeUnusedStream(reponse);
        }
        return jsonAndEtag;
    }

    /**
     * @return base URI of the mail service
     */
    protected String getBaseUri() {
        return loginLogic.getPacs().getMailServiceBaseURI();
    }

    /*
     * execute requests which do not automatically get converted to a json object
     */
    /**
     * Request a response status, URI is full or relative to base enpoint.
     *
     * This Method automatically checks whether the URL is relative (to base)
     *
     * @param aUri
     * @param acceptHeaderValue
     * @return HttpResponse
     * @throws IOException
     * @throws ClientProtocolException
     */
    public HttpResponse doRawRequest(final String aeTag, final String aUri, final String acceptHeaderValue,
            final String[] returnedContentType) throws IOException, ClientProtocolException {

        String absoluteUri = aUri;
        if (!aUri.startsWith("http") && !aUri.startsWith("https")) {
            absoluteUri = getBaseUri() + aUri;
        }

        // first do some cleanup so we don't have these ugly hierarchy climbing mayhems in our URL
        absoluteUri = absoluteUri.replaceAll("\\/[^/]*\\/\\.\\.", "");
        absoluteUri = absoluteUri.replaceAll("\\/[^/]*\\/\\.\\.", "");

        HttpGet get = new HttpGet(absoluteUri);

        // Default Accept value. setHeader replaces it when a specific value is given.
        get.setHeader("Accept", "application/json;");
        if (acceptHeaderValue != null) {
            get.setHeader("Accept", acceptHeaderValue);
        }
        get.setHeader("Accept-Charset", "utf-8");

        if (!TextUtils.isEmpty(aeTag)) {
            get.setHeader(HEADER_ETAG_REQUEST, aeTag);
        }

        try {
            return loginLogic.doRequest(get);
        } catch (SmartDriveException e) {
            // Login-layer failures are surfaced as ClientProtocolException, so callers only handle
            // IOException types.
            throw new ClientProtocolException("Failed to execute Server Request...", e);
        }
    }

    public Account getAccount() {
        return account;
    }

    public LoginLogic getLoginLogic() {
        return loginLogic;
    }

    /*
     * execute low level REST requests
     */
    /**
     * Request a response status,
     * <p/>
     * A relative URL is resolved against the base URL.
     *
     * @param aUri
     * @param acceptHeaderValue
     * @return HttpResponse
     * @throws IOException, FileNotFoundException
     */
    public HttpResponse doRawRequestREST(final String aUri, final String acceptHeaderValue) throws IOException {

        String absoluteUri = aUri;
        // first do some cleanup so we don't have these ugly hierarchy climbing mayhems in our URL
        if (absoluteUri.contains("../../")) {
            // Removes the literal "../../" everywhere, e.g. "../../attachments/1" becomes
            // "attachments/1", which is then joined to the base URL.
            absoluteUri = absoluteUri.replace("../../", "");
        }
        if (!absoluteUri.startsWith("http") && !absoluteUri.startsWith("https")) {
            absoluteUri = buildAbsoluteURL(absoluteUri);
        }

        HttpGet request = new HttpGet(absoluteUri);

        if (acceptHeaderValue != null) {
            request.setHeader("Accept", acceptHeaderValue);
        }

        HttpResponse reponse = null;
        try {
            reponse = loginLogic.doRequest(request);
        } catch (Exception e) {
            Utility.closeUnusedStream(reponse);
            throw new ClientProtocolException("Communication Error...", e);
        }

        int statusCode = reponse.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_NOT_FOUND) {
            Utility.closeUnusedStream(reponse);
            throw new FileNotFoundException("Requested Url/File does not exist on server (404)");
        } else if (statusCode != HttpStatus.SC_OK) {
            Utility.closeUnusedStream(reponse);
            throw new ClientProtocolException("Server did not answer with expected HTTP 200 " + "("
                    + statusCode + ")");
        }
        return reponse;
    }

    /**
     * Build an absolute url from path fragment and base.
     *
     * @param path the path fragment. Will be put to base Url, path (/light0/light1) or plain file (hallo.ico?aktion=np) expected
     * @return the complete URL
     */
    public String buildAbsoluteURL(final String path) {
        String absoluteUrl = path;
        if (getBaseUri().endsWith("/") && absoluteUrl.startsWith("/")) {
            absoluteUrl = getBaseUri() + absoluteUrl.substring(1);
        } else if (!getBaseUri().endsWith("/") && !absoluteUrl.startsWith("/")) {
            absoluteUrl = getBaseUri() + "/" + absoluteUrl;
        } else {
            absoluteUrl = getBaseUri() + absoluteUrl;
        }
        return absoluteUrl;
    }

    /**
     * Build an absolute url from path fragment and base.
     *
     * @param aRequestURI the base path fragment. Will be put to base Url, path (/light0/light1) or plain file (hallo.ico?aktion=np)
     * @param aRelativeUri the relative path from the base path.
     * @return the complete URL
     */
    public String buildAbsoluteUri(final String aRequestURI, final String aRelativeUri) {

        String absoluteUri = aRequestURI;
        if (!absoluteUri.startsWith("http") && !absoluteUri.startsWith("https")) {
            absoluteUri = getBaseUri() + absoluteUri;
        }

        absoluteUri = absoluteUri.substring(0, absoluteUri.lastIndexOf('/') + 1);

        absoluteUri = absoluteUri + aRelativeUri;
        // first do some cleanup so we don't have these ugly hierarchy climbing mayhems in our URL
        absoluteUri = absoluteUri.replaceAll("\\/[^/]*\\/\\.\\.", "");
        absoluteUri = absoluteUri.replaceAll("\\/[^/]*\\/\\.\\.", "");
        return absoluteUri;
    }

    /*
     * execute POST requests
     */

    /**
     * A wrapper for raw post requests to include the exception handling for the less complex ones, which
     * does not need to provide specific cases for HttpStatusCode or the HTTP POST content body type.
     * This function is considered to be the one which checks if the HTTP reponse is intended by sorrounding method via the parameter
     * expectedHttpCode
     *
     * @param aUri String with the URL where to send the POST request
     * @param acceptHeaderValue optional for application/json ...
     * @param parameters
     * @param httpPostContent
     * @param expectedHttpCode
     * @return The InputStream of the HTTP POSTs reponse, for further processing inside sorrounding method body.
     *         Can be null if the response has no content
     * @throws IOException
     * @throws MessagingException
     */

    public InputStream doRawPostRequest(final String aUri, final String acceptHeaderValue,
            final AbstractHttpEntity parameters, final byte[] httpPostContent, final int expectedHttpCode) throws IOException,
            MessagingException {
        // Same as the next overload with ignoreContent false, so the response stream is returned
        // unless the status is 201 or 204.
        return doRawPostRequest(aUri, acceptHeaderValue, parameters, httpPostContent, expectedHttpCode, false);
    }

    /**
     * A wrapper for raw post requests to include the exception handling for the less complex ones, which
     * does not need to provide specific cases for HttpStatusCode or the HTTP POST content body type.
     * This function is considered to be the one which checks if the HTTP reponse is intended by sorrounding method via the parameter
     * expectedHttpCode
     *
     * @param aUri String with the URL where to send the POST request
     * @param acceptHeaderValue optional for application/json ...
     * @param parameters
     * @param httpPostContent
     * @param expectedHttpCode
     * @param ignoreContent if you plan to NOT use the HTTP POSTs response content body
     * @return The InputStream of the HTTP POSTs reponse, for further processing inside sorrounding method body.
     *         Can be null if @param ignoreContent is set to true
     * @throws IOException
     * @throws MessagingException
     */

    public InputStream doRawPostRequest(final String aUri, final String acceptHeaderValue,
            final AbstractHttpEntity parameters, final byte[] httpPostContent, final int expectedHttpCode,
            final boolean ignoreContent) throws IOException, MessagingException {
        // Content type used for the parameters entity only. Raw byte content is always sent as
        // message/rfc822.
        return doRawPostRequest(aUri, acceptHeaderValue, parameters, httpPostContent, expectedHttpCode, ignoreContent,
                "application/x-www-form-urlencoded");
    }

    /**
     * A wrapper for raw post requests to include the exception handling for the less complex ones, which
     * does not need to provide specific cases for HttpStatusCode or the HTTP POST content body type.
     * This function is considered to be the one which checks if the HTTP reponse is intended by sorrounding method via the parameter
     * expectedHttpCode
     *
     * @param aUri String with the URL where to send the POST request
     * @param acceptHeaderValue optional for application/json ...
     * @param parameters
     * @param httpPostContent
     * @param expectedHttpCode
     * @param ignoreContent if you plan to NOT use the HTTP POSTs response content body
     * @return The InputStream of the HTTP POSTs reponse, for further processing inside sorrounding method body.
     *         Can be null if @param ignoreContent is set to true
     * @throws IOException
     * @throws MessagingException
     */

    @SuppressLint("DefaultLocale")
    public InputStream doRawPostRequest(final String aUri, final String acceptHeaderValue,
            final AbstractHttpEntity parameters, final byte[] httpPostContent, final int expectedHttpCode,
            final boolean ignoreContent, final String contentType) throws IOException, MessagingException {
        String absoluteUri = aUri;
        // Compared case-insensitively, unlike the GET and DELETE variants. Only one cleanup pass
        // runs here, so only one "/segment/.." level is removed.
        if (!absoluteUri.toLowerCase().startsWith("http")) {
            absoluteUri = buildAbsoluteURL(absoluteUri);
        }
        // first do some cleanup so we don't have these ugly hierarchy climbing mayhems in our URL
        absoluteUri = absoluteUri.replaceAll("\\/[^/]*\\/\\.\\.", "");
        Timber.d("[POST] " + absoluteUri);

        HttpPost request = new HttpPost(absoluteUri);
        // A given entity takes precedence and httpPostContent is then ignored. Otherwise the raw
        // bytes are posted as an RFC 822 message.
        if (parameters != null) {
            request.setHeader("Content-Type", contentType);
            request.setEntity(parameters);
        } else {
            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(httpPostContent);
            byteArrayEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "message/rfc822"));
            request.setEntity(byteArrayEntity);
        }
        if (acceptHeaderValue != null) {
            request.setHeader("Accept", acceptHeaderValue);
        }

        HttpResponse reponse = null;
        try {
            reponse = loginLogic.doRequest(request);

            int statusCode = reponse.getStatusLine().getStatusCode();
            // A value of 0 or less disables the status check, and any status is accepted.
            if (expectedHttpCode > 0 && statusCode != expectedHttpCode) {
                String enhancedStatusInfo = "";
                // The server's enhanced status, if present, is appended to the exception message
                // to give the reason for the failure.
                if (reponse.containsHeader("X-UI-Enhanced-Status")) {
                    Header enhancedStatus = reponse.getFirstHeader("X-UI-Enhanced-Status");
                    enhancedStatusInfo = " - reason: " + enhancedStatus.getValue();
                }
                MessagingException messagingException = new MessagingException("Bad status code: " + statusCode
                        + enhancedStatusInfo + " - expected: " + expectedHttpCode);
                // Only 4xx and 5xx are marked permanent. An unexpected 1xx to 3xx status is
                // treated as non-permanent.
                if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
                    messagingException.setPermanentFailure(true);
                }
                Utility.closeUnusedStream(reponse);
                throw messagingException;
            }

            InputStream result = null;
            // 201 and 204 always yield null, even when ignoreContent is false. A non-null stream
            // must be closed by the caller to release the connection.
            if (ignoreContent || statusCode == HttpStatus.SC_NO_CONTENT
                    || statusCode == HttpStatus.SC_CREATED) {
                // no content expected - return stream null, but close response!
                Utility.closeUnusedStream(reponse);
            } else {
                result = reponse.getEntity().getContent();
            }
            return result;

        } catch (SmartDriveException e) {
            // do not forget to close the response on exception - must not be the caller's duty!
            Utility.closeUnusedStream(reponse);
            throw new ClientProtocolException(e);
        }
    }

    /**
     * A wrapper for raw put requests to include the exception handling for the less complex ones, which
     * does not need to provide specific cases for HttpStatusCode or the HTTP PUT content body type.
     * This function is considered to be the one which checks if the HTTP reponse is intended by sorrounding method via the parameter
     * expectedHttpCode
     *
     * @param aUri String with the URL where to send the PUT request
     * @param acceptHeaderValue optional for application/json ...
     * @param parameters
     * @param httpPutContent
     * @param expectedHttpCode
     * @param ignoreContent if you plan to NOT use the HTTP PUTs response content body
     * @return The InputStream of the HTTP PUTs reponse, for further processing inside sorrounding method body.
     *         Can be null if @param ignoreContent is set to true
     * @throws IOException
     * @throws MessagingException
     */

    @SuppressLint("DefaultLocale")
    public InputStream doRawPutRequest(final String aUri, final String acceptHeaderValue,
            final AbstractHttpEntity parameters, final byte[] httpPutContent, final int expectedHttpCode,
            final boolean ignoreContent, final String contentType) throws IOException, MessagingException {
        String absoluteUri = aUri;
        if (!absoluteUri.toLowerCase().startsWith("http")) {
            absoluteUri = buildAbsoluteURL(absoluteUri);
        }
        // first do some cleanup so we don't have these ugly hierarchy climbing mayhems in our URL
        absoluteUri = absoluteUri.replaceAll("\\/[^/]*\\/\\.\\.", "");
        Timber.d("[PUT] " + absoluteUri);

        HttpPut request = new HttpPut(absoluteUri);
        // With neither an entity nor content, the PUT is sent without a body.
        if (parameters != null) {
            request.setHeader("Content-Type", contentType);
            request.setEntity(parameters);
        } else if (httpPutContent != null) {
            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(httpPutContent);
            byteArrayEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "message/rfc822"));
            request.setEntity(byteArrayEntity);
        }
        if (acceptHeaderValue != null) {
            request.setHeader("Accept", acceptHeaderValue);
        }

        HttpResponse reponse = null;
        try {
            reponse = loginLogic.doRequest(request);

            int statusCode = reponse.getStatusLine().getStatusCode();
            if (expectedHttpCode > 0 && statusCode != expectedHttpCode) {
                String enhancedStatusInfo = "";
                if (reponse.containsHeader("X-UI-Enhanced-Status")) {
                    Header enhancedStatus = reponse.getFirstHeader("X-UI-Enhanced-Status");
                    enhancedStatusInfo = " - reason: " + enhancedStatus.getValue();
                }
                MessagingException messagingException = new MessagingException("Bad status code: " + statusCode
                        + enhancedStatusInfo + " - expected: " + expectedHttpCode);
                if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
                    messagingException.setPermanentFailure(true);
                }
                Utility.closeUnusedStream(reponse);
                throw messagingException;
            }

            InputStream result = null;
            if (ignoreContent || statusCode == HttpStatus.SC_NO_CONTENT
                    || statusCode == HttpStatus.SC_CREATED) {
                // no content expected - return stream null, but close response!
                Utility.closeUnusedStream(reponse);
            } else {
                result = reponse.getEntity().getContent();
            }
            return result;

        } catch (SmartDriveException e) {
            // do not forget to close the response on exception - must not be the caller's duty!
            Utility.closeUnusedStream(reponse);
            throw new ClientProtocolException(e);
        }
    }

    /**
     * A wrapper for raw delete requests to include the exception handling for the less complex ones, which
     * does not need to provide specific cases for HttpStatusCode or the HTTP DELETE content body type.
     * This function is considered to be the one which checks if the HTTP reponse is intended by sorrounding method via the parameter
     * expectedHttpCode.
     * Do not forget to close your InputStream after processing the data!
     *
     * @param aUri url string, a relative one is resolved against the base url
     * @param expectedHttpCode
     * @param acceptHeaderValue optional for application/json ...
     * @return The InputStream of the HTTP DELETE reponse, for further processing inside sorrounding method body.
     *         Null if the response status is 204 (no content)
     * @throws IOException
     */
    public InputStream doRawDeleteRequest(final String aUri, final int expectedHttpCode, final String acceptHeaderValue)
            throws IOException {

        String absoluteUri = aUri;
        if (!absoluteUri.startsWith("http") && !absoluteUri.startsWith("https")) {
            absoluteUri = buildAbsoluteURL(absoluteUri);
        }

        // first do some cleanup so we don't have these ugly hierarchy climbing mayhems in our URL
        absoluteUri = absoluteUri.replaceAll("\\/[^/]*\\/\\.\\.", "");

        HttpDelete request = new HttpDelete(absoluteUri);

        if (acceptHeaderValue != null) {
            request.setHeader("Accept", acceptHeaderValue);
        }

        HttpResponse reponse = null;

        try {
            reponse = loginLogic.doRequest(request);
        } catch (SmartDriveException e) {
            Utility.closeUnusedStream(reponse);
            throw new ClientProtocolException(e);
        }

        if (reponse.getStatusLine().getStatusCode() != expectedHttpCode) {
            Utility.closeUnusedStream(reponse);
            // The message includes the reason phrase rather than the numeric code that was
            // received.
            throw new ClientProtocolException("unexpected HTTP status code. Expected: "
                    + expectedHttpCode + ", received: " + reponse.getStatusLine().getReasonPhrase());
        }

        InputStream result = null;
        // A 204 response returns null. Any other expected status returns a stream that the caller
        // must close.
        if (reponse.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
            Utility.closeUnusedStream(reponse);
        } else {
            result = reponse.getEntity().getContent();
        }

        return result;
    }

    /*
     * Quota functions
     */

    private synchronized RestFolderListResponse requestFolderList() throws Exception {
        RestFolderListResponse aFolderListResponse = null;

        // do we have an account, then we may do requests
        if (account.getId() >= 0) {
            // Sends the last known ETag. The eTagInterface callback stores the new ETag received
            // by the command for the next call.
            GetFoldersRestSyncCommand getFolders = new GetFoldersRestSyncCommand(account.getUuid(), lastFolderQuotasETag,
                    eTagInterface);
            aFolderListResponse = getFolders.run();
        }
        return aFolderListResponse;
    }

    /**
     * Request quota usage information.
     *
     * @return JSON Object containing quota info
     * @throws JSONException
     * @throws IOException
     */
    public synchronized JSONObject requestMailaccountQuotas() throws JSONException, IOException {

        PersonalAgentContext pacs = loginLogic.getPacs();

        // uri
        String uri = pacs.getAccountInfoBaseURI() + "/Quota";

        // execute request and get json object
        return doRequest(uri, null, ACCEPT_HEADER_QUOTA).getJsonObject();
    }

    /**
     * Requests the given attachment URI and returns the response body as upload url.
     *
     * @param attachmentURI
     * @return String
     * @throws IOException
     */
    public String getTemporaryUploadUrl(final String attachmentURI) throws IOException {
        // doRawRequestREST has already ensured status 200 and resolved relative URIs.
        HttpResponse reponse = doRawRequestREST(attachmentURI, null);
        InputStream inputStream = null;
        try {
            inputStream = reponse.getEntity().getContent();

            StringBuilder all = new StringBuilder();
            // Decodes with the platform default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            for (String line = rd.readLine(); line != null; line = rd.readLine()) {
                // Line breaks are dropped, so a multi-line body is concatenated into a single
                // string.
                all.append(line);
            }
            return all.toString();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public String getLastFolderQuotasETag() {
        return lastFolderQuotasETag;
    }
}
