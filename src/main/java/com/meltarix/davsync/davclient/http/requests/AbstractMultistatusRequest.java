/*
 * Base for WebDAV requests that answer with a 207 Multi-Status. Subclasses supply the method,
 * headers and body, while the response handling is fixed here.
 */
package com.meltarix.davsync.davclient.http.requests;

import com.meltarix.davsync.davclient.http.responsehandlers.MultistatusResponseHandler;
import com.meltarix.davsync.davclient.model.webdav.MultistatusReader;

import java.io.IOException;

import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.HttpResponseHandler;
import org.dmfs.httpclient.HttpStatus;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.responsehandlers.FailResponseHandler;

public abstract class AbstractMultistatusRequest extends AbstractDavRequest<MultistatusReader> {

    @Override
    public final HttpResponseHandler<MultistatusReader> responseHandler(final HttpResponse response) throws IOException, ProtocolError, ProtocolException {

        // Any status other than 207 goes to FailResponseHandler. Only a 207 body is parsed by
        // MultistatusResponseHandler into a lazy MultistatusReader.
        if (!HttpStatus.MULTISTATUS.equals(response.status())) {
            return FailResponseHandler.getInstance();
        }
        return new MultistatusResponseHandler();
    }

}
