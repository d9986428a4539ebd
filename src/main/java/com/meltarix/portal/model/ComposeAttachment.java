package com.meltarix.portal.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Base compose attachment, parcelled as name, contentType, size, base64EncodedSize, uri,
 * contentID, asLink, localUri. Subclasses write their own fields after these, so any field added
 * here must be added in both writeToParcel and the Parcel constructor, at the same position.
 */
public class ComposeAttachment implements Parcelable, Serializable {
    /*
     * WARNING: Everything in this class must be Serializable or Parcelable!
     */
    private static final long serialVersionUID = 3642382876328963734L;

    /**
     * This creator always builds the base type, so each subclass declares its own CREATOR to come
     * back as itself.
     */
    public static final Creator<com.meltarix.portal.model.ComposeAttachment> CREATOR =
        new Creator<com.meltarix.portal.model.ComposeAttachment>() {

            /**
             * Constructs a new object with data read from a {@code Parcel}
             * object.
             *
             * @param in
             *         A parcel that can be read from.
             */
            @Override
            public com.meltarix.portal.model.ComposeAttachment createFromParcel(Parcel in) {
                return new com.meltarix.portal.model.ComposeAttachment(in);
            }

            /**
             * Creates a new array of exact size.
             *
             * @param size
             *         The number of data items the array has to hold.
             *
             * @return A new array of exact size.
             */
            @Override
            public com.meltarix.portal.model.ComposeAttachment[] newArray(int size) {
                return new com.meltarix.portal.model.ComposeAttachment[size];
            }
        };

    /**
     * Human readable identifier
     */
    private String name;
    /**
     * mime type
     */
    private String contentType;
    /**
     * file size in bytes
     */
    private long size;
    /**
     * getAttachment fills this with the same value as size.
     */
    private long base64EncodedSize;
    private Uri uri;

    /** Content-ID ( if inline ). */
    private String contentID = null;

    private boolean asLink = false;
    
    private Uri localUri;

    public ComposeAttachment() {

    }

    /**
     * Constructs a new object using data from {@code Parcel}.
     *
     * @param in
     *         A {@code Parcel} that contains the data of an instance of
     *         {@link com.meltarix.portal.model.ComposeAttachment}.
     */
    protected ComposeAttachment(Parcel in) {
        // Read order must match writeToParcel exactly. Reordering one side alone shifts every
        // later field, including the subclass fields read after super(in).
        name = in.readString();
        contentType = in.readString();
        size = in.readLong();
        base64EncodedSize = in.readLong();
        uri = in.readParcelable(Uri.class.getClassLoader());
        contentID = in.readString();
        // Stored as an int, so any value other than 1 reads back as false.
        asLink = in.readInt() == 1;
        localUri = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Returns a bitmask describing all the special objects contained in the marshaled representation of
     * the object on which this method is called.
     * <p>
     * Methods use this bitmask as information on how to marshal an object.
     *
     * @return The parcelable descriptor for this object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the data of this
     * {@link com.meltarix.portal.model.ComposeAttachment} to a
     * parcel.
     *
     * @param dest
     *         The parcel where the data of an instance of
     *         {@link com.meltarix.portal.model.ComposeAttachment}
     *         should be put.
     * @param flags
     *         Additional flags of how the data of an instance of
     *         {@link com.meltarix.portal.model.ComposeAttachment}
     *         should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(contentType);
        dest.writeLong(size);
        dest.writeLong(base64EncodedSize);
        // A null uri is written as null and comes back null from readParcelable.
        dest.writeParcelable(uri, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(contentID);
        dest.writeInt(this.asLink ? 1 : 0);
        dest.writeParcelable(localUri, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    /**
     * Builds an attachment from the current cursor row, or returns null when attachment_uri is
     * null. The subclass is chosen by scheme: file or content gives GenericComposeAttachment,
     * smartdrive gives SmartDriveComposeAttachment, and trinity or a "../../" prefix gives
     * TrinityComposeAttachment. Any other scheme throws IllegalArgumentException.
     */
    public static com.meltarix.portal.model.ComposeAttachment getAttachment(Cursor cursor) {
        String attachmentUri = cursor.getString(cursor.getColumnIndex("attachment_uri"));
        if (attachmentUri == null) {
            return null;
        }

        Uri uri = Uri.parse(attachmentUri);
        com.meltarix.portal.model.ComposeAttachment attachment = null;
        if ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme())) {
            attachment = new GenericComposeAttachment();
        } else if ("smartdrive".equals(uri.getScheme())) {
            attachment = new SmartDriveComposeAttachment();
        } else if ("trinity".equals(uri.getScheme()) || uri.toString().startsWith("../../")) {
            attachment = new TrinityComposeAttachment();
        }

        if (attachment == null) {
            throw new IllegalArgumentException("Could not recognize Uri scheme: " + uri);
        }
        // relative paths are stored without scheme
        if (uri.toString().startsWith("../../")) {
            attachment.uri = Uri.parse("trinity://" + uri.toString());
        } else {
            attachment.uri = uri;
        }
        attachment.name = cursor.getString(cursor.getColumnIndex("name"));
        String localUriString = cursor.getString(cursor.getColumnIndex("local_path_uri"));
        // When local_path_uri is null, localUri stays null.
        if (localUriString != null) {
            attachment.localUri = Uri.parse(localUriString);
        }
        attachment.size = cursor.getLong(cursor.getColumnIndex("size"));
        attachment.contentType = cursor.getString(cursor.getColumnIndex("content_type"));
        // Multiplying by 1.0 and casting back gives size unchanged, e.g. 2048 stays 2048.
        attachment.base64EncodedSize = (long) ((cursor.getLong(cursor.getColumnIndex("size")) * 1.0));
        return attachment;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getBase64EncodedSize() {
        return this.base64EncodedSize;
    }

    public void setBase64EncodedSize(long base64EncodedSize) {
        this.base64EncodedSize = base64EncodedSize;
    }

    public Uri getUri() {
        return this.uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getContentID() {
        return this.contentID;
    }

    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    public boolean isAsLink() {
        return this.asLink;
    }

    public void setAsLink(boolean asLink) {
        this.asLink = asLink;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public void setLocalUri(Uri localUri) {
        this.localUri = localUri;
    }
    
    
}
