// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient;

import org.dmfs.httpclient.methods.SafeMethod;
import org.dmfs.httpclient.methods.UnsafeMethod;

public interface HttpMethod
{
	HttpMethod GET = new SafeMethod("GET", false);
	HttpMethod POST = new UnsafeMethod("POST", true);

	String verb();

	boolean supportsRequestPayload();
}
