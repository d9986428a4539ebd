/*
 * Extends the flat key-value builder with named sub-objects. Each domain maps to its own
 * KeyValueBodyBuilder, which the three-argument put calls create on first use. build starts from
 * the flat object and adds each domain's built object under the domain name. Parceling writes the
 * inherited maps first, then a key array and a matching typed array of builders, and reading
 * follows the same order.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs.builder;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.ContainerNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class NestedKeyValueBodyBuilder extends KeyValueBodyBuilder {

    public static final Parcelable.Creator<NestedKeyValueBodyBuilder> CREATOR = new Parcelable.Creator<NestedKeyValueBodyBuilder>() {

        public NestedKeyValueBodyBuilder createFromParcel(Parcel source) {
            return new NestedKeyValueBodyBuilder(source);
        }

        public NestedKeyValueBodyBuilder[] newArray(int size) {
            return new NestedKeyValueBodyBuilder[size];
        }
    };

    Map<String, KeyValueBodyBuilder> mNestedValues = new HashMap<String, KeyValueBodyBuilder>();

    public NestedKeyValueBodyBuilder() {
        // Do nothing
    }

    public NestedKeyValueBodyBuilder(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContainerNode build() throws JSONException {
        // Starts from a copy of the flat pairs; a domain with the same name as a flat key replaces
        // that flat value in the result.
        ObjectNode result = (ObjectNode) super.build().deepCopy();
        for (String key : mNestedValues.keySet()) {
            result.put(key, mNestedValues.get(key).build());
        }
        return result;
    }

    public void put(String domain, String key, String value) {
        if (!mNestedValues.containsKey(domain)) {
            mNestedValues.put(domain, new KeyValueBodyBuilder());
        }
        mNestedValues.get(domain).put(key, value);
    }

    public void put(String domain, String key, boolean value) {
        if (!mNestedValues.containsKey(domain)) {
            mNestedValues.put(domain, new KeyValueBodyBuilder());
        }
        mNestedValues.get(domain).put(key, value);
    }

    @Override
    public int getExpectedResultPartsCount() {
        // Counts domains only, so flat pairs added through the inherited put methods add nothing;
        // for example, two flat pairs and no domains give 0.
        return mNestedValues.keySet().size();
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Keys and builders are split into two parallel arrays so that index i of one matches
        // index i of the other after reading.
        String[] keys = mNestedValues.keySet().toArray(new String[mNestedValues.keySet().size()]);
        KeyValueBodyBuilder[] values = new KeyValueBodyBuilder[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = mNestedValues.get(keys[i]);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(values, flags);
    }

    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        String[] keys = in.createStringArray();
        KeyValueBodyBuilder[] values = in.createTypedArray(KeyValueBodyBuilder.CREATOR);
        // The map is replaced rather than merged, so any domains set before reading are dropped.
        mNestedValues = new HashMap<String, KeyValueBodyBuilder>();
        for (int i = 0; i < keys.length; i++) {
            mNestedValues.put(keys[i], values[i]);
        }
    }
}
