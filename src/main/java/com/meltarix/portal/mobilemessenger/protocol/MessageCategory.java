/*
 * Lists the kinds of incoming message and offers membership tests over them.
 */
package com.meltarix.portal.mobilemessenger.protocol;

public enum MessageCategory {

    UNKNOWN,
    TEXT,
    FILE,
    HISTORY_RESULT,
    ARCHIVED_ACK,
    RECEIPT_DELIVERED,
    RECEIPT_READ,
    SMS_INVITATION,
    ROOM_CONFIG,
    ROOM_AFFILIATION,
    KEYBLOCK;

    /**
     * Linear scan by identity; with no arguments it returns false, so isNoneOf() with no arguments
     * returns true.
     */
    public boolean isOneOf(MessageCategory... types) {
        boolean one = false;
        for (MessageCategory type : types) {
            if (this == type) {
                one = true;
                break;
            }
        }
        return one;
    }

    public boolean isNoneOf(MessageCategory... categories) {
        return !isOneOf(categories);
    }
}
