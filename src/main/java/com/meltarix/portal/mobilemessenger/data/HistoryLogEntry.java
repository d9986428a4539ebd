/*
 * Mutable record of one history synchronization run: a sync number, the last archive id reached,
 * client and server timestamps, a duration, a count of stored messages and an internal id. It
 * holds no logic; the empty and id-only constructors leave the other fields at Java defaults, null
 * for the boxed ones and 0 for the primitives.
 */
package com.meltarix.portal.mobilemessenger.data;

public class HistoryLogEntry {

    /**
     * Boxed, so null means no id has been assigned yet.
     */
    private Long id;

    private long syncNumber;

    private String lastArchiveId;

    private long clientTimestamp;

    /**
     * Boxed unlike clientTimestamp, so it can be null when no server time is known, while
     * clientTimestamp is 0 until set.
     */
    private Long serverTimestamp;

    private long duration;

    /**
     * Starts at 0 on a fresh instance until the full constructor or setMessagesStored sets it.
     */
    private long messagesStored;

    public HistoryLogEntry() {
        // left empty
    }

    public HistoryLogEntry(Long id) {
        this.id = id;
    }

    public HistoryLogEntry(Long id,
                           long syncNumber,
                           String lastArchiveId,
                           long clientTimestamp,
                           Long serverTimestamp,
                           long duration,
                           long messagesStored) {
        this.id = id;
        this.syncNumber = syncNumber;
        this.lastArchiveId = lastArchiveId;
        this.clientTimestamp = clientTimestamp;
        this.serverTimestamp = serverTimestamp;
        this.duration = duration;
        this.messagesStored = messagesStored;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getSyncNumber() {
        return this.syncNumber;
    }

    public void setSyncNumber(long syncNumber) {
        this.syncNumber = syncNumber;
    }

    public String getLastArchiveId() {
        return this.lastArchiveId;
    }

    public void setLastArchiveId(String lastArchiveId) {
        this.lastArchiveId = lastArchiveId;
    }

    public long getClientTimestamp() {
        return this.clientTimestamp;
    }

    public void setClientTimestamp(long clientTimestamp) {
        this.clientTimestamp = clientTimestamp;
    }

    public Long getServerTimestamp() {
        return this.serverTimestamp;
    }

    public void setServerTimestamp(Long serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getMessagesStored() {
        return this.messagesStored;
    }

    public void setMessagesStored(long messagesStored) {
        this.messagesStored = messagesStored;
    }
}
