/*
 * Holds the search text of a mail list as a string that is never null and parcels it as that one
 * string. CREATOR rebuilds it through setQuery, so parcelled input follows the same null rule.
 */
package com.meltarix.portal.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The search text of a mail list. An empty query selects all mails.
 */
public class Query implements Parcelable {

    public static final Creator<Query> CREATOR = new Creator<Query>() {
        @Override
        public Query createFromParcel(Parcel in) {
            Query query = new Query();
            query.setQuery(in.readString());
            return query;
        }

        @Override
        public Query[] newArray(int size) {
            return new Query[size];
        }
    };

    private String query = "";

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        // Null becomes the empty string, so getQuery, toString and writeToParcel never see null,
        // and isQueryEmpty is true only for "".
        this.query = query == null ? "" : query;
    }

    public boolean isQueryEmpty() {
        return TextUtils.isEmpty(query);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
    }

    @Override
    public String toString() {
        return query;
    }
}
