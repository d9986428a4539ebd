/*
 * Body builder for requests that send no body: build yields null and nothing is written to or read
 * from a Parcel, yet one result part is still expected.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs.builder;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.ContainerNode;

import org.json.JSONException;

public class EmptyBodyBuilder extends AbstractBodyBuilder {

    public static final Parcelable.Creator<EmptyBodyBuilder> CREATOR = new Parcelable.Creator<EmptyBodyBuilder>() {

        public EmptyBodyBuilder createFromParcel(Parcel source) {
            return new EmptyBodyBuilder(source);
        }

        public EmptyBodyBuilder[] newArray(int size) {
            return new EmptyBodyBuilder[size];
        }
    };

    public EmptyBodyBuilder() {
        // Do nothing
    }

    /**
     * Reads nothing from the parcel, which matches writeToParcel writing nothing, so the parcel
     * position stays where it was.
     */
    public EmptyBodyBuilder(Parcel source) {
        // Do nothing
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Do nothing
    }

    @Override
    public ContainerNode build() throws JSONException {
        return null;
    }

    @Override
    public int getExpectedResultPartsCount() {
        // One part is reported even though no body is sent.
        return 1;
    }
}
