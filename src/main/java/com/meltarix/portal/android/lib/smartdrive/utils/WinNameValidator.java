package com.meltarix.portal.android.lib.smartdrive.utils;

import java.util.regex.Pattern;

/**
 * Checks a file or folder name against the Windows naming rules the storage enforces, so names
 * stay usable on every client.
 */
public final class WinNameValidator {

    /** \ / : * ? " < > | and the control characters 0-31 */
    private static final Pattern FORBIDDEN_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1F]");

    /** CON, PRN, AUX, NUL, COM1-9, LPT1-9, also with an extension, in any case */
    private static final Pattern RESERVED_NAMES = Pattern.compile("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?");

    private static final int MAX_LENGTH = 255;

    private WinNameValidator() {
    }

    /**
     * False for null, empty, too long (over 255), forbidden characters, reserved device names and
     * names ending in a space or a dot.
     */
    public static boolean isValid(String name) {
        return name != null && !name.isEmpty() && name.length() <= MAX_LENGTH
                && !FORBIDDEN_CHARS.matcher(name).find()
                && !RESERVED_NAMES.matcher(name).matches()
                && !name.endsWith(" ") && !name.endsWith(".");
    }
}
