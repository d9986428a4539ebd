/*
 * Carries an immutable pair of list position and pixel offset through a Parcel, so a list's scroll
 * place can be put back after a state save.
 */
package com.meltarix.portal.android.lib.smartdrive.fragment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * First visible list position and its top offset in pixels, kept across state saves.
 */
public class ScrollPosition implements Parcelable {

    private final int position;
    private final int offset;

    public ScrollPosition(int position, int offset) {
        this.position = position;
        this.offset = offset;
    }

    public int getPosition() {
        return position;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeInt(offset);
    }

    public static final Creator<ScrollPosition> CREATOR = new Creator<ScrollPosition>() {
        @Override
        public ScrollPosition createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so position is read before offset, matching
            // the order writeToParcel writes them.
            return new ScrollPosition(in.readInt(), in.readInt());
        }

        @Override
        public ScrollPosition[] newArray(int size) {
            return new ScrollPosition[size];
        }
    };
}
