/*
 * Turns a 207 Multi-Status response into a lazy MultistatusReader. handleResponse checks the media
 * type and sets up a namespace-aware pull parser over the response stream. The reader then pulls
 * one response element at a time from under the multistatus element as hasNext() is called. When
 * no further response is found, the reader consumes the rest of the multistatus element and closes
 * the stream. A read error also closes the stream.
 */
package com.meltarix.davsync.davclient.http.responsehandlers;

import com.meltarix.davsync.davclient.WebDav;
import com.meltarix.davsync.davclient.model.webdav.MultistatusReader;
import com.meltarix.davsync.davclient.model.webdav.Response;
import com.meltarix.davsync.davclient.xml.DavParserContext;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.HttpResponseEntity;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.types.MediaType;
import org.dmfs.httpclient.types.StructuredMediaType;
import org.dmfs.xmlobjects.pull.XmlObjectPull;
import org.dmfs.xmlobjects.pull.XmlObjectPullParserException;
import org.dmfs.xmlobjects.pull.XmlPath;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class MultistatusResponseHandler extends XmlResponseHandler<MultistatusReader> {

    private static final MediaType APPLICATION_XML = new StructuredMediaType("application", "xml");
    private static final MediaType TEXT_XML = new StructuredMediaType("text", "xml");

    @Override
    public MultistatusReader handleResponse(HttpResponse response) throws IOException, ProtocolError, ProtocolException {
        HttpResponseEntity responseEntity = response.responseEntity();
        MediaType responseMediaType = responseEntity.contentType();

        // Only application/xml and text/xml are accepted; any other type fails with a
        // ProtocolException before the body is read.
        if (!APPLICATION_XML.equals(responseMediaType) && !TEXT_XML.equals(responseMediaType)) {
            throw new ProtocolException(String.format("Invalid Media Type %s, expected %s or %s.", responseMediaType, APPLICATION_XML, TEXT_XML));
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            // The charset is taken from the response media type, with UTF-8 passed as the default.
            parser.setInput(responseEntity.contentStream(), responseMediaType.charset("UTF-8"));

            XmlObjectPull pull = new XmlObjectPull(parser, new DavParserContext(response.responseUri()));
            return new SimpleMultistatusReader(pull, responseEntity);
        }
        catch (XmlPullParserException e) {
            // Parser setup errors surface as unchecked exceptions, while a media type mismatch is
            // reported as a ProtocolException.
            throw new RuntimeException("Can't initialize pull parser", e);
        }
    }

    /**
     * Iterator with one response of lookahead: nextResponse holds an element that was pulled but
     * not yet returned, and closed means nothing more will be pulled.
     */
    private static final class SimpleMultistatusReader implements MultistatusReader {
        private Response nextResponse;
        private final XmlObjectPull pullParser;
        private boolean closed;
        private final HttpResponseEntity entity;

        public SimpleMultistatusReader(XmlObjectPull pullParser, HttpResponseEntity entity) {
            this.pullParser = pullParser;
            this.entity = entity;
        }

        @Override
        public boolean hasNext() {
            if (!closed) {
                // Repeated hasNext() calls reuse the cached element, so only next() moves the
                // iterator forward.
                if (nextResponse == null) {
                    try {
                        // Returns null when no response element is left under multistatus. For
                        // example, with two responses the third pull yields null, close() runs,
                        // and hasNext() returns false from then on.
                        nextResponse = pullParser.pull(WebDav.RESPONSE, null, new XmlPath(WebDav.MULTISTATUS));
                    }
                    catch (XmlPullParserException | XmlObjectPullParserException | IOException e) {
                        // The reader is marked closed before the finally block runs, so close() is
                        // skipped there and the original error propagates, with any stream close
                        // error attached as suppressed.
                        closed = true;
                        try {
                            entity.contentStream().close();
                        }
                        catch (IOException closeError) {
                            e.addSuppressed(closeError);
                        }
                        throw new RuntimeException("Can't read response", e);
                    }
                    finally {
                        try {
                            // A null pull means the responses are exhausted, so the rest of the
                            // body is consumed and the stream is released.
                            if (nextResponse == null) {
                                close();
                            }
                        }
                        catch (XmlPullParserException | XmlObjectPullParserException | IOException e) {
                            throw new RuntimeException("Can't close input", e);
                        }
                    }
                }
                return nextResponse != null;
            }
            return false;
        }

        @Override
        public Response next() {
            // next() also works without a prior hasNext() call, because hasNext() performs the
            // pull.
            if (!hasNext()) {
                throw new NoSuchElementException("No other response found. Make sure you call hasNext() before calling next().");
            }
            Response result = nextResponse;
            // Clearing the cache makes the following hasNext() pull a fresh element.
            nextResponse = null;
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("removing responses is not supported");
        }

        /**
         * The closed flag makes repeated calls harmless. The finally block closes the stream even
         * if pulling the rest of the multistatus element fails.
         */
        private void close() throws XmlObjectPullParserException, XmlPullParserException, IOException {
            if (!closed) {
                try {
                    pullParser.pull(WebDav.MULTISTATUS, null, new XmlPath());
                }
                finally {
                    closed = true;
                    entity.contentStream().close();
                }
            }
        }
    }

}
