package com.meltarix.portal.android.lib.smartdrive.request.restfs.builder;

import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.ContainerNode;

import org.json.JSONException;

/**
 * Builds the JSON body of a RestFS request. Parcelable so the operation holding it can be.
 */
public abstract class AbstractBodyBuilder implements Parcelable {

    /**
     * @return the body, or null for a request without one
     */
    public abstract ContainerNode build() throws JSONException;

    /**
     * @return the number of parts a multi-status reply to this body has
     */
    public abstract int getExpectedResultPartsCount();
}
