package com.melletix.k9.mail;

/**
 * Flags of a message. The names are stored as text (in queued commands and in the local store),
 * so a constant must keep its name.
 */
public enum Flag {
    DELETED,
    SEEN,
    ANSWERED,
    FORWARDED,
    FLAGGED,
    /** The sender is on the server's list of trusted senders. */
    SENDER_TRUSTED,
    /** The message was reported as spam by the user. */
    EINEUNDEINS_SPAM,
    /** The whole message including all parts is stored locally. */
    X_DOWNLOADED_FULL,
    /** Only a part of the message is stored locally. */
    X_DOWNLOADED_PARTIAL
}
