/*
 * Holds the three strings that describe a resource created on the server and awaiting its content,
 * and moves them through a Parcel; only the upload URI can change after construction.
 */
package com.meltarix.portal.android.lib.smartdrive.request.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A resource created on the server that still waits for its content: its key, the URI to upload
 * to and the name used in the request.
 */
public class Resource implements Parcelable {

    public final String finalResourceId;
    /**
     * Not final, so the upload target can be replaced on an existing instance.
     */
    public String uploadUri;
    public final String fileName;

    public Resource(String finalResourceId, String uploadUri, String fileName) {
        this.finalResourceId = finalResourceId;
        this.uploadUri = uploadUri;
        this.fileName = fileName;
    }

    protected Resource(Parcel in) {
        // Reads in the order writeToParcel writes; changing one order without the other silently
        // swaps the fields.
        finalResourceId = in.readString();
        uploadUri = in.readString();
        fileName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(finalResourceId);
        dest.writeString(uploadUri);
        dest.writeString(fileName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Leaves out the upload URI.
        return "Resource{" + finalResourceId + ", " + fileName + "}";
    }

    public static final Creator<Resource> CREATOR = new Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel in) {
            return new Resource(in);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };
}
