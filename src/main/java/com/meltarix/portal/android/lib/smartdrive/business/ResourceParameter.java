/*
 * Describes a resource to create (path, type, upload type, overwrite flag and optional size) for
 * JSON serialization and Parcel transport. Every constructor ends in the five-argument one; the
 * shorter ones default to a FILE with simple upload and no overwrite. A size of zero or less is
 * stored as null, so the NON_NULL inclusion leaves it out of the JSON. A null size is written to
 * the Parcel as 0, and readFromParcel turns it back into null.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 Contains the details of a resource that are needed for its creation:
 the resource path, the resource type, the upload type, whether an existing file
 should be overwritten, and the size of the file.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ResourceParameter implements Parcelable {
    /**
     * Serialized in JSON under the key "path" rather than "name".
     */
    @JsonProperty("path")
    public          String       name;
    public          ResourceType resourceType;
    public          UploadType   uploadType;
    public          boolean      forceOverwrite;
    public          Long         size;

    public ResourceParameter(String name, ResourceType resourceType, UploadType uploadType, boolean forceOverwrite, long size) {
        this.name = name;
        this.resourceType = resourceType;
        this.uploadType = uploadType;
        this.forceOverwrite = forceOverwrite;
        // For example, a size of 0 or -1 becomes null, while 2048 is kept as 2048.
        this.size = (size > 0) ? size : null;
    }

    public ResourceParameter(String name, ResourceType resourceType, UploadType uploadType, long size) {
        this(name, resourceType, uploadType, false, size);
    }

    public ResourceParameter(String name, long size) {
        this(name, false, size);
    }

    public ResourceParameter(String name, boolean forceOverwrite, long size) {
        this(name, ResourceType.FILE, UploadType.simple, forceOverwrite, size);
    }

    public ResourceParameter(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Size is not compared, so two parameters that differ only in size are equal; hashCode leaves
     * size out too, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceParameter)) return false;

        ResourceParameter that = (ResourceParameter) o;

        if (forceOverwrite != that.forceOverwrite) return false;
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;
        if (resourceType != that.resourceType) return false;
        if (uploadType != that.uploadType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (resourceType != null ? resourceType.getValue().hashCode() : 0);
        result = 31 * result + (uploadType != null ? uploadType.hashCode() : 0);
        result = 31 * result + (forceOverwrite ? 1 : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        // resourceType and uploadType must be non-null here. The type is written as its string
        // value, which readFromParcel maps back with ResourceType.getEnum; the upload type is
        // written as its enum name, which UploadType.valueOf reads back.
        out.writeString(resourceType.getValue());
        out.writeString(uploadType.name());
        out.writeByte((byte) (forceOverwrite ? 1 : 0));
        if (size == null) {
            out.writeLong(0l);
        } else {
            out.writeLong(size);
        }
    }

    public void readFromParcel(Parcel in) {
        name = in.readString();
        resourceType = ResourceType.getEnum(in.readString());
        uploadType = UploadType.valueOf(in.readString());
        forceOverwrite = (in.readByte() == 1);
        // Reads the fields in the exact order writeToParcel writes them; a stored 0 size comes
        // back as null.
        long size = (in.readLong());
        this.size = (size > 0) ? size : null;
    }

    public static final Creator<ResourceParameter> CREATOR = new Creator<ResourceParameter>() {
        @Override
        public ResourceParameter createFromParcel(Parcel in) {
            return new ResourceParameter(in);
        }

        @Override
        public ResourceParameter[] newArray(int size) {
            return new ResourceParameter[size];
        }
    };
}
