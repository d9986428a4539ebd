/*
 * Gathers share parameters in insertion order and builds them into a JSON array by having an
 * object mapper serialize each one. Shares are added singly by name or in bulk, or replaced with
 * setShares; the set is final, so every path changes the same instance. Across a Parcel the set is
 * written as a typed list and read back into the existing set. The expected part count equals the
 * number of shares held.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs.builder;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ContainerNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.ShareParameter;
import com.meltarix.portal.android.lib.util.SafeObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class ShareParameterBuilder extends AbstractBodyBuilder{

    public static final Parcelable.Creator<ShareParameterBuilder> CREATOR = new Parcelable.Creator<ShareParameterBuilder>() {

        public ShareParameterBuilder createFromParcel(Parcel source) {
            return new ShareParameterBuilder(source);
        }

        public ShareParameterBuilder[] newArray(int size) {
            return new ShareParameterBuilder[size];
        }
    };


    /**
     * LinkedHashSet keeps insertion order and ignores a share equal to one already present, as
     * decided by ShareParameter's equals and hashCode.
     */
    final Set<ShareParameter> shares = new LinkedHashSet<ShareParameter>();


    public ShareParameterBuilder() {
        // Do nothing
    }


    public ShareParameterBuilder(Parcel in) {
        readFromParcel(in);
    }


    /**
     * Adds all specified id's within the request.
     *
     * @param _share A list of shares to add.
     */
    public void addResources(ShareParameter... _share) {
        Collections.addAll(shares, _share);
    }

    /**
     * Wrapper method to add one ShareParameter to the builder.
     *
     */
    public void addShare(String name) {
        ShareParameter param = new ShareParameter(name);
        addResources(param);
    }


    public void setShares(List<ShareParameter> params) {
        // Clears first, so passing null empties the builder.
        shares.clear();
        if (params != null) {
            shares.addAll(params);
        }
    }

    @Override
    public ContainerNode build() throws JSONException {
        SafeObjectMapper mapper = new SafeObjectMapper();
        ArrayNode result = new ArrayNode(JsonNodeFactory.instance);
        for (ShareParameter share : shares) {
            try {
                // Each share goes through JSON text and back to a tree node; a share that throws
                // IOException is logged and skipped, so the array may hold fewer entries than
                // getExpectedResultPartsCount reports.
                String s = mapper.writeValueAsString(share);
                result.add(mapper.readTree(s));
            } catch (IOException e) {
                Log.e("ShareParameterBuilder", "Problems serializing RequestParameter");
            }
        }
        return result;
    }

    @Override
    public int getExpectedResultPartsCount() {
        return shares.size();
    }

    public Set<ShareParameter> getShares() {
        return shares;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Copied into a list because writeTypedList takes a List; the copy keeps the set's
        // iteration order.
        out.writeTypedList(new ArrayList<ShareParameter>(shares));
    }

    public void readFromParcel(Parcel in) {
        final ArrayList<ShareParameter> list = new ArrayList<ShareParameter>();
        in.readTypedList(list, ShareParameter.CREATOR);
        // Adds to the existing set rather than replacing it, so any shares present before reading
        // are kept.
        shares.addAll(list);
    }
}
