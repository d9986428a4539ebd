package com.meltarix.portal.mobilemessenger.data;

/**
 * Local record of a one-to-one or group chat, together with its history sync state and its current
 * keyblock.
 */
public class Chat {
    /**
     * Values stored in type. Compare them with TYPE_USER.equals(...) so that a null type does not
     * throw.
     */
    public static final String TYPE_USER = "USER";
    public static final String TYPE_GROUP = "GROUP";
    public static final String UNKNOWN_USER = "UNKNOWN_USER";
    /**
     * Internal ID.
     */
    private Long id;
    /**
     * Human-readable title of this chat. For group chats, this is
     * the group title. For single user chats, it is most likely the user name.
     */
    private String title;
    /**
     * Image ref of room. Has to be loaded from backend.
     */
    private String image;
    /**
     * The XMMP id of this chat. For group chats, this is the member list
     * hash followed by the conference domain. For single user chats, this is the
     * JID of the user. Note that we never store JIDs of our own account. Therefore,
     * we cannot use this field to just identify the own chats. We have to check the type too.
     */
    private String name;
    /**
     * Type of this chat. One of {@link #TYPE_USER} or {@link #TYPE_GROUP}.
     */
    private String type;
    /**
     * Timestamp from which we have asked the backend the last
     * time. This is always the oldest timestamp we have asked the backend for
     * any history update.
     */
    private Long syncOldestTime;
    /**
     * Archive ID at {@link #syncOldestTime}.
     */
    private String syncOldestArchiveId;
    /**
     * The latest time stamp that we might want to ask the backend, if we want new messages.
     */
    private Long syncNewestTime;
    /**
     * The archive ID at {@link #syncNewestTime}.
     */
    private String syncNewestArchiveId;
    /**
     * true, if we know the history for this chat is complete at the oldest end, false otherwise.
     * If this is true, we can also assume that {@link #syncOldestTime} is really the last time
     * we have queries the backend for this chat.
     */
    private boolean syncOldestComplete;
    /**
     * Number of participants (users and devices) in this chat.
     */
    private int numOfParticipants;
    /**
     * The id of the {@link Keyblock} for messages we send in this chat,
     * or null, if we don't know yet.
     */
    private Long currentKeyblockId;
    /**
     * True, if the user has unchanged input text in this chat.
     */
    private Boolean dirty;
    /**
     * Unix timestamp in milliseconds of the last seen message in this chat.
     *
     * Seen means the user has done some action, scrolling to the bottom of
     * the chat or selecting this chat, that make us assume he has seen all the
     * content that messages in this bubble offers.
     */
    private Long lastSeenMessageTimestamp;

    /**
     * No-argument constructor. Every field starts null, false or 0.
     */
    public Chat() {
        // left empty
    }

    /**
     * Only the id is set. Every other field stays null, false or 0.
     */
    public Chat(Long id) {
        this.id = id;
    }

    /**
     * The arguments follow field order. Several neighbouring parameters share a type (Long,
     * String, Long, String for the sync fields), so swapping two of them still compiles.
     */
    public Chat(Long id, String title, String image, String name, String type, Long syncOldestTime,
                String syncOldestArchiveId, Long syncNewestTime,
                String syncNewestArchiveId, boolean syncOldestComplete,
                int numOfParticipants, Long currentKeyblockId, Boolean dirty, Long lastSeenMessageTimestamp) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.name = name;
        this.type = type;
        this.syncOldestTime = syncOldestTime;
        this.syncOldestArchiveId = syncOldestArchiveId;
        this.syncNewestTime = syncNewestTime;
        this.syncNewestArchiveId = syncNewestArchiveId;
        this.syncOldestComplete = syncOldestComplete;
        this.numOfParticipants = numOfParticipants;
        this.currentKeyblockId = currentKeyblockId;
        this.dirty = dirty;
        this.lastSeenMessageTimestamp = lastSeenMessageTimestamp;
    }

    /** Internal ID. */
    public Long getId() {
        return id;
    }

    /** Internal ID. */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Human-readable title of this chat. For group chats, this is
     * the group title. For single user chats, it is most likely the user name.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Human-readable title of this chat. For group chats, this is
     * the group title. For single user chats, it is most likely the user name.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Image ref of room. Has to be loaded from backend.
     */
    public String getImage() {
        return image;
    }

    /**
     * Image ref of room. Has to be loaded from backend.
     */
    public void setImage(String image) {
        this.image = image;
    }

    /**
     * The XMMP id of this chat. For group chats, this is the member list
     * hash followed by the conference domain. For single user chats, this is the
     * JID of the user. Note that we never store JIDs of our own account. Therefore,
     * we cannot use this field to just identify the own chats. We have to check the type too.
     * */
    public String getName() {
        return name;
    }

    /**
     * The XMMP id of this chat. For group chats, this is the member list
     * hash followed by the conference domain. For single user chats, this is the
     * JID of the user. Note that we never store JIDs of our own account. Therefore,
     * we cannot use this field to just identify the own chats. We have to check the type too.
     * */
    public void setName(String name) {
        this.name = name;
    }

    /** Type of this chat. One of {@link #TYPE_USER} or {@link #TYPE_GROUP}. */
    public String getType() {
        return type;
    }

    /** Type of this chat. One of {@link #TYPE_USER} or {@link #TYPE_GROUP}. */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Timestamp from which we have asked the backend the last
     * time. This is always the oldest timestamp we have asked the backend for
     * any history update.
     */
    public Long getSyncOldestTime() {
        return syncOldestTime;
    }

    /**
     * Timestamp from which we have asked the backend the last
     * time. This is always the oldest timestamp we have asked the backend for
     * any history update.
     */
    public void setSyncOldestTime(Long syncTime) {
        this.syncOldestTime = syncTime;
    }

    /**
     * Archive ID at {@link #syncOldestTime}.
     */
    public String getSyncOldestArchiveId() {
        return syncOldestArchiveId;
    }

    /**
     * Archive ID at {@link #syncOldestTime}.
     */
    public void setSyncOldestArchiveId(String syncOldestArchiveId) {
        this.syncOldestArchiveId = syncOldestArchiveId;
    }

    /**
     * The latest time stamp that we might want to ask the backend, if we want new messages.
     */
    public Long getSyncNewestTime() {
        return syncNewestTime;
    }

    /**
     * The latest time stamp that we might want to ask the backend, if we want new messages.
     */
    public void setSyncNewestTime(Long syncNewestTime) {
        this.syncNewestTime = syncNewestTime;
    }

    /**
     * The archive ID at {@link #syncNewestTime}.
     */
    public String getSyncNewestArchiveId() {
        return syncNewestArchiveId;
    }

    /**
     * The archive ID at {@link #syncNewestTime}.
     */
    public void setSyncNewestArchiveId(String syncNewestArchiveId) {
        this.syncNewestArchiveId = syncNewestArchiveId;
    }

    /**
     * true, if we know the history for this chat is complete at the oldest end, false otherwise.
     * If this is true, we can also assume that {@link #syncOldestTime} is really the last time
     * we have queries the backend for this chat.
     */
    public boolean getSyncOldestComplete() {
        return syncOldestComplete;
    }

    /**
     * true, if we know the history for this chat is complete at the oldest end, false otherwise.
     * If this is true, we can also assume that {@link #syncOldestTime} is really the last time
     * we have queries the backend for this chat.
     */
    public void setSyncOldestComplete(boolean syncOldestComplete) {
        this.syncOldestComplete = syncOldestComplete;
    }

    /**
     * Number of participants (users and devices) in this chat.
     */
    public int getNumOfParticipants() {
        return numOfParticipants;
    }

    /**
     * Number of participants (users and devices) in this chat.
     */

    public void setNumOfParticipants(int numOfParticipants) {
        this.numOfParticipants = numOfParticipants;
    }

    /**
     * The id of the latest {@link Keyblock} for messages you send in this chat,
     * or null, if we don't know yet.
     */
    public Long getCurrentKeyblockId() {
        return currentKeyblockId;
    }

    /**
     * The id of the latest {@link Keyblock} for messages you send in this chat,
     * or null, if we don't know yet.
     */
    public void setCurrentKeyblockId(Long currentKeyblockId) {
        this.currentKeyblockId = currentKeyblockId;
    }

    /**
     * This is a Boolean object, so it can be null as well as true or false.
     */
    public Boolean getDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Unix time in milliseconds. Null when nothing has been seen yet.
     */
    public Long getLastSeenMessageTimestamp() {
        return lastSeenMessageTimestamp;
    }

    public void setLastSeenMessageTimestamp(Long lastSeenMessageTimestamp) {
        this.lastSeenMessageTimestamp = lastSeenMessageTimestamp;
    }

    /**
     * A null or unrecognised type gives false here and in isGroupChat, so a chat may be neither.
     */
    public boolean isOneToOneChat() {
        return TYPE_USER.equals(type);
    }

    public boolean isGroupChat() {
        return TYPE_GROUP.equals(type);
    }

    @Override
    public String toString() {
        // this is not a complete toString() (dirty and lastSeen are missing)
        return "Chat{" +
                    "id=" + id +
                    ", title='" + title + '\'' +
                    ", image='" + image + '\'' +
                    ", name='" + name + '\'' +
                    ", type='" + type + '\'' +
                    ", syncOldestTime=" + syncOldestTime +
                    ", syncOldestArchiveId='" + syncOldestArchiveId + '\'' +
                    ", syncNewestTime=" + syncNewestTime +
                    ", syncNewestArchiveId='" + syncNewestArchiveId + '\'' +
                    ", syncOldestComplete=" + syncOldestComplete +
                    ", numOfParticipants=" + numOfParticipants +
                    ", currentKeyblockId=" + currentKeyblockId +
                    '}';
    }
}
