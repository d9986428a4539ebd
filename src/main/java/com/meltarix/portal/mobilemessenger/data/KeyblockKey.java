/*
 * Holds a pair of public key IDs with four separate byte arrays, a send key, a receive key, a send
 * mac and a receive mac, as plain mutable state with no checks. All arrays are stored and returned
 * by reference. Every field, id included, stays null until a constructor or setter assigns it.
 */
package com.meltarix.portal.mobilemessenger.data;

/**
 * Data that is common to all {@link Keyblock}s for a particular set of public key IDs
 */
public class KeyblockKey {

    private Long id;
    private byte[] myPublicKeyId;
    private byte[] peerPublicKeyId;
    private byte[] keySend;
    private byte[] keyReceive;
    private byte[] macSend;
    private byte[] macReceive;

    public KeyblockKey() {
    }

    public KeyblockKey(Long id) {
        this.id = id;
    }

    /**
     * Assigns the arguments in order without validation. The send and receive parameters all share
     * the byte[] type, so swapping two of them still compiles but stores them under the wrong
     * fields.
     */
    public KeyblockKey(Long id, byte[] myPublicKeyId, byte[] peerPublicKeyId, byte[] keySend, byte[] keyReceive,
                       byte[] macSend, byte[] macReceive) {
        this.id = id;
        this.myPublicKeyId = myPublicKeyId;
        this.peerPublicKeyId = peerPublicKeyId;
        this.keySend = keySend;
        this.keyReceive = keyReceive;
        this.macSend = macSend;
        this.macReceive = macReceive;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public byte[] getMyPublicKeyId() {
        return myPublicKeyId;
    }

    public void setMyPublicKeyId(byte[] myPublicKeyId) {
        this.myPublicKeyId = myPublicKeyId;
    }

    public byte[] getPeerPublicKeyId() {
        return peerPublicKeyId;
    }

    public void setPeerPublicKeyId(byte[] peerPublicKeyId) {
        this.peerPublicKeyId = peerPublicKeyId;
    }

    public byte[] getKeySend() {
        return keySend;
    }

    public void setKeySend(byte[] keySend) {
        this.keySend = keySend;
    }

    public byte[] getKeyReceive() {
        return keyReceive;
    }

    public void setKeyReceive(byte[] keyReceive) {
        this.keyReceive = keyReceive;
    }

    public byte[] getMacSend() {
        return macSend;
    }

    public void setMacSend(byte[] macSend) {
        this.macSend = macSend;
    }

    public byte[] getMacReceive() {
        return macReceive;
    }

    public void setMacReceive(byte[] macReceive) {
        this.macReceive = macReceive;
    }
}
