/*
 * Lists two upload kinds, simple and uri.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

public enum UploadType {

    simple, uri

}
