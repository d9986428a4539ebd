/*
 * Holds the stored settings of one widget: its id, account id, folder id and compact flag. @Column
 * maps each field to a column of AppWidgetDatabase.Contract, so MicroOrm can turn the object into
 * ContentValues and back from a cursor row. It is also Parcelable, which lets it travel in Intents
 * and Bundles.
 */
package com.meltarix.portal.ui.appwidget.config.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.chalup.microorm.annotations.Column;

public class AppWidgetConfiguration implements Parcelable {

    public static final int UNIFIED_INBOX_ACCOUNT_ID = -100;

    public static final Creator<AppWidgetConfiguration> CREATOR = new Creator<AppWidgetConfiguration>() {
        @Override
        public AppWidgetConfiguration createFromParcel(Parcel in) {
            return new AppWidgetConfiguration(in);
        }

        @Override
        public AppWidgetConfiguration[] newArray(int size) {
            return new AppWidgetConfiguration[size];
        }
    };

    /**
     * Matches the table's "_id" column, which getConfig and deleteConfig use as the widget id key.
     */
    @Column(AppWidgetDatabase.Contract.COLUMN_ID)
    private int id;
    @Column(AppWidgetDatabase.Contract.COLUMN_ACCOUNT_ID)
    private int accountId;
    @Column(AppWidgetDatabase.Contract.COLUMN_FOLDER_ID)
    private int folderId;
    @Column(AppWidgetDatabase.Contract.COLUMN_IS_COMPACT)
    private boolean isCompact;

    /**
     * No-argument constructor, left for reflective creation such as MicroOrm.fromCursor.
     */
    public AppWidgetConfiguration() {

    }

    public AppWidgetConfiguration(int id, int accountId, int folderId, boolean isCompact) {
        this.id = id;
        this.accountId = accountId;
        this.folderId = folderId;
        this.isCompact = isCompact;
    }

    /**
     * The read order must match writeToParcel exactly: id, accountId, folderId, then the flag.
     * Changing one side without the other scrambles the fields.
     */
    protected AppWidgetConfiguration(Parcel in) {
        id = in.readInt();
        accountId = in.readInt();
        folderId = in.readInt();
        // The boolean is sent as an int. Only 1 reads as true, and any other value reads as false.
        isCompact = in.readInt() == 1;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public boolean isCompact() {
        return isCompact;
    }

    public void setCompact(boolean compact) {
        isCompact = compact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(accountId);
        dest.writeInt(folderId);
        dest.writeInt(isCompact ? 1 : 0);
    }
}
