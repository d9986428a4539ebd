/*
 * Holds the fields of one profile reply, each unset until a parser sets it, so a reader can tell
 * an absent field from a present one through the has-methods. Most presence checks test for null.
 * The last-online time keeps a separate flag, because a reply may carry a null value that must
 * still count as present. The setters for enabled and version take primitives, so once set, those
 * two can't go back to absent.
 */
package com.meltarix.portal.mobilemessenger.protocol;

import java.util.Date;

/**
 * A user profile as the server sent it. Each field is only present when the reply carried it, as
 * the has-methods tell.
 */
public class ProfileTO {

    private String jidLocalpart;
    private String nickname;
    private String phone;
    private byte[] picture;
    private String status;
    /**
     * Boxed, so that null means the reply carried no enabled value.
     */
    private Boolean enabled;
    private Date timestampLastOnline;
    /**
     * Kept apart from timestampLastOnline, which may be set to null and still count as present.
     */
    private boolean hasTimestampLastOnline;
    private Long version;

    public void setJidLocalpart(String jidLocalpart) {
        this.jidLocalpart = jidLocalpart;
    }

    public boolean hasNickname() {
        return nickname != null;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean hasPhone() {
        return phone != null;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean hasPicture() {
        return picture != null;
    }

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public boolean hasStatus() {
        return status != null;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean hasEnabled() {
        return enabled != null;
    }

    public boolean isEnabled() {
        // Absent reads as false; call hasEnabled first to tell absent from disabled.
        return Boolean.TRUE.equals(enabled);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** True once a last-online value was set, even a null one. */
    public boolean hasTimestampLastOnline() {
        return hasTimestampLastOnline;
    }

    public Date getTimestampLastOnline() {
        return timestampLastOnline;
    }

    public void setTimestampLastOnline(Date timestampLastOnline) {
        this.timestampLastOnline = timestampLastOnline;
        // Marks the field present even for a null date, so hasTimestampLastOnline is true after
        // setTimestampLastOnline(null).
        this.hasTimestampLastOnline = true;
    }

    public boolean hasVersion() {
        return version != null;
    }

    public long getVersion() {
        // Unboxes the version, so calling this while hasVersion is false throws
        // NullPointerException.
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Prints the picture as its byte count rather than its contents; the local part is
        // labelled juid.
        return "ProfileTO{juid=" + jidLocalpart + ", nickname=" + nickname + ", phone=" + phone + ", picture="
                + (picture != null ? picture.length + " bytes" : null) + ", status=" + status + ", enabled=" + enabled
                + ", lastOnline=" + timestampLastOnline + ", version=" + version + '}';
    }
}
