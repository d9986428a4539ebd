/*
 * Pairs a resource key with a content Uri and moves both through a Parcel, the Uri as a nested
 * Parcelable.
 */
package com.meltarix.portal.android.lib.smartdrive.request.util;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * New content for an existing file: the file's resource key and the URI to read the content from.
 */
public class Source implements Parcelable {

    private final String resKey;
    private final Uri url;

    public Source(String resKey, Uri url) {
        this.resKey = resKey;
        this.url = url;
    }

    protected Source(Parcel in) {
        resKey = in.readString();
        // Uri's class loader lets readParcelable rebuild the Uri subclass that writeParcelable
        // named; a null url written out reads back as null.
        url = in.readParcelable(Uri.class.getClassLoader());
    }

    public String getResKey() {
        return resKey;
    }

    public Uri getUrl() {
        return url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Key first, then the Uri, the same order the Parcel constructor reads them.
        dest.writeString(resKey);
        dest.writeParcelable(url, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Source> CREATOR = new Creator<Source>() {
        @Override
        public Source createFromParcel(Parcel in) {
            return new Source(in);
        }

        @Override
        public Source[] newArray(int size) {
            return new Source[size];
        }
    };
}
