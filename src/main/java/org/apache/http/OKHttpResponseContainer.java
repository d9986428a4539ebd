package org.apache.http;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;

/**
 * Presents an OkHttp response as an HttpResponse: status line, headers and the body as a
 * streamed entity. Closing the entity's stream closes the OkHttp body.
 */
public class OKHttpResponseContainer extends BasicHttpResponse {

    public OKHttpResponseContainer(Response response) throws IOException {
        super(new HttpVersion(1, 1), response.code(), response.message());
        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            addHeader(headers.name(i), headers.value(i));
        }
        ResponseBody body = response.body();
        if (body != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(body.byteStream());
            entity.setContentLength(body.contentLength());
            if (body.contentType() != null) {
                entity.setContentType(body.contentType().toString());
            }
            setEntity(entity);
        }
    }
}
