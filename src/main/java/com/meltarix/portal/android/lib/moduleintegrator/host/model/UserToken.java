/*
 * Carries one host account to a module, across process or component boundaries, as a Parcelable.
 * Its fields are written to and read from the Parcel in a fixed order: e-mail, token, brand.
 */
package com.meltarix.portal.android.lib.moduleintegrator.host.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One host account handed to a module: e-mail, login token and brand (BrandHelper codes, 4
 * unknown).
 */
public class UserToken implements Parcelable {

    private final String email;
    private final String letsToken;
    private final int brand;

    public UserToken(String email, String letsToken, int brand) {
        this.email = email;
        this.letsToken = letsToken;
        this.brand = brand;
    }

    protected UserToken(Parcel in) {
        // The reads must stay in the order writeToParcel writes, or the two strings would swap and
        // the int would be misread.
        this(in.readString(), in.readString(), in.readInt());
    }

    public String getEmail() {
        return email;
    }

    public String getLetsToken() {
        return letsToken;
    }

    public int getBrand() {
        return brand;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(letsToken);
        dest.writeInt(brand);
    }

    /**
     * Android uses this static CREATOR to rebuild tokens from a Parcel, one at a time or as an
     * array.
     */
    public static final Creator<UserToken> CREATOR = new Creator<UserToken>() {
        @Override
        public UserToken createFromParcel(Parcel in) {
            return new UserToken(in);
        }

        @Override
        public UserToken[] newArray(int size) {
            return new UserToken[size];
        }
    };
}
