/*
 * Collects flat string and boolean key-value pairs in two separate maps and turns them into one
 * JSON object when build is called. Across a Parcel, writeToParcel writes the string map and then
 * the boolean map, and the Parcel constructor reads them back in that same order. One result part
 * is always expected, however many pairs there are.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs.builder;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.ContainerNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class KeyValueBodyBuilder extends AbstractBodyBuilder {

    public static final Parcelable.Creator<KeyValueBodyBuilder> CREATOR = new Parcelable.Creator<KeyValueBodyBuilder>() {

        public KeyValueBodyBuilder createFromParcel(Parcel source) {
            return new KeyValueBodyBuilder(source);
        }

        public KeyValueBodyBuilder[] newArray(int size) {
            return new KeyValueBodyBuilder[size];
        }
    };

    Map<String, String> mStringValues = new HashMap<String, String>();

    Map<String, Boolean> mBoolValues = new HashMap<String, Boolean>();

    public KeyValueBodyBuilder() {
        // Do nothing
    }


    public KeyValueBodyBuilder(Parcel in) {
        readFromParcel(in);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContainerNode build() throws JSONException {
        ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
        for (String key : mStringValues.keySet()) {
            result.put(key, mStringValues.get(key));
        }
        // Boolean values are put after string values, so a key in both maps ends up boolean; for
        // example, put("a","x") then put("a",true) builds {"a":true}.
        for (String key : mBoolValues.keySet()) {
            result.put(key, mBoolValues.get(key));
        }
        return result;
    }

    public void put(String key, String value) {
        mStringValues.put(key, value);
    }

    public void put(String key, boolean value) {
        mBoolValues.put(key, value);
    }

    @Override
    public int getExpectedResultPartsCount() {
        return 1;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mStringValues);
        dest.writeMap(mBoolValues);
    }

    public void readFromParcel(Parcel in) {
        // Replaces both maps with freshly read ones, so the read order has to match the write
        // order in writeToParcel.
        mStringValues = in.readHashMap(String.class.getClassLoader());
        mBoolValues = in.readHashMap(Boolean.class.getClassLoader());
    }
}
