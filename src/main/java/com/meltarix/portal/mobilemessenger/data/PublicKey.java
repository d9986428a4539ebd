/*
 * Holds one public key's bytes and ID, a hash value, the jid it belongs to and a
 * lastCheckedIsCurrent value, as plain mutable state with accessors and no checks.
 */
package com.meltarix.portal.mobilemessenger.data;

public class PublicKey {

    private Long id;
    private byte[] publicKeyId;
    private byte[] publicKey;
    /**
     * This is a primitive long, so it reads 0 after either short constructor rather than null.
     * This field alone cannot tell an unset hash apart from a hash equal to 0.
     */
    private long publicKeyHash;
    private String jid;

    /**
     * Boxed and nullable, and null after the short constructors, so code that unboxes it must
     * check for null first.
     */
    private Long lastCheckedIsCurrent;

    public PublicKey() {
    }

    public PublicKey(Long id) {
        this.id = id;
    }

    public PublicKey(Long id, byte[] publicKeyId, byte[] publicKey, long publicKeyHash, String jid,
                     Long lastCheckedIsCurrent) {
        this.id = id;
        this.publicKeyId = publicKeyId;
        this.publicKey = publicKey;
        this.publicKeyHash = publicKeyHash;
        this.jid = jid;
        this.lastCheckedIsCurrent = lastCheckedIsCurrent;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public byte[] getPublicKeyId() {
        return publicKeyId;
    }

    public void setPublicKeyId(byte[] publicKeyId) {
        this.publicKeyId = publicKeyId;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public long getPublicKeyHash() {
        return publicKeyHash;
    }

    public void setPublicKeyHash(long publicKeyHash) {
        this.publicKeyHash = publicKeyHash;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Long getLastCheckedIsCurrent() {
        return lastCheckedIsCurrent;
    }

    public void setLastCheckedIsCurrent(Long lastCheckedIsCurrent) {
        this.lastCheckedIsCurrent = lastCheckedIsCurrent;
    }
}
