package com.melletix.k9.mail;

import java.util.ArrayList;

/**
 * What a fetch is to load for each message.
 */
public class FetchProfile extends ArrayList<FetchProfile.Item> {
    private static final long serialVersionUID = 1L;

    public enum Item {
        /** The flags of the message. */
        FLAGS,
        /** The headers needed for a message list: from, to, subject, dates. */
        ENVELOPE,
        /** The whole message including all parts. */
        BODY
    }
}
