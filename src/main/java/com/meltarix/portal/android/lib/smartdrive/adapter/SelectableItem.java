/*
 * Holds one drive entry (file, container or alias container) as a Parcelable value object. It is
 * built from the current row of a cursor or read back from a parcel. It answers questions about
 * sync state, its offline file and whether it is a system folder. Equality and hashing use the
 * resource key only.
 */
package com.meltarix.portal.android.lib.smartdrive.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.meltarix.portal.android.lib.file.FileUtils;
import com.meltarix.portal.android.lib.smartdrive.SmartDriveCommunicator;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResourceType;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.business.Userinfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * A representation of selectable items, built from a cursor row or a parcel.
 */
public class SelectableItem implements Parcelable {

    private String uriKey;
    /**
     * Only the parcel constructor sets this field, so an item built from a cursor keeps it null.
     */
    private String mimeType;
    /**
     * Set from a cursor when the row has a shared resource URI, and stored in a parcel as one
     * byte.
     */
    private Boolean released;

    private String name;
    private String normalizedName;
    private ResourceType resourceType;
    private String syncedETag;
    /**
     * Current tag of the entry; isSyncedDown compares it with syncedETag for containers.
     */
    private String eTag;
    /**
     * Index of the cursor row the item was built from.
     */
    private int position;
    private int size;
    private boolean keepOffline;
    private String thumbnailUri;
    private String downloadUri;
    private long modificationMillis;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
     * change together. The resource type travels as its enum ordinal, so the writer and reader
     * need the same enum order.
     */
    public SelectableItem(final Parcel source) {
        this.uriKey = source.readString();
        this.mimeType = source.readString();
        this.released = source.readByte() == 1;
        this.name = source.readString();
        this.normalizedName = source.readString();
        this.resourceType = ResourceType.values()[source.readInt()];
        this.eTag = source.readString();
        this.syncedETag = source.readString();
        this.position = source.readInt();
        this.size = source.readInt();
        this.keepOffline = (source.readByte() == 1);
        this.thumbnailUri = source.readString();
        this.downloadUri = source.readString();
        this.modificationMillis = source.readLong();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uriKey);
        dest.writeString(mimeType);
        dest.writeByte((byte) (released ? 1 : 0));
        dest.writeString(name);
        dest.writeString(normalizedName);
        // Writing the ordinal needs a non-null resource type.
        dest.writeInt(resourceType.ordinal());
        dest.writeString(eTag);
        dest.writeString(syncedETag);
        dest.writeInt(position);
        dest.writeInt(size);
        dest.writeByte((byte) (keepOffline ? 1 : 0));
        dest.writeString(thumbnailUri);
        dest.writeString(downloadUri);
        dest.writeLong(modificationMillis);
    }

    public static final Creator<SelectableItem> CREATOR = new Creator<SelectableItem>() {
        @Override
        public SelectableItem createFromParcel(final Parcel in) {
            return new SelectableItem(in);
        }

        @Override
        public SelectableItem[] newArray(final int size) {
            return new SelectableItem[size];
        }
    };

    /**
     * Reads the cursor's current row by column name, so the caller must position the cursor first.
     */
    public SelectableItem(final Cursor cursor) {

        this.uriKey = cursor.getString(cursor.getColumnIndex("resourceURI"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.normalizedName = cursor.getString(cursor.getColumnIndex("name_normalized"));
        this.resourceType = ResourceType.fromCursor(cursor);
        this.released = cursor.getString(cursor.getColumnIndex("sharedResourceURI")) != null;
        this.syncedETag = cursor.getString(cursor.getColumnIndex("synced_etag"));

        // Containers take their tag from metaETag and files from contentETag. This needs
        // resourceType, which is set above.
        if (isContainer()) {
            this.eTag = cursor.getString(cursor.getColumnIndex("metaETag"));
        } else {
            this.eTag = cursor.getString(cursor.getColumnIndex("contentETag"));
        }
        position = cursor.getPosition();
        this.size = cursor.getInt(cursor.getColumnIndex("size"));
        // Only a stored value of 1 means keep offline; 0 or any other value gives false.
        this.keepOffline = cursor.getInt(cursor.getColumnIndex("keep_offline")) == 1;
        thumbnailUri = cursor.getString(cursor.getColumnIndex("thumbnailURI"));
        downloadUri = cursor.getString(cursor.getColumnIndex("downloadURI"));
        modificationMillis = cursor.getLong(cursor.getColumnIndex("modificationMillis"));
    }

    /**
     * Alias containers count as containers here, so they also use the meta tag and the tag
     * comparison in isSyncedDown.
     */
    public boolean isContainer() {
        return ResourceType.CONTAINER == resourceType || ResourceType.ALIASCONTAINER == resourceType;
    }

    public boolean isFile() {
        return ResourceType.FILE == resourceType;
    }

    /**
     * Matches only an alias container whose key equals the folder's resource key, and only when
     * the aliases report that folder's feature as enabled. A plain container with the same key
     * never matches.
     */
    public boolean is(final Contract.SystemFolder folder) {
        boolean matches = false;
        if (ResourceType.ALIASCONTAINER == resourceType) {
            String resKey = folder.getResourceKey();
            if (resKey.equals(uriKey)) {
                Userinfo.Aliases aliases = SmartDriveCommunicator.getAliases();
                matches = aliases.isFeatureEnabled(folder);
            }
        }
        return matches;
    }

    /**
     * Returns the first folder, in enum order, that matches. It returns null for any non-alias
     * entry or when no folder matches.
     */
    public Contract.SystemFolder getSystemFolder() {
        if (ResourceType.ALIASCONTAINER == resourceType) {
            for (Contract.SystemFolder folder : Contract.SystemFolder.values()) {
                if (is(folder)) {
                    return folder;
                }
            }
        }
        return null;
    }

    /**
     * For containers, compares tags: with syncedETag "a" and eTag "a" the result is true, and with
     * syncedETag null it is false. For files, checks whether the offline copy exists on disk.
     */
    public boolean isSyncedDown(final Context context, final UserId internalUserId) {
        return isContainer() ? (syncedETag != null && syncedETag.equals(eTag)) : getOfflineFile(context, internalUserId).exists();
    }

    public File getOfflineFile(final Context context, final UserId internalUserId) {
        // Takes the extension from the name: "report.pdf" gives "pdf", and a name without a dot
        // gives an empty extension.
        String ext = FilenameUtils.getExtension(name);
        return FileUtils.getOfflineFile(context, internalUserId, uriKey, ext, false);
    }

    public String getResourceKey() {
        return uriKey;
    }

    public String getName() {
        return name;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String geteTag() {
        return eTag;
    }

    public String getSyncedETag() {
        return syncedETag;
    }

    public int getPosition() {
        return position;
    }

    public int getSize() {
        return size;
    }

    public boolean isKeepOffline() {
        return keepOffline;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public String getDownloadUri() {
        return downloadUri;
    }

    public long getModificationMillis() {
        return modificationMillis;
    }

    /**
     * Compares resource keys only, consistent with hashCode, so items built from different rows
     * with the same key are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean equal = true;
        if (this == obj) {
            equal = true;
        } else if (obj == null) {
            equal = false;
        } else {
            SelectableItem other = (SelectableItem) obj;
            if (!uriKey.equals(other.uriKey)) {
                equal = false;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return uriKey.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Boolean getReleased() {
        return released;
    }

    public void setReleased(final Boolean released) {
        this.released = released;
    }

    /**
     * Fills an array sized to the collection, in the collection's iteration order.
     */
    public static String[] getArrayOfResKeys(final Collection<SelectableItem> items) {
        String[] arr = new String[items.size()];
        int i = 0;
        for (SelectableItem si : items) {
            arr[i++] = si.uriKey;
        }
        return arr;
    }

    /**
     * Keeps the list's order, so index i of the result belongs to items.get(i).
     */
    public static List<String> getListOfNormalizedNames(final List<SelectableItem> items) {
        List<String> list = new ArrayList<String>(items.size());
        for (SelectableItem si : items) {
            list.add(si.normalizedName);
        }
        return list;
    }

}
