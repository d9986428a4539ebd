package com.meltarix.portal.model;

import android.net.Uri;
import android.os.Parcel;

/**
 * Parcelled as the base fields followed by smartDriveUri. downloadUri is not written, so it is
 * null after a parcel round trip.
 */
public class SmartDriveComposeAttachment extends ComposeAttachment {
    /*
     * WARNING: Everything in this class must be Serializable or Parcelable!
     */
    private static final long serialVersionUID = 4564562123123314567L;
    
    /**
     * Needed so unparcelling yields this subclass and its extra field, not the base type.
     */
    public static final Creator<SmartDriveComposeAttachment> CREATOR = new Creator<SmartDriveComposeAttachment>() {

        /**
         * Constructs a new object with data read from a {@code Parcel}
         * object.
         *
         * @param in
         *         A parcel that can be read from.
         */
        @Override
        public SmartDriveComposeAttachment createFromParcel(Parcel in) {
            return new SmartDriveComposeAttachment(in);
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
        public SmartDriveComposeAttachment[] newArray(int size) {
            return new SmartDriveComposeAttachment[size];
        }
    };

    private Uri smartDriveUri;

    /**
     * Not written to the parcel and not read back.
     */
    private String downloadUri;

    /**
     * Constructs a new object using data from {@code Parcel}.
     *
     * @param in
     *         A {@code Parcel} that contains the data of an instance of
     *         {@link SmartDriveComposeAttachment}.
     */
    private SmartDriveComposeAttachment(Parcel in) {
        super(in);
        // Must come after super(in), because writeToParcel writes this field after the base
        // fields.
        smartDriveUri = in.readParcelable(ClassLoader.getSystemClassLoader());
    }

    public SmartDriveComposeAttachment() {}

    public void setDownloadUri(String downloadUri) {
        this.downloadUri = downloadUri;
    }

    /**
     * Writes the data of this
     * {@link SmartDriveComposeAttachment} to a
     * parcel.
     *
     * @param dest
     *         The parcel where the data of an instance of
     *         {@link SmartDriveComposeAttachment}
     *         should be put.
     * @param flags
     *         Additional flags of how the data of an instance of
     *         {@link SmartDriveComposeAttachment}
     *         should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay last so it lines up with the read in the Parcel constructor.
        dest.writeParcelable(smartDriveUri, 0);
    }

    public Uri getSmartDriveUri() {
        return smartDriveUri;
    }

    public void setSmartDriveUri(Uri smartDriveUri) {
        this.smartDriveUri = smartDriveUri;
    }

    public String getDownloadUri() {
        return downloadUri;
    }
}
