/*
 * Defines the WebDAV REPORT and PROPFIND request methods as safe HTTP methods.
 */
package com.meltarix.davsync.davclient;

import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.methods.SafeMethod;

public final class DavMethods
{
	public static final HttpMethod REPORT = new SafeMethod("REPORT", true);
	public static final HttpMethod PROPFIND = new SafeMethod("PROPFIND", true);
}
