/*
 * Mutable record binding a JID to the id of the public key the user verified. The id is a byte
 * array held by reference, so comparing it needs Arrays.equals rather than ==, and later changes
 * to the passed array show through.
 */
package com.meltarix.portal.mobilemessenger.data;

/**
 * A user whose public key the user verified; the key's id is stored as trusted.
 */
public class TrustedUser {

    private Long id;
    private String jid;
    private byte[] trustedKeyId;

    public TrustedUser() {
    }

    public TrustedUser(Long id, String jid, byte[] trustedKeyId) {
        this.id = id;
        this.jid = jid;
        this.trustedKeyId = trustedKeyId;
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

    public byte[] getTrustedKeyId() {
        return trustedKeyId;
    }

    public void setTrustedKeyId(byte[] trustedKeyId) {
        this.trustedKeyId = trustedKeyId;
    }
}
