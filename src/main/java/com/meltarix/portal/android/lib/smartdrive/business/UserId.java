package com.meltarix.portal.android.lib.smartdrive.business;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The internal id of a SmartDrive user (the account uuid). It names the user's database and
 * directories and is the first path segment of the provider URIs. Equal ids are equal objects.
 */
public class UserId implements Parcelable {

    private final String value;

    public UserId(String value) {
        this.value = value;
    }

    /**
     * Takes the first path segment of a provider URI, e.g. content://auth/abc/resource gives
     * "abc"; a URI without path gives a null value.
     */
    public UserId(Uri uri) {
        this(uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0));
    }

    protected UserId(Parcel in) {
        this(in.readString());
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserId)) {
            return false;
        }
        UserId other = (UserId) o;
        return value == null ? other.value == null : value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return "UserId{" + value + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }

    public static final Creator<UserId> CREATOR = new Creator<UserId>() {
        @Override
        public UserId createFromParcel(Parcel in) {
            return new UserId(in);
        }

        @Override
        public UserId[] newArray(int size) {
            return new UserId[size];
        }
    };
}
