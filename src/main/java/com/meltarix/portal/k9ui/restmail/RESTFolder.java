package com.meltarix.portal.k9ui.restmail;

import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.network.responses.RestFolderResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Folder backed by the REST mail API. Messages are addressed by their URIs; the message based operations of the
 * base class are not supported.
 */
public class RESTFolder extends Folder {
    protected static final String ACCEPT_HEADER_MESSAGES_JSON = "application/vnd.ui.trinity.messages+json";
    protected static final String CONTENT_TYPE_FOLDER_UPDATE = "application/vnd.ui.trinity.folder.update+json";
    protected static final String CONTENT_TYPE_BATCH_UPDATE = "application/vnd.ui.trinity.message.batchupdate+json";

    private final static String ACCEPT_HEADER_EVERYTHING = "*/*";

    public static final String FOLDER_FULLNAME = "folderFullname";
    public static final String FOLDER_TYPE = "folderType";
    public static final String FOLDER_URI = "folderURI";
    public static final String FOLDER_MAILS_URI = "mailsURI";
    public static final String FOLDER_QUOTA = "quota";
    public static final String FOLDER_QUOTA_COUNT = "totalMessages";
    public static final String FOLDER_QUOTA_UNREAD = "unreadMessages";
    public static final String FOLDER_TOTAL_COUNT = "totalCount";
    public static final String FOLDER_ATTRIBUTES = "attribute";
    public static final String FOLDER_ATTRIBUTE_NAME = "folderName";
    public static final String MAIL_URI = "mailURI";

    private final RESTManager manager;
    /**
     * Mails URI of this folder.
     */
    protected String mailsUri;
    private JSONObject messagesJson;
    protected RESTStore store;
    /**
     * A null value means closed. open() stores the mode, and close() resets it.
     */
    private Folder.OpenMode mode = null;
    private String nameWithPath;
    /**
     * The folder name without path.
     */
    private String nameWithoutPath;
    private int messageCount = 0;
    private int unreadCount = 0;
    /**
     * Taken from the last path segment of folderUri when folder data is loaded. It stays 0 when
     * the folder was built from null data.
     */
    private long folderUid;
    private boolean isExisting;
    /**
     * Stores the full name of the parent folder. Can also be null.
     */
    private String parent;
    private String tempEtag = "";
    private String folderType;
    /**
     * The relative URI of this folder.
     * <p>
     * if the folder does not exist this can be null.
     */
    private String folderUri;

    @Override
    public void delete() throws MessagingException {

    }

    @Override
    public boolean exists() throws MessagingException {
        return this.isExisting;
    }

    @Override
    public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {
        throw new UnsupportedOperationException("fetch is not supported by RESTFolder");
    }

    @Override
    public Message getMessage(String uid) throws MessagingException {
        throw new UnsupportedOperationException("GetMessage is not supported by RESTFolder");
    }

    /**
     * Temporary ETag string.
     */
    public String getTempETag() {
        return this.tempEtag;
    }

    public boolean canReadLocalStore() throws MessagingException {
        return mAccount.getLocalStore() != null;
    }

    @Override
    public Message[] getMessages(MessageRetrievalListener listener) throws MessagingException {
        throw new UnsupportedOperationException("getMessages is not supported by RESTFolder");
    }

    @Override
    public Message[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
        throw new UnsupportedOperationException("getMessages is not supported by RESTFolder");

    }

    @Override
    public Message[] getMessages(int start, int end, long earliestDate, MessageRetrievalListener listener)
            throws MessagingException {
        throw new UnsupportedOperationException("getMessages is not supported by RESTFolder");
    }

    @Override
    public Folder.OpenMode getMode() {
        return mode;
    }

    @Override
    public String getUidFromMessageId(Message message) throws MessagingException {
        throw new UnsupportedOperationException("getUidFromMessageId is not supported by RESTFolder");
    }

    @Override
    public boolean isOpen() {
        return mode != null;
    }

    /**
     * The mode is recorded only after the existence check and any needed login succeed. A failed
     * open therefore leaves the previous state unchanged.
     */
    @Override
    public synchronized void open(Folder.OpenMode mode) throws MessagingException {
        if (!exists()) {
            throw new MessagingException("Can't open folder that does not exist");
        }
        if (store.isLoginNeeded()) {
            if ( !store.doLogin()) {
                throw new MessagingException("login failed");
            }
        }

        this.mode = mode;
    }

    /**
     * Constructor. Uses an already available <code>RestFolderResponse</code> object.
     *
     * @param restFolder
     * @param manager
     * @param store see field documentation
     * @param nameWithPath
     * @throws JSONException
     */
    public RESTFolder(final RestFolderResponse restFolder, final RESTManager manager, final RESTStore store,
            final String nameWithPath) throws JSONException {
        // isExisting depends only on whether data was passed. With null, the update call returns
        // early, so the URIs, type and uid stay unset.
        super(manager.getAccount());
        this.manager = manager;
        this.store = store;
        this.nameWithPath = nameWithPath;
        this.isExisting = restFolder != null;

        updateFromFolderResponse(restFolder);
    }

    /**
     * Constructor. Uses the folder data as JSON object.
     * 
     * @param folderJson
     * @param manager
     * @param store
     * @param nameWithPath
     * @throws JSONException
     */
    public RESTFolder(final JSONObject folderJson, final RESTManager manager, final RESTStore store,
            final String nameWithPath) throws JSONException {
        super(manager.getAccount());
        this.manager = manager;
        this.store = store;
        this.nameWithPath = nameWithPath;
        this.isExisting = folderJson != null;

        updateFromJson(folderJson);
    }

    /**
     * Updates all properties relevant for a folder from a given JSON object. If the JSONObject is null an debug output
     * will be made, but nothing further happens.
     *
     * @param folderRestData JSONObject received by REST server. This is typically a folder data object returned from
     *            the REST server or just the folder portion as it can be found in a "GetFolders" response.
     * @throws JSONException Might be thrown in case an expected field is missing or not a parsable value, i.e. a string
     *             instead of an integer.
     */
    public void updateFromJson(final JSONObject folderRestData) throws JSONException {

        // A null object leaves every field as it was. Callers cannot tell this apart from a
        // successful update.
        if (folderRestData == null) {
            Timber.d("updateFromJson(): Given JSON is null -> Nothing to update.");
            return;
        }

        // getString and getJSONObject throw JSONException on a missing or mistyped key. Fields
        // assigned before that point keep their new values.
        folderUri = folderRestData.getString(FOLDER_URI);

        mailsUri = folderRestData.getString(FOLDER_MAILS_URI);
        final JSONObject folderAtrs = folderRestData.getJSONObject(FOLDER_ATTRIBUTES);
        this.folderType = folderAtrs.getString(FOLDER_TYPE);

        nameWithPath = folderAtrs.getString(FOLDER_FULLNAME);
        nameWithoutPath = folderAtrs.getString(FOLDER_ATTRIBUTE_NAME);

        final JSONObject quota = folderRestData.getJSONObject(FOLDER_QUOTA);
        messageCount = quota.getInt(FOLDER_QUOTA_COUNT);
        unreadCount = quota.getInt(FOLDER_QUOTA_UNREAD);

        // now set parent name
        parent = calculateParentFolder(nameWithPath);
        // For example, "/v1/rest/Folders/1406602215966" gives the uid 1406602215966. A value
        // without "/" is parsed whole.
        String uidStr = folderUri;
        if (uidStr.contains("/")) {
            uidStr = uidStr.substring(uidStr.lastIndexOf("/") + 1);
        }
        // A non-numeric segment throws NumberFormatException, which is unchecked and not covered
        // by the declared JSONException.
        folderUid = Long.parseLong(uidStr);
    }

    @Override
    public int getRemoteMessageCount() throws MessagingException {
        return messageCount;
    }

    @Override
    public int getFlaggedMessageCount() throws MessagingException {
        return 0;
    }

    @Override
    public int getUnreadMessageCount() throws MessagingException {
        return unreadCount;
    }

    @Override
    public String getName() {
        return nameWithPath;
    }

    public String getFolderType() {
        return folderType;
    }

    /**
     * @return <code>Folder</code> Uid/id.
     */
    public long getFolderUid() {
        return folderUid;
    }

    @Override
    public boolean supportsFetchingFlags() {
        return true;
    }

    /**
     * Updates the folder fields with data from a <code>RestFolderResponse</code>.
     *
     * @param restFolderResponse The response containing the data for updating the fields.
     * @throws JSONException Thrown if on field does not contain the expected type (like String instead of number, ...)
     */
    public void updateFromFolderResponse(final RestFolderResponse restFolderResponse) throws JSONException {

        if (restFolderResponse == null) {
            Timber.d("updateFromFolderResponse(): Given RestFolderResponse is null -> Nothing to update.");
            return;
        }

        // Update simple attributes
        folderUri = restFolderResponse.getFolderURI();
        mailsUri = restFolderResponse.getMailsURI();
        folderType = restFolderResponse.getAttribute().getFolderType();
        nameWithPath = restFolderResponse.getAttribute().getFolderFullname();
        nameWithoutPath = restFolderResponse.getAttribute().getFolderName();
        messageCount = restFolderResponse.getQuota().getTotalMessages();
        unreadCount = restFolderResponse.getQuota().getUnreadMessages();

        // Calculate parent name
        parent = calculateParentFolder(nameWithPath);

        String uidStr = folderUri;
        if (uidStr.contains("/")) {
            uidStr = uidStr.substring(uidStr.lastIndexOf("/") + 1);
        }
        // Throws NumberFormatException if the last segment of the folder URI is not a number.
        folderUid = Long.parseLong(uidStr);
    }

    @Override
    public boolean create() throws MessagingException {
        return true;
    }

    @Override
    public void appendMessages(Message[] messages) throws MessagingException {
        throw new UnsupportedOperationException("appendMessages is not supported by RestFolder");
    }

    @Override
    public Map<String, String> copyMessages(Message[] msgs, Folder folder) throws MessagingException {
        throw new UnsupportedOperationException("CopyMessages is not supported by RESTFolder");
    }

    @Override
    public Map<String, String> moveMessages(Message[] msgs, Folder folder) throws MessagingException {
        throw new UnsupportedOperationException("Use another method for REST");
    }

    /**
     * Messages are identified by their URIs, not by Message objects. The target must be a
     * RESTFolder, or the cast throws ClassCastException before any request is made. Only a 204
     * response counts as success.
     */
    public void moveMessages(final String[] msgs, final Folder folder) throws MessagingException {
        JSONObject json;
        String url;
        ByteArrayEntity entity;
        InputStream inStream = null;
        try {
            RESTFolder targetFolder = (RESTFolder) folder;
            json = createMoveMessagesJson(targetFolder.getAbsoluteUri(), msgs);
            url = manager.buildAbsoluteURL("/MailBatchUpdate");
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            entity = new ByteArrayEntity(json.toString().getBytes());
            inStream = manager.doRawPostRequest(url, ACCEPT_HEADER_EVERYTHING, entity, null,
                    HttpStatus.SC_NO_CONTENT, true, CONTENT_TYPE_BATCH_UPDATE);
        } catch (final UnsupportedEncodingException e) {
            throw new MessagingException("Encoding-Error while moving messages", e);
        } catch (final ClientProtocolException e) {
            throw new MessagingException("HTTP-Error while moving messages", e);
        } catch (final IOException e) {
            throw new MessagingException("IO-Error while moving messages", e);
        } finally {
            // The response stream is closed on both success and failure.
            Io.closeQuietly(inStream);
        }
    }

    @Override
    public void close() {
        mode = null;
    }

    /**
     * Creates an absolute URI for this folder. The absolute URI starts with the mailbox base URL.
     * 
     * @return The absolute folder URI.
     */
    protected String getAbsoluteUri() {
        return manager.buildAbsoluteUri("", getRelativeFolderUri());
    }

    /**
     * @return The folder's parent name. Might be <code>null</code> if there is not parent.
     */
    @Override
    public String getParentFolderName() {
        return parent;
    }

    @Override
    public boolean setParentFolder(Folder newParent) throws MessagingException {
        return true;
    }

    @Override
    public void setFlags(Flag[] flags, boolean newState) throws MessagingException {
        throw new UnsupportedOperationException("Set Flag ist not supported for Messages use Uri's instead!");
    }

    @Override
    public void setFlags(final Message[] messages, final Flag[] flags, final boolean value)
            throws MessagingException {
        throw new UnsupportedOperationException("Set Flag ist not supported for Messages use Uri's instead!");
    } // end setFlags

    @Override
    public void expunge() throws MessagingException {
        // Always throws. Message removal for this folder goes through delete(String[]) and
        // moveMessages(String[], Folder) instead.
        throw new RuntimeException(
                "You are calling expunge() on a RESTFolder. Policy should be MANUAL. What are you doing? Fix your code!");
    }

    /**
     * Creates a JSONObject with needed fields filled with data
     * <p>
     * {"folderURI":"/v1/rest/Folders/1406602215966","mailURIs":["/v1/rest/Mails/1406616229292","/v1/rest/Mails/
     * 1406602240956","/v1/rest/Mails/1406556006899"]}
     *
     * @param targetFolderUri URI of the target folder, needed for the "folderURI" field.
     * @param messageUris URIs of the messages to move
     * @return JSONObject parameter of a move request
     */
    protected JSONObject createMoveMessagesJson(final String targetFolderUri, final String[] messageUris) {
        final JSONObject messagesMoveJson = new JSONObject();
        final JSONArray mailURIsJsonArray = new JSONArray();

        // convert messages to JSONArray
        for (final String uri : messageUris) {
            mailURIsJsonArray.put(uri);
        }
        // Keys are non-null constants and values are strings or arrays, so this catch is not
        // expected to fire for these inputs.
        try {
            messagesMoveJson.put(FOLDER_URI, targetFolderUri);
            messagesMoveJson.put("mailURIs", mailURIsJsonArray);
        } catch (JSONException e) {
            Timber.e(e, "Was not able to add targetFolderUri and mailURIsJsonArray");
        }
        return messagesMoveJson;
    }

    /**
     * Creates a JSONObject with needed fields filled with data
     * <p>
     * {"folderName":"folder2"}.
     *
     * @param newNameWithoutPath new folder name without path, needed for the "folderName" field.
     * @return JSONObject parameter of a rename request
     */
    protected JSONObject createFolderRenameJson(final String newNameWithoutPath) {
        final JSONObject folderRenameJson = new JSONObject();
        try {
            folderRenameJson.put(FOLDER_ATTRIBUTE_NAME, newNameWithoutPath);
        } catch (JSONException e) {
            Timber.e(e, "Was not able to add newNameWithoutPath");
        }
        return folderRenameJson;
    }

    /**
     * Creates a JSONObject with needed fields filled with data
     * <p>
     * {"parentFolderURI":"/v1/rest/Folders/1155478708637"}.
     *
     * @param newParentFolderUri URI of the target folder, needed for the "parentFolderURI" field.
     * @return JSONObject parameter of a move request
     */
    protected JSONObject createFolderMoveJson(final String newParentFolderUri) {
        final JSONObject folderMoveJson = new JSONObject();
        try {
            folderMoveJson.put("parentFolderURI", newParentFolderUri);
        } catch (JSONException e) {
            Timber.e(e, "Was not able to add newParentFolderUri");
        }
        return folderMoveJson;
    }

    /**
     * Not supported; use {@link #delete(String[])} with message URIs instead.
     *
     * @param messages ignored
     * @param tempExpungeFolderName ignored
     * @throws MessagingException
     */
    @Override
    public Map<String, String> delete(final Message[] messages, final String tempExpungeFolderName)
            throws MessagingException {
        throw new UnsupportedOperationException("this should not be used for REST, use the next one");
    }

    /**
     * An empty array returns without a request. A null array throws NullPointerException when its
     * length is read.
     */
    public void delete(final String[] msgUris) throws MessagingException {
        Timber.d("delete(" + msgUris.length + ")");
        if (msgUris.length == 0) {
            // nothing to do
            return;
        }

        final String url = this.manager.buildAbsoluteURL("/MailBatchDelete");

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        for (String uri : msgUris) {
            // Each URI becomes a separate "mailURI" form parameter with the same key repeated, for
            // example mailURI=a&mailURI=b.
            params.add(new BasicNameValuePair(MAIL_URI, uri));
        }

        // Messages in trash or spam are deleted permanently instead of being moved to trash
        final boolean moveToTrash = !(isTrash() || isSpam());
        params.add(new BasicNameValuePair("moveToTrash", String.valueOf(moveToTrash)));

        InputStream content = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the encoding failure below
            // is treated as impossible.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            content = this.manager.doRawPostRequest(url, ACCEPT_HEADER_EVERYTHING, entity, null,
                    HttpStatus.SC_NO_CONTENT, true);

        } catch (UnsupportedEncodingException e) {
            final AssertionError assError = new AssertionError("Should not happen: UTF-8 is not supported by device.");
            assError.initCause(e);
            throw assError;
        } catch (ClientProtocolException e) {
            final MessagingException error = new MessagingException("ClientProtocolException during batch delete");
            error.initCause(e);
            throw error;
        } catch (IOException e) {
            final MessagingException error = new MessagingException("IOException during batch delete");
            error.initCause(e);
            throw error;
        } finally {
            Io.closeQuietly(content);
        }
    }

    public boolean isTrash() {
        // Matches either by server folder type, ignoring case, or by exact name against the
        // account's trash folder name.
        return (folderType.equalsIgnoreCase("TRASH") || getName().equals(getAccount().getTrashFolderName()));
    }

    public boolean isSpam() {
        // Matches by exact, case-sensitive name only. No folder type is checked.
        return getName().equals(getAccount().getSpamFolderName());
    }

    @Override
    public boolean rename(String newName) throws MessagingException {
        return true;
    }

    /**
     * Returns the full name of the parent folder, i.e. the name without its last "/"-separated part. Result's null
     * if name does not contain a "/"!
     *
     * @param folderName name with path
     * @return parent folder name or null.
     */
    private String calculateParentFolder(String folderName) {
        // Examples: "Inbox/Sub/Deep" gives "Inbox/Sub". "Inbox" gives null. "/Top" gives "", not
        // null. "A/" gives "A", because split drops trailing empty parts.
        String parentFolderName = null;

        if (folderName.contains("/")) {
            final StringBuilder parentName = new StringBuilder();
            final String[] parts = folderName.split("/");

            parentName.append(parts[0]);
            for (int i = 1; i < parts.length - 1; i++) {
                parentName.append("/").append(parts[i]);
            }
            parentFolderName = parentName.toString();
        }
        return parentFolderName;
    }

    /**
     * @return the store
     */
    public RESTStore getStore() {
        return this.store;
    }

    /**
     * @return the name
     */
    public String getNameWithoutPath() {
        return this.nameWithoutPath;
    }

    /**
     * @return the manager
     */
    public RESTManager getManager() {
        return this.manager;
    }

    /**
     * @return the relative URI of this folder.
     */
    public String getRelativeFolderUri() {
        return folderUri;
    }

    /**
     * @return The mail URI assigned for this folder.
     */
    public String getMailsUri() {
        return mailsUri;
    }

    /**
     * This value is overwritten by the next folder data update.
     */
    public void setRemoteMessageCount(int count) {
        messageCount = count;
    }

}
