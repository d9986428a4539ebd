package com.meltarix.portal.android.lib.login;

import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Asks the implementor to create a request object.
 */
public interface RequestCreator {

    /**
     * May throw SmartDriveException when the request cannot be built.
     */
    HttpRequestBase createRequest() throws SmartDriveException;
}
