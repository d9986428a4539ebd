// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient;

import java.io.IOException;
import java.io.OutputStream;

import org.dmfs.httpclient.types.MediaType;

public interface HttpRequestEntity
{
	MediaType contentType();

	void writeContent(OutputStream out) throws IOException;
}
