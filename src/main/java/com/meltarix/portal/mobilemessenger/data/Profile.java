/*
 * Mutable bean for one user's profile, with a no-argument constructor and one that takes every
 * field in declaration order. All fields are boxed types, so each can be null when not known.
 * Nothing here validates or synchronizes anything; the only logic is the static isInactive check.
 */
package com.meltarix.portal.mobilemessenger.data;

/**
 * A messenger user's profile as last synchronized from the server.
 */
public class Profile {

    private Long id;
    private String jid;
    private String nickname;
    private String phone;
    /**
     * Holds a path or name as a String; no file is opened or checked here.
     */
    private String pictureLocalFile;
    private String status;
    /**
     * Has three states, TRUE, FALSE or null, and only FALSE makes isInactive return true.
     */
    private Boolean enabled;
    private Long timestampLastOnline;
    private Long version;
    private Long timestampLastSynchronization;

    public Profile() {
    }

    /**
     * Arguments go to fields one to one; passing them out of order still compiles when the types
     * match, as with the several String and Long parameters.
     */
    public Profile(Long id, String jid, String nickname, String phone, String pictureLocalFile, String status, Boolean enabled, Long timestampLastOnline, Long version, Long timestampLastSynchronization) {
        this.id = id;
        this.jid = jid;
        this.nickname = nickname;
        this.phone = phone;
        this.pictureLocalFile = pictureLocalFile;
        this.status = status;
        this.enabled = enabled;
        this.timestampLastOnline = timestampLastOnline;
        this.version = version;
        this.timestampLastSynchronization = timestampLastSynchronization;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPictureLocalFile() {
        return pictureLocalFile;
    }

    public void setPictureLocalFile(String pictureLocalFile) {
        this.pictureLocalFile = pictureLocalFile;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Long getTimestampLastOnline() {
        return timestampLastOnline;
    }

    public void setTimestampLastOnline(Long timestampLastOnline) {
        this.timestampLastOnline = timestampLastOnline;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getTimestampLastSynchronization() {
        return timestampLastSynchronization;
    }

    public void setTimestampLastSynchronization(Long timestampLastSynchronization) {
        this.timestampLastSynchronization = timestampLastSynchronization;
    }

    /**
     * A profile counts as inactive only when the server reported it disabled; an unknown profile
     * (null) does not.
     */
    public static boolean isInactive(Profile profile) {
        // Boolean.FALSE.equals avoids unboxing a null enabled. For enabled null the result is
        // false, for TRUE it is false, and for FALSE it is true; a null profile also gives false.
        return profile != null && Boolean.FALSE.equals(profile.getEnabled());
    }
}
