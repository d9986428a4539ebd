package com.meltarix.portal.mobilemessenger.data;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jxmpp.util.XmppStringUtils;

/**
 * A single chat message: its text or file data, delivery state, sync ids and optional link to
 * encrypted data. Times are Unix milliseconds.
 */
public class ChatMessage {

    /**
     * Marker values placed in message instead of user text.
     */
    public static final String DUMMY_MESSAGE_BODY = "DUMMY_MESSAGE_BODY";
    public static final String FILE_MESSAGE_BODY = "FILE_MESSAGE_BODY";
    private static final Logger LOG = Logger.getLogger(ChatMessage.class.getSimpleName());

    /** Internal ID. */
    private Long id;
    /** Unix time in milliseconds. <code>null</code> for pending messages. */
    private Long time;
    /** Unix time in milliseconds. */
    private Long serverTime;
    /** Contains the time that the backend considers to be used for this message; 0 for no proper time */
    private Long properTime;
    /** The JID of the user that created this message. */
    private String from;
    /** Message text, message file name, or (for pending room invitation messages) invitation JID. */
    private String message;
    /** Message state. */
    private State state;
    /** Message type. */
    private Type type;
    /**
     * Failure reason. Only interesting for failed messages. {@link FailureReason#UNKNOWN}
     * for old failures from before the time we started to store these reasons.
     */
    private FailureReason failureReason;
    /** ID as used in local storage, or null, if message was never in local archive.  */
    private String archiveId;
    /** Internal chat ID of the room this message refers to. */
    private Long chatId;
    /** Fully qualified message id, local to {@link #from} or null, if we now know this yet. */
    private String messageId;
    /** Internal encrypted data id of the room this message refers to or null. */
    private Long encryptedDataId;
    /**
     * Type of media (image or video) in case this message is a text message for a file message.
     */
    private FileMediaType fileMediaType;
    /**
     * {@link EncryptedData} reference for encrypted data.
     */
    private Long fileMediaTypeEncryptedDataId;
    /**
     * to, files and toResource are not set by the long constructor below. They stay null unless
     * set through the short constructor or the setters.
     */
    private String to;
    private List<XFile> files;
    private String toResource;
    /**
     * ChatType of message.
     */
    private ChatType chatType;
    /** resource part of "from" in case this message is a sent message */
    private String parsedGroupJid;

    /**
     * Constructor for a newly created message. id, chatId and the sync fields stay null.
     */
    public ChatMessage(
                String messageId,
                String from,
                String to,
                String message,
                State state,
                Type type,
                ChatType chatType
    ) {
        this.messageId = messageId;

        // The message is stamped with the current wall-clock time, so it is not null as the field
        // doc says for pending messages.
        this.time = System.currentTimeMillis();

        this.from = from;
        this.to = to;
        this.message = message;
        this.state = state;
        this.type = type;
        this.chatType = chatType;
    }


    /**
     * No-argument constructor; every field starts null.
     */
    public ChatMessage() {
        // left empty
    }

    /**
     * Only the id is set. Everything else stays null until the setters run.
     */
    public ChatMessage(Long id) {
        this.id = id;
    }

    /**
     * Takes the stored columns. to, files, toResource, chatType and parsedGroupJid are not
     * included and stay null.
     */
    public ChatMessage(Long id, Long time, Long serverTime, Long properTime, String from, String message,
                       State state, Type type, FailureReason failureReason, String archiveId, Long chatId,
                       String messageId, Long encryptedDataId, FileMediaType fileMediaType,
                       Long fileMediaTypeEncryptedDataId) {
        this.id = id;
        this.time = time;
        this.serverTime = serverTime;
        this.properTime = properTime;
        this.from = from;
        this.message = message;
        this.state = state;
        this.type = type;
        this.failureReason = failureReason;
        this.archiveId = archiveId;
        this.chatId = chatId;
        this.messageId = messageId;
        this.encryptedDataId = encryptedDataId;
        this.fileMediaType = fileMediaType;
        this.fileMediaTypeEncryptedDataId = fileMediaTypeEncryptedDataId;
    }

    /** Internal ID. */
    public Long getId() {
        return id;
    }

    /** Internal ID. */
    public void setId(Long id) {
        this.id = id;
    }

    /** Unix time in milliseconds. <code>null</code> for pending messages. */
    public Long getTime() {
        return time;
    }

    /** Unix time in milliseconds. <code>null</code> for pending messages. */
    public void setTime(Long time) {
        this.time = time;
    }

    /** Unix time in milliseconds. */
    public Long getServerTime() {
        return serverTime;
    }

    /** Unix time in milliseconds. */
    public void setServerTime(Long serverTime) {
        this.serverTime = serverTime;
    }

    /** Proper time per backendwise time; if no proper time exist, the time field will be 0 */
    public Long getProperTime() {
        return properTime;
    }

    /** Sets proper per backendwise time */
    public void setProperTime(Long properTime) {
        this.properTime = properTime;
    }

    /** The JID of the user that created this message. */
    public String getFrom() {
        return from;
    }

    /** The JID of the user that created this message. */
    public void setFrom(String from) {
        this.from = from;
    }

    /** Message text, file name, or (for pending room invitation messages) invitation JID. */
    public String getMessage() {
        return message;
    }

    /** Message text, file name, or (for pending room invitation messages) invitation JID. */
    public void setMessage(String text) {
        this.message = text;
    }

    /** Message state. */
    public State getState() {
        return state;
    }

    /** Message state. */
    public void setState(State state) {
        this.state = state;
    }

    /** Message type. */
    public Type getType() {
        return type;
    }

    /** Message type. */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Failure reason. May be null if this is not a failed message or the reason is unknown.
     */
    public FailureReason getFailureReason() {
        return failureReason;
    }

    /**
     * May be null. FailureReason.fromInteger(null) also returns null.
     */
    public void setFailureReason(FailureReason failureReason) {
        this.failureReason = failureReason;
    }

    /** ID as used in local storage, or null, if message was never in local archive.  */
    public String getArchiveId() {
        return archiveId;
    }

    /** ID as used in local storage, or null, if message was never in local archive.  */
    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    /** Internal ID of the room this message refers to. */
    public Long getChatId() {
        return chatId;
    }

    /** Internal ID of the room this message refers to. */
    public void setChatId(Long chatId) {
        this.chatId = chatId;
    }

    /** Fully qualified message id, local to {@link #from} or null, if we now know this yet. */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Fully qualified message id, local to {@link #from} or null, if we now know this yet.
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Null when the message has no encrypted data. isEncrypted depends on this.
     */
    public Long getEncryptedDataId() {
        return encryptedDataId;
    }

    public void setEncryptedDataId(final Long encryptedDataId) {
        this.encryptedDataId = encryptedDataId;
    }

    public FileMediaType getFileMediaType() {
        return fileMediaType;
    }

    public void setFileMediaType(final FileMediaType fileMediaType) {
        this.fileMediaType = fileMediaType;
    }

    public Long getFileMediaTypeEncryptedDataId() {
        return fileMediaTypeEncryptedDataId;
    }

    public void setFileMediaTypeEncryptedDataId(final Long fileMediaTypeEncryptedDataId) {
        this.fileMediaTypeEncryptedDataId = fileMediaTypeEncryptedDataId;
    }

    /**
     * True when no file still needs uploading; an empty list counts as uploaded. The files list
     * must be set, because a null list throws here.
     */
    public boolean filesUploaded() {
        boolean allUploaded = true;
        for (XFile file : getFiles()) {
            if (file.toUpload()) {
                allUploaded = false;
                break;
            }
        }
        return allUploaded;
    }

    /**
     * Gives only the local part of the JID, or null when from is null.
     */
    public String getFromLocalpart() {
        String fromLocalpart = from;
        if (from != null) {
            fromLocalpart = XmppStringUtils.parseLocalpart(from);
        }

        return fromLocalpart;
    }

    /** resource part of "from" in case this message is a sent message */
    public String getParsedGroupJid() {
        return parsedGroupJid;
    }

    /** resource part of "from" in case this message is a sent message */
    public void setParsedGroupJid(String parsedGroupJid) {
        this.parsedGroupJid = parsedGroupJid;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getToResource() {
        return toResource;
    }

    public void setToResource(String toResource) {
        this.toResource = toResource;
    }

    /**
     * Null until it is set; the long constructor leaves it unset.
     */
    public List<XFile> getFiles() {
        return files;
    }

    public void setFiles(List<XFile> files) {
        this.files = files;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    /**
     * Whether a message counts as encrypted depends only on the presence of encryptedDataId.
     */
    public boolean isEncrypted() {
        return encryptedDataId != null;
    }

    /** @return the chat name or null */
    public String getChatName(String myJid) {
        // A set parsedGroupJid wins. Otherwise, for a message sent by myJid the chat is the
        // recipient, and for any other message it is the sender. myJid must not be null.
        return this.parsedGroupJid != null ? this.parsedGroupJid : myJid.equals(this.from) ? this.to : this.from;
    }

    /**
     * properTime, failureReason and the file media fields are left out of this output.
     */
    @Override
    public String toString() {
        return
                    "ChatMessage{" +
                                "id=" + this.id +
                                ", time=" + this.time +
                                ", serverTime=" + this.serverTime +
                                ", from='" + this.from + '\'' +
                                ", message='" + this.message + '\'' +
                                ", state=" + this.state +
                                ", type=" + this.type +
                                ", archiveId='" + this.archiveId + '\'' +
                                ", chatId=" + this.chatId +
                                ", messageId='" + this.messageId + '\'' +
                                ", encryptedDataId=" + encryptedDataId +
                                ", files=" + this.files +
                                ", to='" + this.to + '\'' +
                                ", toResource='" + this.toResource + '\'' +
                                ", chatType=" + this.chatType +
                                ", parsedGroupJid='" + this.parsedGroupJid + '\'' +
                                '}';
    }




    /** Enumerator for the message state. See the java-doc of the single values for details. */
    public enum State {

        /** This message failed on its way to or from a backend. */
        FAILED(-1),

        /** We don't know this message yet. Usually this means we never saw it. */
        UNKNOWN(0),

        /** Message is sending and waiting for the backend to respond. */
        SENDING(1),

        /** Message was received by the backend and sent to all but our own devices. */
        SENT(2),

        /** Message was delivered to at least one of our own devices. */
        DELIVERED(3),

        /** We have been notified by the recipient, that this message was delivered to him. */
        DELIVERY_ACKNOWLEDGED(4);

        /**
         * The integer is the value that fromInteger reads back, so renumbering changes how
         * existing values decode.
         */
        private final int value;

        State(int newValue) {
            this.value = newValue;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * An integer outside -1 to 4 maps to UNKNOWN, the same as 0, and no warning is logged.
         */
        public static State fromInteger(int x) {
            State result = UNKNOWN;
            switch (x) {
                case -1:
                    result = FAILED;
                    break;
                case 0:
                    result = UNKNOWN;
                    break;
                case 1:
                    result = SENDING;
                    break;
                case 2:
                    result = SENT;
                    break;
                case 3:
                    result = DELIVERED;
                    break;
                case 4:
                    result = DELIVERY_ACKNOWLEDGED;
                    break;
                default:
                    break;
            }
            return result;
        }

    }

    /** The message type. */
    public enum Type {

        /** Message could not be parsed. */
        UNKNOWN(0),

        /** EncryptedData.Type.PLAIN_TEXT message (not pending). */
        TEXT(1),

        /** EncryptedData.Type.FILE message (not pending). */
        FILE(2),

        /** Some pending room notification. */
        ROOM_STATUS(3);

        private final int value;

        Type(int newValue) {
            this.value = newValue;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * An unknown integer is logged and then treated as TEXT, not as UNKNOWN.
         */
        public static Type fromInteger(int x) {
            Type result;
            switch (x) {
                case 0:
                    result = UNKNOWN;
                    break;
                case 1:
                    result = TEXT;
                    break;
                case 2:
                    result = FILE;
                    break;
                case 3:
                    result = ROOM_STATUS;
                    break;
                default:
                    LOG.log(Level.WARNING, "Type is unknown");
                    result = TEXT;
                    break;
            }

            return result;
        }

    }

    /**
     * The codes are not contiguous (0, 1, 10, 11), which is why fromInteger searches by value and
     * does not index by ordinal.
     */
    public enum FailureReason {
        UNKNOWN(0),
        SENDING_FAILED(1),
        ENCRYPTION_BAD_KEY(10),
        ENCRYPTION_NO_MATCHING_KEY(11);


        private final int value;

        FailureReason(int newValue) {
            this.value = newValue;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * A null input gives null, and any other unmatched value gives UNKNOWN. Callers can
         * therefore tell "no reason stored" apart from "unrecognised reason".
         */
        public static FailureReason fromInteger(Integer value) {
            if (value != null) {
                for (FailureReason reason: FailureReason.values()) {
                    // value is unboxed here; it was checked for null just above.
                    if (value == reason.value) {
                        return reason;
                    }
                }
                // value != null but not found
                return FailureReason.UNKNOWN;
            } else {
                return null;
            }
        }
    }

    /**
     * The string values match Chat.TYPE_USER and Chat.TYPE_GROUP.
     */
    public enum ChatType {
        UNKNOWN ("UNKNOWN"),
        USER ("USER"),
        GROUP ("GROUP");

        private final String value;

        ChatType(String newValue) {
            this.value = newValue;
        }

        public String getString() {
            return this.value;
        }

        /**
         * Matching is exact and case-sensitive. A null or unmatched string is logged and becomes
         * UNKNOWN.
         */
        public static ChatType fromString(String x) {
            ChatType result;
            // The constant is compared on the left, so a null x does not throw.
            if (USER.getString().equals(x)) {
                result = USER;
            } else if (GROUP.getString().equals(x)) {
                result = GROUP;
            } else {
                LOG.log(Level.WARNING, "Type is unknown");
                result = UNKNOWN;
            }
            return result;
        }
    }

    /**
     * Has both an integer and a string form. Each lookup falls back to UNKNOWN instead of
     * throwing.
     */
    public enum FileMediaType {
        UNKNOWN(0, "unknown"),
        IMAGE(1, "image"),
        VIDEO(2, "video");

        private final int value;
        private final String stringValue;

        FileMediaType(final int value, final String stringValue) {
            this.value = value;
            this.stringValue = stringValue;
        }

        public int getValue() {
            return value;
        }

        public String getString() {
            return stringValue;
        }

        public static FileMediaType fromInteger(final int value) {
            for (FileMediaType type: values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        /**
         * Case-sensitive match against "unknown", "image" and "video". A null value gives UNKNOWN.
         */
        public static FileMediaType fromString(final String value) {
            for (FileMediaType type : values()) {
                if (type.getString().equals(value)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
