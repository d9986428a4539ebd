/*
 * Mutable record of a stored ciphertext with its IV and MAC, tied by keyblock id to the keyblock
 * that can decrypt it; every field may be null, and the no-argument constructor leaves them all
 * null.
 */
package com.meltarix.portal.mobilemessenger.data;

/**
 * Ciphertext kept until the keyblock to decrypt it is available. Byte arrays are stored and returned by
 * reference, not copied.
 */
public class EncryptedData {

    private Long id;
    /**
     * AndroidEncryptedDataManager finds waiting data by the hex form of this id, so it must hold
     * the same bytes as the keyblock's id.
     */
    private byte[] keyblockId;
    private byte[] iv;
    private byte[] ciphertext;
    private byte[] mac;

    public EncryptedData() {
    }

    public EncryptedData(Long id, byte[] keyblockId, byte[] iv, byte[] ciphertext, byte[] mac) {
        this.id = id;
        this.keyblockId = keyblockId;
        this.iv = iv;
        this.ciphertext = ciphertext;
        this.mac = mac;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public byte[] getKeyblockId() {
        return keyblockId;
    }

    public void setKeyblockId(byte[] keyblockId) {
        this.keyblockId = keyblockId;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getCiphertext() {
        return ciphertext;
    }

    public void setCiphertext(byte[] ciphertext) {
        this.ciphertext = ciphertext;
    }

    public byte[] getMac() {
        return mac;
    }

    public void setMac(byte[] mac) {
        this.mac = mac;
    }
}
