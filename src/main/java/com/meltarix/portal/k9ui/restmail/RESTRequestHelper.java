/*
 * Turns mail operations into REST calls made through a RESTManager: batch flag updates, a
 * plain-text preview download and a full-body download. setFlags builds its JSON through
 * createUpdateBatchJSON, which gets the flag attributes from attachFlagToJson, and POSTs the
 * result. downloadTextBody reads a size-capped response into a string, while downloadFullBody
 * resolves the URI through buildBaseUri and returns the open response stream with its content type
 * in a BodyResponse. Transport errors reach callers as MessagingException; a missing body URI or
 * manager yields an empty or null result rather than an error.
 */
package com.meltarix.portal.k9ui.restmail;

import android.text.TextUtils;

import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.portal.android.lib.util.Io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This class offers kind of an "API" to access the REST-API implemented in RESTManager.
 */
public class RESTRequestHelper {

    /**
     * Accept value for downloadTextBody, which asks the server for a plain-text preview of the
     * body rather than the full content.
     */
    private static final String TEXT_VND_UI_PREVIEW_PLAIN = "text/vnd.ui.preview+plain;";
    public static final String TEXT_PLAIN = "text/plain;";

    protected static final String CONTENT_TYPE_BATCH_UPDATE = "application/vnd.ui.trinity.message.batchupdate+json";
    private static final String ACCEPT_HEADER_EVERYTHING = "*/*";
    /**
     * Content type for the secure HTML message body.
     */
    public static final String TEXT_VND_UI_HTML_SECURE = "text/vnd.ui.html+secure;";
    /**
     * Content type for the secure HTML message body with derefer=off.
     */
    public static final String TEXT_VND_UI_HTML_SECURE_DEREFER_OFF = "text/vnd.ui.html+secure; derefer=off";
    public static final String DEREFER_OFF = "derefer=off";
    /**
     * 800 * 1024 = 819,200 bytes, the most downloadTextBody reads; anything past this limit is not
     * read.
     */
    private static final int SIZE_LIMIT = 800 * 1024;

    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * May be null; the download methods check for that and return an empty or null result instead
     * of calling it.
     */
    final RESTManager manager;

    public RESTRequestHelper(RESTManager manager) {
        this.manager = manager;
    }

    /**
     * Sends one POST to /MailBatchUpdate covering every URI in messageURIs, expecting 204 No
     * Content. Client protocol and I/O failures are rethrown as MessagingException with the
     * original cause attached.
     */
    public void setFlags(String[] messageURIs, Flag[] flags, boolean value)
            throws MessagingException {
        // don't do anything in case of delete (currently)
        for (Flag flag : flags) {
            // but update \Deleted flag if set to false
            if (flag.equals(Flag.DELETED) && value) {
                // If any flag is DELETED with value true, the whole call returns without sending
                // anything, including any other flags in the array; DELETED with false goes on to
                // the normal path.
                return;
            }
        }

        // create the REST request JSON message body
        JSONObject mailBatchUpdateJSON = createUpdateBatchJSON(flags, value, messageURIs);

        // Null here comes from createUpdateBatchJSON failing to add the URI array; nothing is sent
        // then.
        if (mailBatchUpdateJSON == null) {
            return;
        }

        // build resource path
        final String batchUpdateUri = manager.buildAbsoluteURL("/MailBatchUpdate");

        // create the post entity
        ByteArrayEntity postEntity = new ByteArrayEntity(mailBatchUpdateJSON.toString()
                .getBytes());

        // send the request
        InputStream responseStream = null;
        try {
            // The body is the JSON text sent under the batch-update content type; the response
            // content is unused and is closed in finally.
            responseStream = manager.doRawPostRequest(batchUpdateUri, ACCEPT_HEADER_EVERYTHING,
                    postEntity, null, HttpStatus.SC_NO_CONTENT, true, CONTENT_TYPE_BATCH_UPDATE);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure becomes an AssertionError rather than a MessagingException, so
            // callers catching MessagingException do not catch it.
            AssertionError ae = new AssertionError(
                    "Should not happen: UTF-8 is not supported by device.");
            ae.initCause(e);
            throw ae;
        } catch (ClientProtocolException e) {
            // ClientProtocolException is caught before the broader IOException, so each keeps its
            // own message.
            MessagingException me = new MessagingException(
                    "ClientProtocolException during batch update");
            me.initCause(e);
            throw me;
        } catch (IOException e) {
            MessagingException me = new MessagingException("IOException during batch update");
            me.initCause(e);
            throw me;
        } finally {
            Io.closeQuietly(responseStream);
        }
    }

    /**
     * Prepares mailBatchUpdate JSON Object from flags[] and SET|UNSET value.
     *
     * @param flags
     *            The flags to set in the remote messages.
     */
    protected JSONObject attachFlagToJson(Flag[] flags, boolean value) {
        // Each known flag becomes one boolean attribute carrying the same value; e.g. SEEN and
        // FLAGGED with true give {"read":true,"flagged":true}. An empty array gives an empty
        // object.
        final JSONObject mailBatchUpdateJSON = new JSONObject();
        try {
            String attributeName = null;

            // extend flags, if needed
            for (Flag flag : flags) {
                // Flags without a server attribute are logged and add no attribute of their own.
                switch (flag) {
                    case SEEN:
                        attributeName = "read";
                        break;
                    case FLAGGED:
                        attributeName = "flagged";
                        break;
                    case ANSWERED:
                        attributeName = "replied";
                        break;
                    case FORWARDED:
                        attributeName = "forwarded";
                        break;
                    case EINEUNDEINS_SPAM:
                        attributeName = "reported";
                        break;
                    default:
                        Timber.e("SKIP: setFlag() called on message with unknown flag: " + flag.name());
                }

                // Guards against adding an attribute when no flag has mapped to a name yet, e.g.
                // when the first flag is unknown.
                if (!TextUtils.isEmpty(attributeName)) {
                    mailBatchUpdateJSON.put(attributeName, value);
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "mailBatchUpdateJSON.put(attributeName, value);" );
        }
        return mailBatchUpdateJSON;
    }

    /**
     * Creates JSONObject to be added to request.
     *
     * @param flags
     *            The flags to set in the remote messages.
     * @param value
     *            {@code true} to set, {@code false} to unset.
     * @param messageURIs
     *            URIs for each message to set flags for.
     * @throws MessagingException
     */
    protected JSONObject createUpdateBatchJSON(Flag[] flags, boolean value,
                                               String[] messageURIs) throws MessagingException {

        // Adds the target list to the flag object; e.g. SEEN, value false and URIs {"u1","u2"}
        // give {"read":false,"mailURIs":["u1","u2"]}.
        final JSONObject mailBatchUpdateJSON = attachFlagToJson(flags, value);

        if (mailBatchUpdateJSON == null) {
            return null;
        }

        // create the messageURIs array
        JSONArray mailURIsJsonArray = new JSONArray();
        // URIs are added in array order; duplicates are kept as given.
        for (String s : messageURIs) {
            mailURIsJsonArray.put(s);
        }

        try {
            mailBatchUpdateJSON.put("mailURIs", mailURIsJsonArray);
        } catch (JSONException e) {
            Timber.e(e, "mailBatchUpdateJSON.put exception, mailURIsJsonArray); exception");
            return null;
        }

        return mailBatchUpdateJSON;
    }


    /**
     * Returns the empty string when there is no body URI or no manager, and otherwise the preview
     * text; errors reach the caller as MessagingException.
     */
    public String downloadTextBody(String mailBodyUri) throws MessagingException {
        String body = "";
        //virtual messages no body only header download
        if (mailBodyUri == null || manager == null) {
            return body;
        }

        InputStream responseStream = null;
        BufferedReader in = null;
        try {

            // The URI is used as given, without buildBaseUri, with absoluteURI=false appended and
            // the plain-preview type as the Accept value.
            HttpResponse response = manager.doRawRequestREST(mailBodyUri + "?absoluteURI=false", TEXT_VND_UI_PREVIEW_PLAIN);

            final HttpEntity entity = response.getEntity();
            responseStream = entity.getContent();
            // Wrapping the stream caps the bytes read at SIZE_LIMIT, so a larger body comes back
            // cut short with no error.
            BoundedInputStream limitInputStream = new BoundedInputStream(responseStream, SIZE_LIMIT);

            in = new BufferedReader(
                    new InputStreamReader(limitInputStream));
            String line = null;
            StringBuilder stringBuilder = new StringBuilder();
            // readLine() drops line terminators, so the lines are joined directly: a body
            // "Hi\nthere" becomes "Hithere".
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }
            body = stringBuilder.toString();
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is caught and rethrown as a MessagingException, so a body too large
            // to hold becomes a normal mail error.
            throw new MessagingException("OutOfMemoryError fetching body", e);
        } catch (ClientProtocolException e) {
            throw new MessagingException("HTTP-Error fetching body", e);
        } catch (IOException e) {
            throw new MessagingException("IO-Error fetching body", e);
        } finally {
            if(responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e ) {
                    Timber.e(e, "Was not able to close the stream");
                }
            }
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Timber.e(e, "Was not able to close the reader");
                }
            }
        }
        return body;
    }

    /**
     * Returns null for a missing URI or manager and for a 404. Otherwise it returns a BodyResponse
     * holding the still-open entity stream, which the caller must read and close.
     */
    public BodyResponse downloadFullBody(String mailBodyUri, String contentType)
            throws MessagingException {
        if (mailBodyUri == null || manager == null) {
            //virtual messages no body only header download
            return null;
        }

        BodyResponse response = null;

        try {
            // Relative references are resolved against the server first, unlike downloadTextBody,
            // which passes its URI through unchanged.
            final String mailBodyUriString = buildBaseUri(mailBodyUri);
            final String requestUri = mailBodyUriString + "?absoluteURI=false";

            HttpResponse httpResponse = null;

            try {
                // The manager reports a 404 as FileNotFoundException; only that case is handled
                // here, while other I/O errors go to the outer catches.
                httpResponse = manager.doRawRequestREST(requestUri, contentType);
            } catch (FileNotFoundException e) {
                // This happens whenever the body is not available in the mail,
                // which is frequent, so only log it at debug level
                Timber.d(e, "Body request returned 404 no body available");
                // A missing body is a normal result, so the caller gets null rather than an
                // exception.
                return null;
            }

            final HttpEntity entity = httpResponse.getEntity();
            final InputStream entityContent = entity.getContent();
            // get the content type
            String eContentType = "text/html;charset=utf-8";
            // If the response has no Content-Type header, the body is taken to be UTF-8 HTML.
            final Header contentTypeHeader = httpResponse.getFirstHeader(HEADER_CONTENT_TYPE);
            if (contentTypeHeader != null) {
                eContentType = contentTypeHeader.getValue();
            }
            // The stream is not closed here; it is passed on to the caller inside the
            // BodyResponse.
            response = new BodyResponse(entityContent, eContentType);
        } catch (OutOfMemoryError e) {
            throw new MessagingException("OutOfMemoryError fetching body", e);
        } catch (ClientProtocolException e) {
            throw new MessagingException("HTTP-Error fetching body", e);
        } catch (IOException e) {
            throw new MessagingException("IO-Error fetching body", e);
        }

        return response;
    }

    /**
     * Returns the url unchanged if it is already absolute, otherwise the absolute url built by the manager
     *
     * @param mailBodyUri
     * @return matching url constructed
     */
    protected String buildBaseUri(String mailBodyUri) {
        String mailBodyUriString = mailBodyUri;
        // Every "../../" occurrence is removed, not only a leading one.
        if (mailBodyUriString.contains("../../")){
            mailBodyUriString = mailBodyUriString.replace("../../","");
        }

        // Any value starting with "http", which includes "https", counts as absolute; everything
        // else goes through manager.buildAbsoluteURL, so manager must be set.
        if (!mailBodyUriString.startsWith("http") && !mailBodyUriString.startsWith("https")) {
            mailBodyUriString = manager.buildAbsoluteURL(mailBodyUriString);
        }
        return mailBodyUriString;
    }


    /**
     * Pairs an open body stream with its content type; it stores what it is given and never reads
     * or closes the stream.
     */
    public static class BodyResponse {
        private final InputStream inputStream;
        private final String contentType;

        public BodyResponse(InputStream inputStream, String contentType) {
            this.inputStream = inputStream;
            this.contentType = contentType;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public String getContentType() {
            return contentType;
        }
    }
}
