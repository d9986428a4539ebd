package com.meltarix.portal.model;

import android.net.Uri;
import android.os.Parcel;

/**
 * Container for an email attachment.
 */
public class TrinityComposeAttachment extends ComposeAttachment {
    /*
     * WARNING: Everything in this class must be Serializable or Parcelable!
     */
    private static final long serialVersionUID = 4564568273123314567L;

    /**
     * Needed so unparcelling yields this subclass and its extra field, not the base type.
     */
    public static final Creator<TrinityComposeAttachment> CREATOR = new Creator<TrinityComposeAttachment>() {

        /**
         * Constructs a new object with data read from a {@code Parcel}
         * object.
         *
         * @param in
         *         A parcel that can be read from.
         */
        @Override
        public TrinityComposeAttachment createFromParcel(Parcel in) {
            return new TrinityComposeAttachment(in);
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
        public TrinityComposeAttachment[] newArray(int size) {
            return new TrinityComposeAttachment[size];
        }
    };

    /**
     * Parcelled after the base fields. downloadUri is not written, so it is null after a parcel
     * round trip.
     */
    public Uri trinityUri;

    public String downloadUri;

    /**
     * Constructs a new object using data from {@code Parcel}.
     *
     * @param in
     *         A {@code Parcel} that contains the data of an instance of
     *         {@link TrinityComposeAttachment}.
     */
    private TrinityComposeAttachment(Parcel in) {
        super(in);
        // Must come after super(in), matching the order in writeToParcel.
        trinityUri = in.readParcelable(ClassLoader.getSystemClassLoader());
    }

    public TrinityComposeAttachment() {}

    public void setDownloadUri(String downloadUri) {
        this.downloadUri = downloadUri;
    }

    /**
     * Writes the data of this
     * {@link TrinityComposeAttachment} to a
     * parcel.
     *
     * @param dest
     *         The parcel where the data of an instance of
     *         {@link TrinityComposeAttachment}
     *         should be put.
     * @param flags
     *         Additional flags of how the data of an instance of
     *         {@link TrinityComposeAttachment}
     *         should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay last so it lines up with the read in the Parcel constructor.
        dest.writeParcelable(trinityUri, 0);
    }
}
