/*
 * Holds one breadcrumb entry (a display name, a resource key and an optional eTag) and moves it
 * across Android Parcels. The three-argument create calls the two-argument one and then adds the
 * eTag. writeToParcel and the private Parcel constructor must keep the same name, resource, eTag
 * order.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import android.os.Parcel;
import android.os.Parcelable;

public class BreadcrumbSegment implements Parcelable {

    public String name;
    public String resource;
    public String eTag;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.resource);
        dest.writeString(this.eTag);
    }

    public BreadcrumbSegment() {
    }

    private BreadcrumbSegment(Parcel in) {
        this.name = in.readString();
        this.resource = in.readString();
        this.eTag = in.readString();
    }

    public static final Creator<BreadcrumbSegment> CREATOR = new Creator<BreadcrumbSegment>() {
        public BreadcrumbSegment createFromParcel(Parcel source) {
            return new BreadcrumbSegment(source);
        }

        public BreadcrumbSegment[] newArray(int size) {
            return new BreadcrumbSegment[size];
        }
    };

    /**
     * The first argument goes into resource and the second into name; eTag stays null.
     */
    public static BreadcrumbSegment create(String key, String name) {
        BreadcrumbSegment segment = new BreadcrumbSegment();
        segment.name = name;
        segment.resource = key;
        return segment;
    }

    public static BreadcrumbSegment create(String containerUri, String containerName, String etag) {
        BreadcrumbSegment segment = create(containerUri, containerName);
        segment.eTag = etag;
        return segment;
    }

    /**
     * Returns only the name, so a segment built without one prints as null.
     */
    @Override
    public String toString() {
        return name;
    }
}
