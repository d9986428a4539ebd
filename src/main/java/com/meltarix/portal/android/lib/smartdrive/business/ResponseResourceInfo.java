/*
 * Holds one entry of a container listing. Jackson fills it from the JSON keys named in
 * @JsonProperty and ignores unknown keys, and microorm fills it from the matching cursor columns.
 * Equality and hashing cover the metadata fields and the child list but leave out keepOffline, so
 * two entries that differ only in their offline flag compare equal. isContainer classifies the
 * entry by its resourceType string.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

import org.chalup.microorm.annotations.Column;

/**
 * Represents an entry in a container listing
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ResponseResourceInfo {

    @JsonProperty(value = "contentETag")
    @Column("contentETag")
    public String contentETag;

    @JsonProperty(value = "creationMillis")
    @Column("creationMillis")
    public long creationMillis;

    @JsonProperty(value = "metaETag")
    @Column("metaETag")
    public String metaETag;

    @JsonProperty(value = "modificationMillis")
    @Column("modificationMillis")
    public long modificationMillis;

    @JsonProperty(value = "name")
    @Column("name")
    public String name;

    /**
     * Both the JSON key and the column are resourceURI, but the value is kept in resourceKey; it
     * is the value that resource_container rows in the database link by.
     */
    @JsonProperty(value = "resourceURI")
    @Column("resourceURI")
    public String resourceKey;

    @JsonProperty(value = "resourceType")
    @Column("resourceType")
    public String resourceType;

    @JsonProperty(value = "size")
    @Column("size")
    public int size;

    @JsonProperty(value = "version")
    @Column("version")
    public int version;

    @JsonProperty(required = false)
    public final List<ResponseInfo> children = new LinkedList<ResponseInfo>();

    /**
     * Read from the keep_offline column, which is marked readonly in the mapping; it is neither
     * compared in equals nor hashed.
     */
    @JsonProperty(required = false)
    @Column(value = "keep_offline", readonly = true)
    public int keepOffline;

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        // The same instance returns true at once. Otherwise the fields are compared in a chain
        // that stops at the first difference, and strings go through equalStrings so two nulls
        // match.
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                equal = false;
            } else {

                ResponseResourceInfo that = (ResponseResourceInfo) o;
                if (this.creationMillis != that.creationMillis) {
                    equal = false;
                } else if (this.modificationMillis != that.modificationMillis) {
                    equal = false;
                } else if (this.size != that.size) {
                    equal = false;
                } else if (this.version != that.version) {
                    equal = false;
                } else if (!(this.children.equals(that.children))) {
                    equal = false;
                } else if (!equalStrings(this.contentETag, that.contentETag)) {
                    equal = false;
                } else if (!equalStrings(this.metaETag, that.metaETag)) {
                    equal = false;
                } else if (!equalStrings(this.name, that.name)) {
                    equal = false;
                } else if (!equalStrings(this.resourceType, that.resourceType)) {
                    equal = false;
                } else if (!equalStrings(this.resourceKey, that.resourceKey)) {
                    equal = false;
                }
            }

        }
        return equal;
    }

    @Override
    public int hashCode() {
        int result = hashOf(contentETag);
        // Folds each 64-bit millisecond value into an int by XOR-ing its high and low halves. It
        // hashes exactly the fields equals compares, so equal objects always get equal hashes.
        result = 31 * result + (int) (this.creationMillis ^ (this.creationMillis >>> 32));
        result = 31 * result + hashOf(metaETag);
        result = 31 * result + (int) (this.modificationMillis ^ (this.modificationMillis >>> 32));
        result = 31 * result + hashOf(this.name);
        result = 31 * result + hashOf(this.resourceKey);
        result = 31 * result + hashOf(this.resourceType);
        result = 31 * result + this.size;
        result = 31 * result + this.version;
        result = 31 * result + this.children.hashCode();
        return result;
    }

    private static boolean equalStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int hashOf(String s) {
        return s == null ? 0 : s.hashCode();
    }

    /**
     * Matches resourceType against both the container and the alias-container value without regard
     * to case. A null resourceType matches neither, because equalsIgnoreCase returns false for
     * null.
     */
    public boolean isContainer() {
        return ResourceType.CONTAINER.getValue().equalsIgnoreCase(resourceType)
                || ResourceType.ALIASCONTAINER.getValue().equalsIgnoreCase(resourceType);
    }
}
