package com.meltarix.portal.ui.attachment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One attachment of a mail as the attachment list and the attachment commands use it. id is the
 * row id in the attachment table, attachmentId the id of the attachment within its mail. action
 * tells what to do with it once it is downloaded; status is its download state.
 */
public class AttachmentToView implements Parcelable {

    public static final Creator<AttachmentToView> CREATOR = new Creator<AttachmentToView>() {
        @Override
        public AttachmentToView createFromParcel(Parcel in) {
            return new AttachmentToView(in);
        }

        @Override
        public AttachmentToView[] newArray(int size) {
            return new AttachmentToView[size];
        }
    };

    public long id;
    public long mailId;
    public long accountId;
    public long attachmentId;
    public String name;
    public String contentType;
    public long size;
    public int status;
    public int action;
    public String attachmentUri;
    public String temporaryURIfactoryURI;
    public Uri attachmentLocalPathUri;

    public AttachmentToView() {
    }

    protected AttachmentToView(Parcel in) {
        id = in.readLong();
        mailId = in.readLong();
        accountId = in.readLong();
        attachmentId = in.readLong();
        name = in.readString();
        contentType = in.readString();
        size = in.readLong();
        status = in.readInt();
        action = in.readInt();
        attachmentUri = in.readString();
        temporaryURIfactoryURI = in.readString();
        attachmentLocalPathUri = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Fills the fields from the current row of an attachment table cursor.
     */
    public void cursorInit(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        mailId = cursor.getLong(cursor.getColumnIndex("mail_id"));
        attachmentId = cursor.getLong(cursor.getColumnIndex("attachment_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        contentType = cursor.getString(cursor.getColumnIndex("content_type"));
        size = cursor.getLong(cursor.getColumnIndex("size"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        attachmentUri = cursor.getString(cursor.getColumnIndex("attachment_uri"));
        temporaryURIfactoryURI = cursor.getString(cursor.getColumnIndex("temporary_attachment_uri"));
        String localPath = cursor.getString(cursor.getColumnIndex("local_path_uri"));
        attachmentLocalPathUri = localPath == null ? null : Uri.parse(localPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(mailId);
        dest.writeLong(accountId);
        dest.writeLong(attachmentId);
        dest.writeString(name);
        dest.writeString(contentType);
        dest.writeLong(size);
        dest.writeInt(status);
        dest.writeInt(action);
        dest.writeString(attachmentUri);
        dest.writeString(temporaryURIfactoryURI);
        dest.writeParcelable(attachmentLocalPathUri, flags);
    }
}
