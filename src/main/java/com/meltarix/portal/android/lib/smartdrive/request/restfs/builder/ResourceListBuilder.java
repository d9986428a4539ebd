/*
 * Holds an ordered list of resource strings and builds them into a JSON array with one element per
 * string. The list can be supplied up front, grown with add calls, replaced with setResources, or
 * restored from a Parcel, which stores it as a plain string list. The expected part count is the
 * list size.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs.builder;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ContainerNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.meltarix.portal.android.lib.util.SafeObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class ResourceListBuilder extends AbstractBodyBuilder {

    public static final Parcelable.Creator<ResourceListBuilder> CREATOR = new Parcelable.Creator<ResourceListBuilder>() {
        @Override
        public ResourceListBuilder createFromParcel(Parcel source) {
            return new ResourceListBuilder(source);
        }

        @Override
        public ResourceListBuilder[] newArray(int size) {
            return new ResourceListBuilder[size];
        }
    };

    /**
     * LinkedList keeps insertion order and allows duplicates; each entry becomes one array element
     * in that order.
     */
    List<String> resources = new LinkedList<String>();

    public ResourceListBuilder() {
        // Do nothing
    }


    public ResourceListBuilder(Parcel in) {
        readFromParcel(in);
    }


    public ResourceListBuilder(List<String> resources) {
        // Keeps the caller's list itself, so later changes through either reference change what
        // build produces.
        this.resources = resources;
    }


    public ResourceListBuilder(String[] resources) {
        // Copied into a LinkedList because Arrays.asList returns a fixed-size view on which the
        // add calls would fail.
        this.resources = new LinkedList<String>(Arrays.asList(resources));
    }

    /**
     * Adds all specified id's within the request.
     *
     * @param _resources A list of resources to add.
     */
    public void addResources(String... _resources) {
        Collections.addAll(resources, _resources);
    }

    public void addResource(String resource) {
        resources.add(resource);
    }

    public void setResources(List<String> params) {
        // Clears first, so a null argument leaves the builder empty rather than unchanged.
        resources.clear();
        if (params != null) {
            resources.addAll(params);
        }
    }

    @Override
    public ContainerNode build() throws JSONException {
        SafeObjectMapper mapper = new SafeObjectMapper();
        ArrayNode result = new ArrayNode(JsonNodeFactory.instance);
        for (String res : resources) {
            try {
                // Each string is written as JSON text and parsed back into a JSON string node; an
                // entry that fails is logged and left out, so the array can be shorter than the
                // expected count.
                String s = mapper.writeValueAsString(res);
                result.add(mapper.readTree(s));
            } catch (IOException e) {
                Log.e("ResourceListBuilder", "Problems serializing RequestParameter");
            }
        }
        return result;
    }

    @Override
    public int getExpectedResultPartsCount() {
        return resources.size();
    }

    public List<String> getResources() {
        return resources;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(resources);
    }

    public void readFromParcel(Parcel in) {
        // Replaces the whole list with the one read from the parcel.
        resources = in.createStringArrayList();
    }
}
