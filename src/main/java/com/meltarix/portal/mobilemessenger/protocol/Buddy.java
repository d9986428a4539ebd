package com.meltarix.portal.mobilemessenger.protocol;

/**
 * A messenger user found for an address book entry: the JID and the phone number and email it was
 * matched by, each may be null.
 */
public class Buddy {
    public static final String ELEMENT = "buddy";

    private final String jid;
    private final String phone;
    private final String email;

    public Buddy(String jid, String phone, String email) {
        this.jid = jid;
        this.phone = phone;
        this.email = email;
    }

    /** The buddy's JID. */
    public String getAddress() {
        return jid;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        return "Buddy{" + jid + ", phone=" + phone + ", email=" + email + '}';
    }
}
