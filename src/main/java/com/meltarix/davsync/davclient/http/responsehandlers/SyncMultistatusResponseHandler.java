/*
 * Parses a sync-collection 207 response into a reader that yields response elements lazily and
 * also exposes the sync token. handleResponse builds the pull parser and registers the multistatus
 * element in a new XmlContext, with the reader itself as its builder. It also registers sync-token
 * as a child of that element. The handler's fields hold these descriptors and the path the
 * reader's methods use, so handleResponse must finish before the reader is used. Responses and the
 * token can also reach the reader through its update() callback, and buffered responses are served
 * before new ones are pulled.
 */
package com.meltarix.davsync.davclient.http.responsehandlers;

import com.meltarix.davsync.davclient.DavProperties;
import com.meltarix.davsync.davclient.WebDav;
import com.meltarix.davsync.davclient.model.webdav.Multistatus;
import com.meltarix.davsync.davclient.model.webdav.Response;
import com.meltarix.davsync.davclient.model.webdav.SyncMultistatusReader;
import com.meltarix.davsync.davclient.xml.DavParserContext;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.HttpResponseEntity;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.XmlContext;
import org.dmfs.xmlobjects.builder.AbstractObjectBuilder;
import org.dmfs.xmlobjects.builder.StringObjectBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlObjectPull;
import org.dmfs.xmlobjects.pull.XmlObjectPullParserException;
import org.dmfs.xmlobjects.pull.XmlPath;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SyncMultistatusResponseHandler extends XmlResponseHandler<SyncMultistatusReader> {

    /**
     * Path of the multistatus element; set in handleResponse and used for both response and
     * sync-token pulls.
     */
    private XmlPath path;
    /**
     * Compared by identity in update() to recognize the sync-token child.
     */
    private ElementDescriptor<String> syncTokenElementDescriptor;
    private ElementDescriptor<Multistatus> multistatusElementDescriptor;

    @Override
    public SyncMultistatusReader handleResponse(HttpResponse response) throws IOException, ProtocolError, ProtocolException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(response.responseEntity().contentStream(), response.responseEntity().contentType().charset("UTF-8"));

            XmlObjectPull pull = new XmlObjectPull(parser, new DavParserContext(response.responseUri()));
            XmlContext context = new XmlContext();
            pull.setContext(context);
            SimpleMultistatusReader reader = new SimpleMultistatusReader(pull, response.responseEntity());
            // The reader doubles as the builder for multistatus, so children built inside that
            // element are passed to its update().
            multistatusElementDescriptor = ElementDescriptor.register(WebDav.MULTISTATUS.qualifiedName, reader, context);

            // Sync-token is registered with multistatus as its parent, so it is matched inside
            // that element.
            this.syncTokenElementDescriptor = ElementDescriptor.registerWithParents(DavProperties.SYNC_TOKEN.qualifiedName(), StringObjectBuilder.INSTANCE,
                multistatusElementDescriptor);

            // These fields are assigned after the reader is created; this works because the reader
            // reads them only when its methods are called.
            this.path = new XmlPath(this.multistatusElementDescriptor);
            return reader;
        }
        catch (XmlPullParserException e) {
            throw new RuntimeException("Can't initialize pull parser", e);
        }
    }

    /**
     * Inner rather than static so it can read the handler's descriptors and path.
     */
    private final class SimpleMultistatusReader extends AbstractObjectBuilder<Multistatus> implements SyncMultistatusReader {

        /**
         * Responses delivered through update() wait here and are returned before anything new is
         * pulled.
         */
        private final List<Response> responses;
        private Response nextResponse;
        private final XmlObjectPull pullParser;
        private boolean closed;
        private final HttpResponseEntity entity;
        private String syncToken;

        public SimpleMultistatusReader(XmlObjectPull pullParser, HttpResponseEntity entity) {
            this.pullParser = pullParser;
            this.entity = entity;
            this.responses = new LinkedList<>();
        }

        @Override
        public <V> Multistatus update(ElementDescriptor<Multistatus> descriptor, Multistatus object, ElementDescriptor<V> childDescriptor, V child, ParserContext context) throws org.dmfs.xmlobjects.pull.XmlObjectPullParserException {

            // Descriptors are compared by identity, so only the instances registered in
            // handleResponse match. Other children are ignored, and the Multistatus object is
            // returned unchanged.
            if (childDescriptor == syncTokenElementDescriptor) {
                this.syncToken = child.toString();
            }
            else {
                if (childDescriptor == WebDav.RESPONSE) {
                    this.responses.add((Response) child);
                }
            }
            return object;
        }

        @Override
        public boolean hasNext() {
            // Buffered responses are reported even when closed is set, so any collected through
            // update() are still returned.
            if (!responses.isEmpty()) {
                return true;
            }
            else if (closed) {
                return false;
            }
            if (nextResponse == null) {
                try {
                    // Same lazy pull as in MultistatusResponseHandler, but the path is built from
                    // the registered multistatus descriptor.
                    nextResponse = pullParser.pull(WebDav.RESPONSE, null, path);
                }
                catch (XmlPullParserException | XmlObjectPullParserException | IOException e) {
                    // Marked closed first so the finally block skips close() and the read error
                    // propagates, with any stream close error attached as suppressed.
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

        @Override
        public Response next() {
            final Response result;
            if (!this.responses.isEmpty()) {
                // Buffered responses are taken from the front, keeping the order in which update()
                // received them.
                result = this.responses.remove(0);
            }
            else {
                if (!hasNext()) {
                    throw new NoSuchElementException("No other response found. Make sure you call hasNext() before calling next().");
                }
                result = nextResponse;
                nextResponse = null;
            }
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("removing responses is not supported");
        }

        /**
         * Consumes the rest of the multistatus element through the registered descriptor, and
         * closes the stream in the finally block even if that pull fails.
         */
        private void close() throws XmlObjectPullParserException, XmlPullParserException, IOException {
            if (!closed) {
                try {
                    pullParser.pull(multistatusElementDescriptor, null, new XmlPath());
                }
                finally {
                    entity.contentStream().close();
                    closed = true;
                }
            }
        }

        @Override
        public String syncToken() throws IOException, ProtocolException {
            // A token already received through update() is returned without touching the parser
            // again.
            if (this.syncToken != null) {
                return syncToken;
            }

            try {
                // A pull that finds no token leaves the field null, which is then reported as a
                // ProtocolException.
                this.syncToken = pullParser.pull(syncTokenElementDescriptor, null, SyncMultistatusResponseHandler.this.path);
            }
            catch (XmlPullParserException | XmlObjectPullParserException e1) {
                // Parser errors become ProtocolException here, while an IOException passes through
                // to the caller.
                throw new ProtocolException("can't read xml", e1);
            }
            if (this.syncToken == null) {
                throw new ProtocolException("No sync-token in response.");
            }
            return this.syncToken;
        }
    }
}
