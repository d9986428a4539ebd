/*
 * Builds a WebDAV PROPFIND request. The PropFind model is serialized as the XML body through
 * XmlRequestEntity and the depth is sent as the only header. Handling of the 207 reply is
 * inherited from AbstractMultistatusRequest.
 */
package com.meltarix.davsync.davclient.http.requests;

import com.meltarix.davsync.davclient.DavHeaders;
import com.meltarix.davsync.davclient.DavMethods;
import com.meltarix.davsync.davclient.http.requestentities.XmlRequestEntity;
import com.meltarix.davsync.davclient.model.webdav.Depth;
import com.meltarix.davsync.davclient.model.webdav.PropFind;

import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.HttpRequestEntity;
import org.dmfs.httpclient.headers.Headers;
import org.dmfs.httpclient.headers.SingletonHeaders;

public final class PropFindRequest extends AbstractMultistatusRequest {

    /**
     * Kept as given and serialized only when the body is written.
     */
    private final PropFind request;
    private final Depth depth;

    /**
     * @param request
     *            The immutable data model that needs to be serialized as the request entity.
     * @param depth
     *            The value of the Depth header.
     */
    public PropFindRequest(final PropFind request, final Depth depth) {
        this.request = request;
        this.depth = depth;
    }

    @Override
    public HttpMethod method() {
        return DavMethods.PROPFIND;
    }

    @Override
    public Headers headers() {
        // The header list holds the Depth header alone, and a new header entity is built from the
        // stored depth on each call.
        return new SingletonHeaders(DavHeaders.DEPTH.entity(this.depth));
    }

    @Override
    public HttpRequestEntity requestEntity() {
        // A new entity wraps the same model on each call.
        return new XmlRequestEntity(this.request);
    }

}
