package com.meltarix.portal.model;

import android.os.Parcel;

/**
 * An attachment taken from a file or content uri on the device. It has no fields beyond the base
 * ones.
 */
public class GenericComposeAttachment extends ComposeAttachment {
    /*
     * WARNING: Everything in this class must be Serializable or Parcelable!
     */
    private static final long serialVersionUID = 2387645012398745601L;

    /**
     * Needed so unparcelling yields this subclass, not the base type.
     */
    public static final Creator<GenericComposeAttachment> CREATOR = new Creator<GenericComposeAttachment>() {

        @Override
        public GenericComposeAttachment createFromParcel(Parcel in) {
            return new GenericComposeAttachment(in);
        }

        @Override
        public GenericComposeAttachment[] newArray(int size) {
            return new GenericComposeAttachment[size];
        }
    };

    public GenericComposeAttachment() {
        super();
    }

    protected GenericComposeAttachment(Parcel in) {
        super(in);
    }
}
