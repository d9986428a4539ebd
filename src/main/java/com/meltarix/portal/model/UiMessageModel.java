/*
 * Holds a message's display fields as public mutable state. Flags are kept as a set of name
 * strings that is created on the first addFlag call, and isSet matches a Flag by the string from
 * its name().
 */
package com.meltarix.portal.model;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;

import java.util.HashSet;
import java.util.Set;

/**
 * Message data as shown in the UI.
 */
public class UiMessageModel {
    public String uid;
    public long accountId;
    public long folderId;
    public Address from;
    public Address[] replyTo;
    public String to;
    public String bcc;
    public String cc;
    public String subject;
    public long sentDate;
    public int syncState;
    public Set<String> flags;
    public boolean unread;
    public boolean starred;
    public boolean forwarded;
    public boolean answered;
    public boolean hasAttachments;

    public String preview;
    
    public void addFlag(String name) {
        if (flags == null) {
            flags = new HashSet<>();
        }
        flags.add(name);
    }

    public boolean isSet(Flag flag) {
        // While no flag has been added the set is null, so every flag reports as unset.
        return flags != null && flags.contains(flag.name());
    }
}
