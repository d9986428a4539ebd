/*
 * Runs dmfs http-client requests over OkHttp. execute copies the request's headers, URI, method
 * and optional payload into an OkHttp request and runs it synchronously on the one client each
 * executor owns. It then wraps the reply and hands it to the response handler that the request
 * picks for it. The nested adapters connect the two libraries: OkHttpResponse exposes status,
 * headers and body, and OkHttpRequestBody streams the request entity into OkHttp's sink.
 */
package com.meltarix.davsync.davclient.okhttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpRequestEntity;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.HttpResponseEntity;
import org.dmfs.httpclient.HttpStatus;
import org.dmfs.httpclient.OnRedirectCallback;
import org.dmfs.httpclient.callbacks.FollowSecureRedirectCallback;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.RedirectionException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;
import org.dmfs.httpclient.headers.Header;
import org.dmfs.httpclient.headers.Headers;
import org.dmfs.httpclient.headers.SingletonHeaderType;
import org.dmfs.httpclient.headers.UpdatedHeaders;
import org.dmfs.httpclient.status.SimpleHttpStatus;
import org.dmfs.httpclient.types.StringMediaType;

public final class OkHttpExecutor implements HttpRequestExecutor
{
    /**
     * Redirects between http and https are not followed, and a read or write may stall for up to 60
     * seconds before the call fails.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .followSslRedirects(false)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .build();

    /**
     * Delegates to the three-argument form, with FollowSecureRedirectCallback as the default
     * redirect callback.
     */
    @Override
    public <T> T execute(URI uri, HttpRequest<T> request) throws IOException, ProtocolError, ProtocolException,
            RedirectionException, UnexpectedStatusException
    {
        return execute(uri, request, FollowSecureRedirectCallback.getInstance());
    }

    @Override
    public <T> T execute(URI uri, HttpRequest<T> request, OnRedirectCallback redirectionCallback)
            throws IOException, ProtocolError, ProtocolException, RedirectionException, UnexpectedStatusException
    {
        Request.Builder requestBuilder = new Request.Builder();
        // addHeader appends rather than replaces, so two headers of the same type are both sent.
        for (Header<?> h : request.headers())
        {
            requestBuilder.addHeader(h.type().name(), h.toString());
        }

        // URI.toURL rejects a URI that is not absolute, so relative request URIs fail before
        // anything is sent.
        requestBuilder.url(uri.toURL());
        HttpMethod method = request.method();

        // Only verbs that support a payload get a body; for the others the request entity is never
        // read and a null body is passed.
        requestBuilder.method(method.verb(), method.supportsRequestPayload() ? new OkHttpRequestBody(request.requestEntity()) : null);
        // Blocks until the response headers arrive; network failures surface as IOException, while
        // any HTTP status, including errors, comes back as a normal Response for the handler to
        // judge.
        Response response = client.newCall(requestBuilder.build()).execute();
        try
        {
            HttpResponse httpResponse = new OkHttpResponse(response, uri);
            // The request chooses its handler from the response, for example by status, and that
            // handler then reads the same response.
            return request.responseHandler(httpResponse).handleResponse(httpResponse);
        }
        catch (Exception e)
        {
            // The result may read the body later, so it is closed only when the handler fails.
            response.body().close();
            throw e;
        }
    }

    /**
     * Read-only view of an OkHttp Response through the dmfs HttpResponse interface; each accessor
     * wraps the live response on demand.
     */
    private static class OkHttpResponse implements HttpResponse
    {
        private final Response response;
        private final URI uri;

        public OkHttpResponse(Response response, URI uri)
        {
            this.response = response;
            this.uri = uri;
        }

        @Override
        public HttpStatus status()
        {
            // Copies the code and reason phrase as they are, for example 207 with "Multi-Status".
            return new SimpleHttpStatus(response.code(), response.message());
        }

        @Override
        public Headers headers()
        {
            return new OkHttpResponseHeaders(response);
        }

        @Override
        public HttpResponseEntity responseEntity()
        {
            return new OkHttpResponseEntity(response.body());
        }

        @Override
        public URI responseUri()
        {
            // Reports the URI that was passed to execute.
            return uri;
        }
    }

    /**
     * Header view that answers lookups by header name only.
     */
    private static class OkHttpResponseHeaders implements Headers
    {
        private final Response response;

        public OkHttpResponseHeaders(Response response)
        {
            this.response = response;
        }

        @Override
        public <T> Header<T> header(SingletonHeaderType<T> headerType)
        {
            // Looks up a single value by the type's name and lets the header type parse that
            // string.
            return headerType.entityFromString(response.header(headerType.name()));
        }

        @Override
        public <T> Headers withHeader(Header<T> header)
        {
            // Overlays the added header on this view without changing the underlying response.
            return new UpdatedHeaders(this, header);
        }

        @Override
        public Iterator<Header<?>> iterator()
        {
            // These headers cannot be enumerated, so code that loops over all response headers
            // fails here.
            throw new UnsupportedOperationException("Not supported by this headers object.");
        }
    }

    /**
     * Body adapter; its stream is the response's network stream, so whoever reads it consumes and
     * must close the body.
     */
    private static class OkHttpResponseEntity implements HttpResponseEntity
    {
        private final ResponseBody responseBody;

        public OkHttpResponseEntity(ResponseBody responseBody)
        {
            this.responseBody = responseBody;
        }

        @Override
        public org.dmfs.httpclient.types.MediaType contentType() throws IOException
        {
            MediaType mediaType = responseBody.contentType();
            // Returns null when the server sent no Content-Type, otherwise re-parses OkHttp's
            // string form, e.g. "text/vcard; charset=utf-8".
            return mediaType == null ? null : new StringMediaType(mediaType.toString());
        }

        @Override
        public long contentLength() throws IOException
        {
            // OkHttp reports -1 when the length is unknown, such as for chunked replies.
            return responseBody.contentLength();
        }

        @Override
        public InputStream contentStream() throws IOException
        {
            return responseBody.byteStream();
        }
    }

    /**
     * Adapts a dmfs request entity to OkHttp; contentLength is not overridden, so the length stays
     * unknown to OkHttp.
     */
    private static class OkHttpRequestBody extends RequestBody
    {
        private final HttpRequestEntity requestEntity;

        public OkHttpRequestBody(HttpRequestEntity requestEntity)
        {
            this.requestEntity = requestEntity;
        }

        @Override
        public okhttp3.MediaType contentType()
        {
            // The entity's media type goes through its string form, so parameters such as charset
            // carry over.
            return okhttp3.MediaType.parse(requestEntity.contentType().toString());
        }

        @Override
        public void writeTo(final BufferedSink sink) throws IOException
        {
            // The entity writes into a plain OutputStream whose calls are forwarded straight to
            // OkHttp's sink.
            requestEntity.writeContent(new OutputStream()
            {
                @Override
                public void write(byte[] buffer) throws IOException
                {
                    sink.write(buffer);
                }

                @Override
                public void write(byte[] buffer, int offset, int count) throws IOException
                {
                    sink.write(buffer, offset, count);
                }

                @Override
                public void write(int oneByte) throws IOException
                {
                    // Only the low 8 bits of the int are kept, as OutputStream.write(int)
                    // requires; 0x1FF is written as 0xFF.
                    sink.write(new byte[]{(byte) oneByte});
                }
            });
        }
    }
}
