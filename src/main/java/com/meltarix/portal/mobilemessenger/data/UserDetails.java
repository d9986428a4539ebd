/*
 * Holds contact data for one raw contact: phone number, mail address, jid, profile image URI, a
 * sentToServer flag, a syncVersion, and the Long values currentPublicKeyId and
 * currentKeyblockKeyId. Those two are plain numbers. Nothing in this class loads a PublicKey or
 * KeyblockKey for them or checks that one exists.
 */
package com.meltarix.portal.mobilemessenger.data;

/**
 * Contact details of a {@link User}
 */
public class UserDetails {

    private Long id;
    /**
     * A String, the same type as User.rawContactId. Neither class enforces that a UserDetails has
     * a matching User.
     */
    private String rawContactId;
    private String phoneNumber;
    private String mailAddress;
    private String jid;
    private String profileImageUri;
    /**
     * This is a primitive, so it is false after the short constructors, whereas syncVersion and
     * both key references start as null.
     */
    private boolean sentToServer;
    private Long syncVersion;
    private Long currentPublicKeyId;
    private Long currentKeyblockKeyId;

    public UserDetails() {
    }

    public UserDetails(Long id) {
        this.id = id;
    }

    /**
     * Copies each argument into its field without validation. The boolean sentToServer is the only
     * parameter that cannot be null.
     */
    public UserDetails(Long id, String rawContactId, String phoneNumber, String mailAddress, String jid,
                       String profileImageUri, boolean sentToServer, Long syncVersion, Long currentPublicKeyId,
                       Long currentKeyblockKeyId) {
        this.id = id;
        this.rawContactId = rawContactId;
        this.phoneNumber = phoneNumber;
        this.mailAddress = mailAddress;
        this.jid = jid;
        this.profileImageUri = profileImageUri;
        this.sentToServer = sentToServer;
        this.syncVersion = syncVersion;
        this.currentPublicKeyId = currentPublicKeyId;
        this.currentKeyblockKeyId = currentKeyblockKeyId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(String rawContactId) {
        this.rawContactId = rawContactId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getProfileImageUri() {
        return profileImageUri;
    }

    public void setProfileImageUri(String profileImageUri) {
        this.profileImageUri = profileImageUri;
    }

    public boolean getSentToServer() {
        return sentToServer;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }

    public Long getSyncVersion() {
        return syncVersion;
    }

    public void setSyncVersion(Long syncVersion) {
        this.syncVersion = syncVersion;
    }

    public Long getCurrentPublicKeyId() {
        return currentPublicKeyId;
    }

    public void setCurrentPublicKeyId(Long currentPublicKeyId) {
        this.currentPublicKeyId = currentPublicKeyId;
    }

    public Long getCurrentKeyblockKeyId() {
        return currentKeyblockKeyId;
    }

    public void setCurrentKeyblockKeyId(Long currentKeyblockKeyId) {
        this.currentKeyblockKeyId = currentKeyblockKeyId;
    }
}
