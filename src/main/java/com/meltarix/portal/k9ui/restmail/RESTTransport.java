/*
 * Sends and saves draft mails for REST accounts by reading a mail row and its attachment rows from
 * cursors and posting them as a streamed entity through the account's RESTStore. Both cursor-based
 * entry points, sendMessage(Cursor) and uploadDraft, first log in if the store needs it, then
 * gather attachments, then POST. Sending goes to the submission URI and parses a server-sent event
 * reply for success or error. Saving a draft posts into the drafts folder, expects 201 and stores
 * the Location header as the mail's remote URI. SmartDrive DATA_INCONSISTENT errors become
 * CachedFilesMissingException, and quota conflicts become QuotaExceededException.
 */
package com.meltarix.portal.k9ui.restmail;

import android.database.Cursor;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.mail.CachedFilesMissingException;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Transport;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.AttachmentHelper;
import com.meltarix.portal.helper.Utility;
import com.meltarix.portal.model.ComposeAttachment;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

import timber.log.Timber;

/**
 * A special {@link Transport} implementation for REST accounts.
 *
 */
public class RESTTransport extends Transport {

    public static final String SCHEME = "rest";

    /**
     * Sent as the Accept header on submission so that the server answers with an event stream,
     * which handleServerSentEvent reads line by line.
     */
    private static final String SERVER_SENT_EVENT_ACCEPT = "text/event-stream";

    /**
     * Matched against the lowercased start of each reply line to recognise event lines; all other
     * lines are skipped.
     */
    private static final String SERVER_SENT_EVENT = "event:";

    /**
     * Searched for in an event line before the error marker, so a line containing both words
     * counts as success.
     */
    private static final String SERVER_SENT_EVENT_SUCESS = "success";

    private static final String SERVER_SENT_EVENT_ERROR = "error";

    /**
     * The URI prefix that identifies a forwarded attachment.
     */
    public static final String FORWARD_URI_ATTACHMENT = "forward://";

    public static final String SMARTDRIVE_URI_ATTACHMENT = "smartdrive://";

    private final Account mAccount;
    /**
     * Set once in the constructor by casting the account's remote store; every request in this
     * class goes through it.
     */
    private RESTStore store;

    /**
     * Creates a new instance of RESTTransport.
     *
     * @param uri     rest URI.
     * @param account The account this transport is associated with.
     * @throws MessagingException if there is an error.
     */
    public RESTTransport(String uri, Account account) throws MessagingException {
        super();
        mAccount = account;
        URI restUri;
        try {
            restUri = new URI(uri);
        } catch (URISyntaxException use) {
            // A syntax error is wrapped as a checked MessagingException, while a URI that parses
            // but has no host (for example "rest:x") fails below with an unchecked
            // IllegalArgumentException.
            throw new MessagingException("Invalid RESTStore URI", use);
        }

        String hostInfo = restUri.getHost();
        if (hostInfo == null) {
            throw new IllegalArgumentException("No hostInfo in URI");
        }

        // Checked before the store is fetched, so an account without REST infrastructure never
        // reaches the cast.
        if (!mAccount.hasRestInfrastructure()) {
            throw new IllegalArgumentException("No login-data for mandant " + hostInfo);
        }

        this.store = (RESTStore) mAccount.getRemoteStore();
    }

    @Override
    public void open() throws MessagingException {
        // NOP
    }

    @Override
    public void close() {
        // NOP
    }

    @Override
    public void sendMessage(Message message) throws MessagingException {
        /* dummy implementation to fulfil the interface as we will use the other method with cursor.
         * this method should not be called */
    }

    /**
     * Submits a new message to the server.
     *
     * @param mail Mail cursor.
     */
    public void sendMessage(Cursor mail) throws MessagingException {
        // Login happens lazily, and a failed login aborts before any cursor columns are read.
        if (store.isLoginNeeded()) {
            boolean loginSuccessful = store.doLogin();

            if (!loginSuccessful) {
                throw new MessagingException("login failed");
            }
        }

        List<ComposeAttachment> attachments = getAttachmentsFromMailCursor(mail);
        String submitUri = store.getLoginLogic().getPacs().getMailSubmissionURI();
        try {
            doSendMailPostRequest(submitUri, mail, attachments);
        } catch (SmartDriveException e) {
            // DATA_INCONSISTENT is split off so that callers can tell missing cached files apart
            // from connection problems.
            if (e.getType() == SmartDriveException.ErrorType.DATA_INCONSISTENT) {
                throw new CachedFilesMissingException(e.getMessage(), e);
            } else {
                throw new MessagingException("Message sent failed with connection problems.", e);
            }
        }

    }

    /**
     * Reads attachment rows only when the mail's has_attachments column equals 1, looking them up
     * by the mail's _id; rows that ComposeAttachment.getAttachment maps to null are dropped, and
     * the attachment cursor is closed even if reading throws. collectSmartDriveUris runs on every
     * call, even with an empty list.
     */
    private List<ComposeAttachment> getAttachmentsFromMailCursor(Cursor mail)
            throws MessagingException {

        List<ComposeAttachment> attachments = new ArrayList<>();

        if (mail.getInt(mail.getColumnIndex("has_attachments")) == 1) {
            Cursor attachmentCursor = null;
            try {
                attachmentCursor = MailProviderClient.getAllAttachments(mail.getLong(mail.getColumnIndex("_id")));
                while (attachmentCursor != null && attachmentCursor.moveToNext()) {
                    ComposeAttachment attachment = ComposeAttachment.getAttachment(attachmentCursor);
                    if (attachment != null) {
                        attachments.add(attachment);
                    }
                }
            } finally {
                Io.closeQuietly(attachmentCursor);
            }
        }

        AttachmentHelper.collectSmartDriveUris(attachments, store);

        return attachments;

    }

    /**
     * Saves the cursor's mail as a draft on the server, logging in first when the store needs it,
     * and records the server's URI for the new mail in the local provider.
     */
    public void uploadDraft(Cursor mail) throws MessagingException {
        if (store.isLoginNeeded()) {
            boolean loginSuccessful = store.doLogin();

            if (!loginSuccessful) {
                throw new MessagingException("login failed");
            }
        }
        List<ComposeAttachment> attachments = getAttachmentsFromMailCursor(mail);

        String mailCreationURI = null;
        HttpResponse response = null;
        try {
            RESTFolder draftFolder = store.getFolder(mAccount.getDraftsFolderName());
            // For a folder URI X this yields "X/Mail?absoluteURI=false".
            mailCreationURI = draftFolder.getAbsoluteUri() + "/" + "Mail?absoluteURI=false";

            HttpPost post = new HttpPost(mailCreationURI);

            RESTManager restManager = store.getRESTManager();
            AttachmentHelper.collectSmartDriveUris(attachments, store);
            // The true flag is passed only here; the send path builds the entity with the
            // two-argument constructor.
            RESTMessageStreamEntity restMessageStreamEntity = new RESTMessageStreamEntity(mail, attachments, true);
            post.setEntity(restMessageStreamEntity);

            response = restManager.getLoginLogic().doRequest(post);

            int responseCode = response.getStatusLine().getStatusCode();

            // A 409 is reported as a quota problem. Any other status except 201 carries the
            // X-UI-Enhanced-Status header value, or null if that header is absent, in the
            // exception text.
            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
                    throw new QuotaExceededException();
                }
                Header enhancedStatusHeader = response.getFirstHeader("X-UI-Enhanced-Status");
                String responseText = enhancedStatusHeader != null ? enhancedStatusHeader.getValue() : null;
                throw new MessagingException("Error when appending message! - " + responseCode + " - " + responseText, true);
            } else {
                String remoteUid = response.getFirstHeader("Location").getValue();

                // An empty Location value leaves the local mail row unchanged.
                if (!TextUtils.isEmpty(remoteUid)) {
                    MailProviderClient.updateMailUri(mail.getLong(mail.getColumnIndex("_id")), remoteUid);
                }
            }
        } catch (SmartDriveException e) {
            Timber.e(e, "Can't create mail in folder " + mailCreationURI);
            if (e.getType() == SmartDriveException.ErrorType.DATA_INCONSISTENT) {
                throw new CachedFilesMissingException("unable to find some files", e);
            } else {
                throw new MessagingException("Error when appending message - Login failed", e);
            }
        } finally {
            // Runs on every path, including the thrown ones, so the response is released once this
            // method is done with it.
            Utility.closeUnusedStream(response);
        }
    }

    protected void doSendMailPostRequest(String submitUri, Cursor mail,
                                         List<ComposeAttachment> attachments) throws MessagingException, SmartDriveException {

        // Removes each "/segment/.." pair from the submission URI, for example "/a/b/../submit"
        // becomes "/a/submit".
        String modSubmitUri = submitUri.replaceAll("\\/[^/]*\\/\\.\\.", "");

        HttpPost post = new HttpPost(modSubmitUri);

        post.setHeader("Accept", SERVER_SENT_EVENT_ACCEPT);

        RESTMessageStreamEntity restMessageStreamEntity = new RESTMessageStreamEntity(mail, attachments);

        post.setEntity(restMessageStreamEntity);

        RESTManager restManager = store.getRESTManager();
        // The request is sent outside the try, so only failures while reading the body are wrapped
        // as "Could not read content".
        HttpResponse response = restManager.getLoginLogic().doRequest(post);

        InputStream content = null;

        try {

            content = response.getEntity().getContent();

            int statusCode = response.getStatusLine().getStatusCode();
            // A status other than 200 is thrown without reading the body. On 200, the value 200 is
            // handed to the parser as the default result.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // parse & read inputstream
                handleServerSentEvent(content, statusCode);
            } else {
                throw new MessagingException("Message sent failed with status code " + statusCode);
            }
        } catch (IOException e) {
            throw new MessagingException("Could not read content", e);
        } finally {
            // Closing here also ends the reader that handleServerSentEvent wraps around this
            // stream.
            Io.closeQuietly(content);
        }
    }

    /**
     * Handle Server Sent Event.
     */
    protected void handleServerSentEvent(InputStream content, int statusCode) throws IOException,
            MessagingException {
        // Stays null unless an error event is parsed. A null value together with status 200 after
        // the loop means success.
        String eventData = null;

        String line;

        // The reader is not closed here; the caller closes the underlying stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
        while ((line = reader.readLine()) != null) {

            if (line.toLowerCase(Locale.US).startsWith(SERVER_SENT_EVENT)) {
                //handle event and resp data
                if (line.toLowerCase(Locale.US).contains(SERVER_SENT_EVENT_SUCESS)) {
                    // Leaves status 200 and null eventData, so the checks after the loop throw
                    // nothing.
                    break;
                } else if (line.toLowerCase(Locale.US).contains(SERVER_SENT_EVENT_ERROR)) {
                    try {
                        // An error event is expected to be followed by two "name: value" lines,
                        // first the status and then the message. For "status: 409" and "message:
                        // QUOTA_EXCEEDED", statusCode becomes 409 and eventData becomes
                        // "QUOTA_EXCEEDED", which ends in QuotaExceededException.
                        String responseCodeStatus = reader.readLine();
                        String responseCodeMsg = reader.readLine();
                        // If either line is missing or has no colon, statusCode keeps its incoming
                        // value and eventData is marked unknown.
                        if (responseCodeStatus != null && responseCodeMsg != null &&
                                responseCodeStatus.split(":").length > 1 && responseCodeMsg.split(":").length > 1) {
                            String[] splittedString = responseCodeStatus.split(":");
                            String[] splittedMsg = responseCodeMsg.split(":");
                            // Only the text between the first and second colon is kept, so
                            // "message: a:b" yields "a". eventData is set before the status is
                            // parsed, so a non-numeric status still reports this message along
                            // with the incoming status code.
                            eventData = splittedMsg[1].trim();
                            statusCode = Integer.parseInt(splittedString[1].trim());
                        } else {
                            eventData = "Unknown error";
                        }
                    } catch (IOException e) {
                        Timber.e(e, "IOException while handling server sent event");
                        // -1 is below 400, so a read failure here ends in a non-permanent
                        // MessagingException.
                        statusCode = -1;
                        eventData = "Unknown error: " + e.getMessage();
                    } catch (NumberFormatException e) {
                        throw new MessagingException("Could not send message. Reason:" + statusCode + " - " + eventData, true);
                    }
                    break;
                }
            }
        }

        // If the stream ends with no success or error event, the status is still 200 and eventData
        // is null, so the method returns normally.
        if (statusCode != HttpURLConnection.HTTP_OK || eventData != null) {
            // Quota is detected either from the event text or from status 409, whichever source
            // supplied it.
            if ("QUOTA_EXCEEDED".equals(eventData) || statusCode == HttpURLConnection.HTTP_CONFLICT) {
                throw new QuotaExceededException();
            } else if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                MessagingException me = new MessagingException("Could not send message. Reason:" + statusCode + " - " + eventData, true);
                me.setPermanentFailure(true);
                throw me;
            } else {
                throw new MessagingException("Could not send message. Reason:" + statusCode + " - " + eventData);
            }
        }

    }

}
