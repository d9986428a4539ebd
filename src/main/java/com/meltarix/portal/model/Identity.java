package com.meltarix.portal.model;

import android.database.Cursor;

import com.melletix.k9.mail.Address;

import java.io.Serializable;

/**
 * Sender identity. Name, email, description, replyTo, the default flags, asAddress and toString
 * are synchronized; the other accessors are not.
 */
public class Identity implements Serializable {
    private static final long serialVersionUID = 3798737823519160027L;
    private boolean hasPGPEnabled;
    private boolean isLocked;
    private String replyTo;
    private String uri;
    private long accountId;
    private String type;
    private String mName;
    private String mEmail;
    private String mDescription;
    private boolean isDefaultSender;
    private boolean isDefaultReceiver;

    public Identity() {
    }

    /**
     * Reads one identity from the current cursor row. Integer flag columns count as true when
     * greater than 0. Description and replyTo are not read and stay null.
     */
    public Identity(Cursor identityCursor) {
        uri = identityCursor.getString(identityCursor.getColumnIndex("uri"));
        accountId = identityCursor.getLong(identityCursor.getColumnIndex("account_id"));
        mName = identityCursor.getString(identityCursor.getColumnIndex("personal"));
        type = identityCursor.getString(identityCursor.getColumnIndex("type"));
        mEmail = identityCursor.getString(identityCursor.getColumnIndex("email"));
        isLocked = identityCursor.getInt(identityCursor.getColumnIndex("locked")) > 0;
        hasPGPEnabled = identityCursor.getInt(identityCursor.getColumnIndex("pgpEnabled")) > 0;
        isDefaultReceiver = identityCursor.getInt(identityCursor.getColumnIndex("defaultReceiverAddress")) > 0;
        isDefaultSender = identityCursor.getInt(identityCursor.getColumnIndex("defaultSenderAddress")) > 0;
    }

    /**
     * @return The real name of this identity.
     */
    public synchronized String getName() {
        return mName;
    }

    public synchronized void setName(String name) {
        this.mName = name;
    }

    /**
     * @return The e-mail address of this identity.
     */
    public synchronized String getEmail() {
        return mEmail;
    }

    public synchronized void setEmail(String email) {
        this.mEmail = email;
    }

    public synchronized void setEmail(String localpart, String domain) {
        mEmail = localpart + "@" + domain;
    }

    public synchronized String getLocalpart() {
        // Text before the first "@", or the whole address when it has none.
        return mEmail != null ? mEmail.split("@")[0] : null;
    }

    public synchronized String getDomain() {
        return mEmail != null && mEmail.indexOf('@') >= 0 ? mEmail.split("@", -1)[1] : null;
    }

    /**
     * Set the flag that indicates whether this identity is the default identity for outgoing messages.
     */
    public synchronized void setIsDefaultSender(boolean defaultSender) {
        isDefaultSender = defaultSender;
    }

    /**
     * @return Whether or not this identity is the default for outgoing messages.
     */
    public synchronized boolean isDefaultSender() {
        return isDefaultSender;
    }

    /**
     * Set the flag that indicates whether this identity is the default identity for received messages.
     */
    public synchronized void setIsDefaultReceiver(boolean defaultReceiver) {
        isDefaultReceiver = defaultReceiver;
    }

    /**
     * @return Whether or not this identity is the default for received messages.
     */
    public synchronized boolean isDefaultReceiver() {
        return isDefaultReceiver;
    }

    /**
     * @return the description of the identity
     */
    public synchronized String getDescription() {
        return this.mDescription;
    }

    /**
     * @param description a description of the identity
     */
    public synchronized void setDescription(String description) {
        this.mDescription = description;
    }

    public synchronized String getReplyTo() {
        return replyTo;
    }

    public synchronized void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public boolean isPGPEnabled() {
        return hasPGPEnabled;
    }

    public void setHasPGPEnabled(boolean hasPGPEnabled) {
        this.hasPGPEnabled = hasPGPEnabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    /**
     * @param uri Uri to set.
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * @return the uri
     */
    public String getUri() {
        return uri;
    }

    /**
     * @param accountId the accountId to set
     */
    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    /**
     * @return the accountId
     */
    public long getAccountId() {
        return accountId;
    }

    public synchronized Address asAddress() {
        // Email and name are read under the same lock, so both come from one consistent state.
        return new Address(getEmail(), getName());
    }

    @Override
    public synchronized String toString() {
        // Only description, name, email and replyTo are included.
        return "Account.Identity(description=" + mDescription + ", name=" + this.mName + ", email=" + this.mEmail
                + ", replyTo=" + replyTo;
    }
}
