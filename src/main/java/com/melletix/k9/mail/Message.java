/*
 * Base of a mail message: subclasses supply the headers such as subject, sent date and addresses,
 * while the flags are kept here in a set. setFlag here only changes that in-memory set; it
 * declares MessagingException so that subclasses overriding it may fail.
 */
package com.melletix.k9.mail;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A mail message of a folder, known by its uid within that folder, with the flags set on it.
 */
public abstract class Message implements Part {

    public enum RecipientType {
        TO, CC, BCC
    }

    protected String mUid;
    protected Folder mFolder;
    /**
     * A set, so setting a flag twice keeps one entry and clearing one that is not set does
     * nothing.
     */
    private final Set<Flag> mFlags = new HashSet<Flag>();

    public String getUid() {
        return mUid;
    }

    public Folder getFolder() {
        return mFolder;
    }

    public abstract String getSubject();

    public abstract void setSubject(String subject) throws MessagingException;

    public abstract Date getSentDate();

    public abstract void setSentDate(Date sentDate) throws MessagingException;

    public abstract Address[] getFrom();

    public abstract void setFrom(Address from) throws MessagingException;

    public abstract Address[] getRecipients(RecipientType type) throws MessagingException;

    public abstract void setRecipients(RecipientType type, Address[] addresses) throws MessagingException;

    public abstract Address[] getReplyTo();

    public abstract void setReplyTo(Address[] replyTo) throws MessagingException;

    public boolean isSet(Flag flag) {
        return mFlags.contains(flag);
    }

    /**
     * A read-only view, so callers change flags only through setFlag, yet it still shows later
     * changes.
     */
    public Set<Flag> getFlags() {
        return Collections.unmodifiableSet(mFlags);
    }

    public void setFlag(Flag flag, boolean set) throws MessagingException {
        if (set) {
            mFlags.add(flag);
        } else {
            mFlags.remove(flag);
        }
    }
}
