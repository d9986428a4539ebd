/*
 * Describes a refused SMS invitation as one of four types, built only through the static
 * factories. Only userAlreadyRegistered sets registeredUserJid; the other three leave it null, and
 * toString prints the JID only when it is present.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite;

/**
 * Why an SMS invitation was refused; for an already registered user, the JID of that user.
 */
public class InvitationError {

    public enum Type {
        INVALID_PHONE_NUMBER,
        QUOTA_EXCEEDED,
        USER_ALREADY_REGISTERED,
        GENERAL_ERROR
    }

    public final Type type;
    /**
     * Non-null only for USER_ALREADY_REGISTERED, and then only if the caller passed a JID.
     */
    public final String registeredUserJid;

    /**
     * Private, so each instance comes from a factory that pairs the type with the matching JID or
     * with null.
     */
    private InvitationError(Type type, String registeredUserJid) {
        this.type = type;
        this.registeredUserJid = registeredUserJid;
    }

    public static InvitationError invalidPhoneNumber() {
        return new InvitationError(Type.INVALID_PHONE_NUMBER, null);
    }

    public static InvitationError quotaExceeded() {
        return new InvitationError(Type.QUOTA_EXCEEDED, null);
    }

    public static InvitationError userAlreadyRegistered(String registeredUserJid) {
        return new InvitationError(Type.USER_ALREADY_REGISTERED, registeredUserJid);
    }

    public static InvitationError generalError() {
        return new InvitationError(Type.GENERAL_ERROR, null);
    }

    @Override
    public String toString() {
        return "InvitationError{" + type + (registeredUserJid != null ? ", " + registeredUserJid : "") + '}';
    }
}
