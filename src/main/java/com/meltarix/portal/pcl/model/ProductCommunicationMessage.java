/*
 * Holds one stored product communication layer and moves it between a database row, through the
 * MicroOrm column mapping on its fields, and a Parcel, for example a dialog fragment's arguments.
 * The nine-argument constructor fills what a downloaded layer supplies. That constructor leaves
 * shownAt at 0 and userAction at null, and they get values when read back from the database or a
 * Parcel.
 */
package com.meltarix.portal.pcl.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.chalup.microorm.annotations.Column;

/**
 * A product communication layer as stored on the device. Type 0 is shown inline above the mail
 * list, type 1 as a dialog. validFrom, validUntil and shownAt are unix times in seconds; shownAt is
 * 0 until the layer was shown.
 */
public class ProductCommunicationMessage implements Parcelable {

    /**
     * CREATOR delegates to the Parcel constructor, which must read the fields in the exact order
     * writeToParcel writes them.
     */
    public static final Creator<ProductCommunicationMessage> CREATOR = new Creator<ProductCommunicationMessage>() {
        @Override
        public ProductCommunicationMessage createFromParcel(Parcel in) {
            return new ProductCommunicationMessage(in);
        }

        @Override
        public ProductCommunicationMessage[] newArray(int size) {
            return new ProductCommunicationMessage[size];
        }
    };

    @Column("_id")
    String id;

    @Column("type")
    int type;

    @Column("validFrom")
    long validFrom;

    @Column("validUntil")
    long validUntil;

    @Column("action")
    String action;

    @Column("actionText")
    String actionText;

    @Column("headline")
    String headline;

    @Column("text")
    String text;

    @Column("image")
    String imageUrl;

    @Column("shownAt")
    long shownAt;

    @Column("userAction")
    String userAction;

    /**
     * Used by MicroOrm.
     */
    public ProductCommunicationMessage() {
    }

    public ProductCommunicationMessage(String id, int type, long validFrom, long validUntil, String action,
                                       String actionText, String headline, String text, String imageUrl) {
        this.id = id;
        this.type = type;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.action = action;
        this.actionText = actionText;
        this.headline = headline;
        this.text = text;
        this.imageUrl = imageUrl;
    }

    /**
     * Reads eleven values in writeToParcel's order: id, type, both validity times, the five
     * strings, shownAt, userAction. A new field must take the same position in both methods, or
     * every later value is read from the wrong place.
     */
    protected ProductCommunicationMessage(Parcel in) {
        id = in.readString();
        type = in.readInt();
        validFrom = in.readLong();
        validUntil = in.readLong();
        action = in.readString();
        actionText = in.readString();
        headline = in.readString();
        text = in.readString();
        imageUrl = in.readString();
        shownAt = in.readLong();
        userAction = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeLong(validFrom);
        dest.writeLong(validUntil);
        dest.writeString(action);
        dest.writeString(actionText);
        dest.writeString(headline);
        dest.writeString(text);
        dest.writeString(imageUrl);
        dest.writeLong(shownAt);
        dest.writeString(userAction);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    /**
     * Null and "" both count as no action, matching the builder, which treats only a non-empty
     * action as one that needs an action text.
     */
    public boolean hasAction() {
        return !TextUtils.isEmpty(action);
    }

    public String getActionText() {
        return actionText;
    }

    public String getHeadline() {
        return headline;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getShownAt() {
        return shownAt;
    }
}
