package com.meltarix.portal.helper;

/**
 * Use this class only as long as you have to coexist with the actual k9 code base.
 * In all other cases its usage is deprecated.
 *
 */
@Deprecated
public class Extra {

    // "Constants"
    public static final String ACCOUNT_UUID = "ACCOUNT_UUID";
    /**
     * The stored key is "FOLDER", not "FOLDERNAME". Anything that reads this key by its literal
     * text must use "FOLDER".
     */
    public static final String FOLDERNAME = "FOLDER";
    public static final String MESSAGE_ID = "MESSAGE_ID";

    public static final String TEXT = "TEXT";
    public static final String TITLE = "TITLE";
    public static final String BUTTON_TEXT = "BUTTON_TEXT";
    public static final String INBOX_ONLY = "INBOX_ONLY";
    public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";

    private Extra() {
    }
}
