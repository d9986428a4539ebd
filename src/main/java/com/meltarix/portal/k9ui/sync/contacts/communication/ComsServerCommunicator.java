/*
 * Fetches one page of contacts from the Coms REST service as a raw HTTP response. getAllContacts
 * builds the request URL from the stored base URI, fixed query fragments and the paging values. It
 * then passes a GetContactsRequest and FollowSecureRedirectCallback to the injected
 * HttpRequestExecutor. GetContactsRequest supplies GET, fixed JSON and data-version headers, an
 * optional If-None-Match header and an empty body. Its handler returns the response unchanged, so
 * the caller must check the status and read the body. TrivialHeader wraps a fixed name/value pair
 * for the two constant headers.
 */
package com.meltarix.portal.k9ui.sync.contacts.communication;

import com.meltarix.davsync.davclient.DavHeaders;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpRequestEntity;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.HttpResponseHandler;
import org.dmfs.httpclient.callbacks.FollowSecureRedirectCallback;
import org.dmfs.httpclient.entities.EmptyHttpRequestEntity;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.headers.Header;
import org.dmfs.httpclient.headers.HeaderType;
import org.dmfs.httpclient.headers.Headers;
import org.dmfs.httpclient.headers.SingletonHeaders;

/**
 * Class for synchronizing contacts with the coms rest service.
 *
 */
public class ComsServerCommunicator {
    /**
     * CONTACT_PATH carries the "?" that opens the query string, so every later fragment (FILTER,
     * EXPAND_LIST, offset, amount) must start with "&" and be appended after it.
     */
    private static final String CONTACT_PATH = "Contact?!absoluteURI=false";
    private static final String EXPAND_LIST = "&!EXPAND_LIST=emails,addresses,messengers,urls,phones,mobilePhones,faximiles,voips";
    private static final String FILTER = "&!FILTER=name,firstName,shortName,title,salutation,birthday,position,company,picture,comment,emails,addresses,messengers,urls,phones,mobilePhones,faximiles,voips";

    private static final String HEADER_ETAG_REQUEST = "If-None-Match";
    private final HttpRequestExecutor executor;
    private final String uri;

    /**
     * Creates a new {@link ComsServerCommunicator} with the given base URI and executor.
     *
     * @param uri
     *         base URI for contacts
     * @param executor
     *         {@link HttpRequestExecutor} to use
     * @throws SocketTimeoutException
     */
    public ComsServerCommunicator(final String uri, final HttpRequestExecutor executor) throws SocketTimeoutException {
        // Nothing is checked here; a null uri is only detected when getAllContacts runs.
        this.executor = executor;
        this.uri = uri;
    }

    /**
     * Retrieves addressbook's contacts with given offset and amount.
     *
     * @param offset
     *         index of the first contact to retrieve
     * @param amount
     *         number of contacts to retrieve
     * @param eTag
     *         ETag of the last sync, sent as If-None-Match if not null
     * @return Response from server.
     */
    public HttpResponse getAllContacts(int offset, int amount, final String eTag) throws IllegalStateException, ProtocolException, ProtocolError, IOException {
        // Example: base ".../api", offset 0, amount 50 gives
        // ".../api/Contact?!absoluteURI=false&!FILTER=...&!EXPAND_LIST=...&!offset=0&!amount=50".
        String contactsURL = uri;
        if (contactsURL != null) {
            // Without the trailing slash, "Contact" would be glued onto the last path segment of
            // the base URI.
            if (!contactsURL.endsWith("/")) {
                contactsURL += "/";
            }
            String offsetParam = "&!offset=" + offset;
            String amountParam = "&!amount=" + amount;

            final String url = contactsURL + CONTACT_PATH + FILTER + EXPAND_LIST + offsetParam + amountParam;
            final HttpRequest<HttpResponse> request = new GetContactsRequest(eTag);

            // URI.create throws IllegalArgumentException if the assembled string is not a valid
            // URI. With an ETag sent, HTTP allows a 304 Not Modified reply, which reaches the
            // caller unchanged.
            return executor.execute(URI.create(url), request, FollowSecureRedirectCallback.getInstance());
        } else {
            // A null base URI is reported as ProtocolException instead of failing later with a
            // NullPointerException.
            throw new ProtocolException("Could not load contacts, addressbookURI is null");
        }
    }

    /**
     * {@link HttpRequest} to retrieve the contacts
     */
    private final class GetContactsRequest implements HttpRequest<HttpResponse> {
        private final String etag;

        private GetContactsRequest(final String etag) {
            this.etag = etag;
        }

        @Override
        public HttpMethod method() {
            return HttpMethod.GET;
        }

        @Override
        public Headers headers() {
            // Both headers are sent on every request, whether or not an ETag is present.
            Headers headers = new SingletonHeaders(new TrivialHeader("Accept", "application/json"))
                    .withHeader(new TrivialHeader("X-UI-Data-Version", "10"));

            // If-None-Match is added only when an ETag from an earlier sync is known; a null etag
            // requests the full page.
            if (etag != null) {
                headers = headers.withHeader(DavHeaders.IF_NONE_MATCH.entity(etag));
            }

            return headers;
        }

        @Override
        public HttpRequestEntity requestEntity() {
            return EmptyHttpRequestEntity.INSTANCE;
        }

        @Override
        public HttpResponseHandler<HttpResponse> responseHandler(HttpResponse response) throws IOException, ProtocolError, ProtocolException {
            // The handler ignores the outer response argument and returns whatever it is given, so
            // no status check or parsing happens in this class.
            return new HttpResponseHandler<HttpResponse>() {
                @Override
                public HttpResponse handleResponse(HttpResponse response) throws IOException, ProtocolError, ProtocolException {
                    return response;
                }
            };
        }
    }

    /**
     *
     * Implementation for a single header.
     *
     */
    private final class TrivialHeader implements Header<String> {
        // The Header name
        private final String name;
        // The Header value
        private final String value;

        /**
         * Create a new header.
         *
         * @param name
         *            The Header name.
         * @param value
         *            The Header value.
         */
        private TrivialHeader(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public HeaderType<String> type() {
            // The returned type describes this one header only: entity and entityFromString return
            // this instance and ignore their argument, and valueString and valueFromString always
            // return the stored value.
            return new HeaderType<String>() {
                @Override
                public String name() {
                    return name;
                }

                @Override
                public Header<String> entityFromString(String _headerValueString) {
                    return TrivialHeader.this;
                }

                public Header<String> entity(String _headerValue) {
                    return TrivialHeader.this;
                }

                public String valueFromString(String _valueString) {
                    return value;
                }

                @Override
                public String valueString(String _headerValue) {
                    return value;
                }
            };
        }

        @Override
        public String value() {
            return value;
        }

        @Override
        public String toString() {
            // Returns only the value, not "name: value".
            return value;
        }
    }

}
