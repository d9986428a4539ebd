/*
 * Reuses the POST request type, including its body entity, but reports PATCH as the HTTP method.
 */
package com.meltarix.portal.android.lib.smartdrive.request.util;

import org.apache.http.client.methods.HttpPost;

public class HttpPatch extends HttpPost {

	final static public String METHOD_PATCH = "PATCH";

	public HttpPatch(String uri) {
		super(uri);
	}

	@Override
	public String getMethod() {
		return METHOD_PATCH;
	}
}
