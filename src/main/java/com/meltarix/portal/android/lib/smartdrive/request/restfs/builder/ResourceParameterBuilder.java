package com.meltarix.portal.android.lib.smartdrive.request.restfs.builder;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ContainerNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.ResourceParameter;
import com.meltarix.portal.android.lib.smartdrive.business.ResourceType;
import com.meltarix.portal.android.lib.smartdrive.business.UploadType;
import com.meltarix.portal.android.lib.util.SafeObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Builds a JSON array from ResourceParameter objects. The LinkedHashSet keeps insertion order and
 * drops any parameter equal to one already added.
 */
public class ResourceParameterBuilder extends AbstractBodyBuilder{

    public static final Parcelable.Creator<ResourceParameterBuilder> CREATOR = new Parcelable.Creator<ResourceParameterBuilder>() {

        public ResourceParameterBuilder createFromParcel(Parcel source) {
            return new ResourceParameterBuilder(source);
        }

        public ResourceParameterBuilder[] newArray(int size) {
            return new ResourceParameterBuilder[size];
        }
    };


    final Set<ResourceParameter> resources = new LinkedHashSet<ResourceParameter>();


    public ResourceParameterBuilder() {
        // Do nothing
    }


    public ResourceParameterBuilder(Parcel in) {
        readFromParcel(in);
    }


    /**
     * Adds all specified id's within the request.
     *
     * @param _resources A list of resources to add.
     */
    public void addResources(ResourceParameter... _resources) {
        Collections.addAll(resources, _resources);
    }


    /**
     * Wrapper method to add one ResourceParameter to the builder.
     *
     * @param name
     * The name of the resource
     *
     * @param resourceType
     * The resource type
     *
     */
    public void addResource(String name, ResourceType resourceType,
        UploadType uploadType, long size) {
        ResourceParameter param = new ResourceParameter(name, resourceType, uploadType, size);
        addResources(param);
    }


    /**
     * Wrapper method to add one ResourceParameter to the builder.
     *
     * @param name
     * The name of the resource
     *
     * @param shouldOverwrite
     * true, if an existing resource should be overwritten.
     */
    public void addFile(String name, boolean shouldOverwrite, long size) {
        ResourceParameter param = new ResourceParameter(name, shouldOverwrite, size);
        addResources(param);
    }

    /**
     * Wrapper method to add one ResourceParameter to the builder.
     *
     * Convenience method. Adds a resource with uploadType uri
     *
     * @param fileName
     * The name of the resource
     *
     */
    public void addUriFile(String fileName) {
        // Uri uploads are added as files with size 0.
        ResourceParameter param = new ResourceParameter(fileName, ResourceType.FILE, UploadType.uri, 0);
        addResources(param);
    }


    /**
     * Wrapper method to add one ResourceParameter to the builder.
     *
     * @param path
     * The path of the container to add
     *
     */
    public void addContainer(String path) {
        // Containers use the simple upload type and size 0.
        addResource(path, ResourceType.CONTAINER, UploadType.simple, 0);
    }


    /**
     * Replaces the set's content. Passing null leaves it empty.
     */
    public void setResources(List<ResourceParameter> params) {
        resources.clear();
        if (params != null) {
            resources.addAll(params);
        }
    }

    @Override
    public ContainerNode build() throws JSONException {
        SafeObjectMapper mapper = new SafeObjectMapper();
        ArrayNode result = new ArrayNode(JsonNodeFactory.instance);
        // Each parameter is written to a string and read back as a tree. One that fails is logged
        // and skipped, so the array may hold fewer entries than getExpectedResultPartsCount.
        for (ResourceParameter res : resources) {
            try {
                String s = mapper.writeValueAsString(res);
                result.add(mapper.readTree(s));
            } catch (IOException e) {
                Log.e("ResourceParameterBuilder", "Problems serializing RequestParameter");
            }
        }
        return result;
    }

    @Override
    public int getExpectedResultPartsCount() {
        return resources.size();
    }

    public Set<ResourceParameter> getResources() {
        return resources;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count is written first because readFromParcel needs it to size the array before
        // reading the typed array.
        out.writeInt(resources.size());
        out.writeTypedArray(resources.toArray(new ResourceParameter[resources.size()]), flags);
    }

    public void readFromParcel(Parcel in) {
        ResourceParameter[] tmpResources = new ResourceParameter[in.readInt()];
        in.readTypedArray(tmpResources, ResourceParameter.CREATOR);
        // The set is final, so this adds to whatever it already holds instead of replacing it.
        resources.addAll(Arrays.asList(tmpResources));
    }
}
