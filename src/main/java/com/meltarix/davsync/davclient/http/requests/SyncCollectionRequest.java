/*
 * Builds a WebDAV sync-collection REPORT. The SyncCollection model becomes the XML body and no
 * headers are sent. A 207 reply is parsed by SyncMultistatusResponseHandler into a reader that
 * yields response elements and the sync token. This class extends AbstractDavRequest directly and
 * supplies its own response handler, because its reader type is SyncMultistatusReader rather than
 * MultistatusReader.
 */
package com.meltarix.davsync.davclient.http.requests;

import com.meltarix.davsync.davclient.DavMethods;
import com.meltarix.davsync.davclient.http.requestentities.XmlRequestEntity;
import com.meltarix.davsync.davclient.http.responsehandlers.SyncMultistatusResponseHandler;
import com.meltarix.davsync.davclient.model.webdav.PropTypes;
import com.meltarix.davsync.davclient.model.webdav.PropertySyncCollection;
import com.meltarix.davsync.davclient.model.webdav.SyncCollection;
import com.meltarix.davsync.davclient.model.webdav.SyncLevel;
import com.meltarix.davsync.davclient.model.webdav.SyncMultistatusReader;

import java.io.IOException;

import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.HttpRequestEntity;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.HttpResponseHandler;
import org.dmfs.httpclient.HttpStatus;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.headers.EmptyHeaders;
import org.dmfs.httpclient.headers.Headers;
import org.dmfs.httpclient.responsehandlers.FailResponseHandler;

public final class SyncCollectionRequest extends AbstractDavRequest<SyncMultistatusReader> {

    private final SyncCollection request;

    /**
     * Shortcut that wraps the requested properties, sync level and sync token in a
     * PropertySyncCollection.
     */
    public SyncCollectionRequest(final PropTypes properties, final SyncLevel syncLevel, final String syncToken) {
        this(new PropertySyncCollection(properties, syncLevel, syncToken));
    }

    /**
     * @param request
     *            The immutable data model that needs to be serialized as the request entity.
     */
    public SyncCollectionRequest(final SyncCollection request) {
        this.request = request;
    }

    @Override
    public HttpMethod method() {
        return DavMethods.REPORT;
    }

    @Override
    public Headers headers() {
        // Unlike PropFindRequest, no Depth header is sent; the request carries only the XML body.
        return EmptyHeaders.INSTANCE;
    }

    @Override
    public HttpRequestEntity requestEntity() {
        return new XmlRequestEntity(this.request);
    }

    @Override
    public final HttpResponseHandler<SyncMultistatusReader> responseHandler(final HttpResponse response) throws IOException, ProtocolError, ProtocolException {

        // Non-207 statuses go to FailResponseHandler. A new SyncMultistatusResponseHandler is
        // created for each response because that handler keeps parser state in its fields.
        if (!HttpStatus.MULTISTATUS.equals(response.status())) {
            return FailResponseHandler.getInstance();
        }
        return new SyncMultistatusResponseHandler();
    }

}
