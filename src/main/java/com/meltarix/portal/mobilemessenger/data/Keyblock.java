/*
 * Holds one keyblock record as plain mutable state with no behaviour beyond constructors and
 * accessors. The record covers key and mac bytes, the public key IDs of both sides, the peer's
 * jid, usage and send flags, a creation timestamp, an encrypted data id, and receiver hash and
 * count values. Each field can be set on its own, and no combination of values is checked.
 */
package com.meltarix.portal.mobilemessenger.data;

public class Keyblock {

    private Long id;
    private byte[] keyblockId;
    private byte[] myPublicKeyId;
    private byte[] peerPublicKeyId;
    private String peerJid;
    /**
     * getKey and setKey hand over this array itself rather than a copy, so writing into an array
     * after passing it in or getting it back also changes the key stored here.
     */
    private byte[] key;
    private byte[] mac;

    private Integer usageCount;
    private Boolean sentToPeer;
    /**
     * This is a primitive, unlike sentToPeer, so it can never be null. It starts as false in the
     * two short constructors, while sentToPeer starts as null.
     */
    private boolean sentByMe;
    private Long createdTimestamp;
    private Long encryptedDataId;
    /**
     * receiversHash, receiverCount and receiverPublicKeyIdsHash are stored exactly as given.
     * Nothing here computes them or checks them against each other or against any receiver list.
     */
    private Long receiversHash;
    private Integer receiverCount;
    private Long receiverPublicKeyIdsHash;

    public Keyblock() {
    }

    /**
     * Sets only id. Every other field stays null except sentByMe, which is false.
     */
    public Keyblock(Long id) {
        this.id = id;
    }

    /**
     * Assigns each argument to the field of the same name without checks, so nulls and empty
     * arrays are stored as given. Every parameter may be null except sentByMe.
     */
    public Keyblock(Long id, byte[] keyblockId, byte[] myPublicKeyId, byte[] peerPublicKeyId, String peerJid,
                    byte[] key, byte[] mac, Integer usageCount, Boolean sentToPeer, boolean sentByMe,
                    Long createdTimestamp, Long encryptedDataId, Long receiversHash, Integer receiverCount,
                    Long receiverPublicKeyIdsHash) {
        this.id = id;
        this.keyblockId = keyblockId;
        this.myPublicKeyId = myPublicKeyId;
        this.peerPublicKeyId = peerPublicKeyId;
        this.peerJid = peerJid;
        this.key = key;
        this.mac = mac;
        this.usageCount = usageCount;
        this.sentToPeer = sentToPeer;
        this.sentByMe = sentByMe;
        this.createdTimestamp = createdTimestamp;
        this.encryptedDataId = encryptedDataId;
        this.receiversHash = receiversHash;
        this.receiverCount = receiverCount;
        this.receiverPublicKeyIdsHash = receiverPublicKeyIdsHash;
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

    public String getPeerJid() {
        return peerJid;
    }

    public void setPeerJid(String peerJid) {
        this.peerJid = peerJid;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getMac() {
        return mac;
    }

    public void setMac(byte[] mac) {
        this.mac = mac;
    }

    public Integer getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(Integer usageCount) {
        this.usageCount = usageCount;
    }

    public Boolean getSentToPeer() {
        return sentToPeer;
    }

    public void setSentToPeer(Boolean sentToPeer) {
        this.sentToPeer = sentToPeer;
    }

    public boolean getSentByMe() {
        return sentByMe;
    }

    public void setSentByMe(boolean sentByMe) {
        this.sentByMe = sentByMe;
    }

    public Long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public Long getEncryptedDataId() {
        return encryptedDataId;
    }

    public void setEncryptedDataId(Long encryptedDataId) {
        this.encryptedDataId = encryptedDataId;
    }

    public Long getReceiversHash() {
        return receiversHash;
    }

    public void setReceiversHash(Long receiversHash) {
        this.receiversHash = receiversHash;
    }

    public Integer getReceiverCount() {
        return receiverCount;
    }

    public void setReceiverCount(Integer receiverCount) {
        this.receiverCount = receiverCount;
    }

    public Long getReceiverPublicKeyIdsHash() {
        return receiverPublicKeyIdsHash;
    }

    public void setReceiverPublicKeyIdsHash(Long receiverPublicKeyIdsHash) {
        this.receiverPublicKeyIdsHash = receiverPublicKeyIdsHash;
    }
}
