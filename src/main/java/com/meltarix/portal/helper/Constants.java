/*
 * Groups preference keys, service message codes, SQLite error markers and numeric limits as static
 * constants.
 */
package com.meltarix.portal.helper;

/**
 * Contains the constants used in Portal.
 */
public class Constants {

    public static final String STORE_CHIPS_FIRST_RUN = "chipsFirstTimeRun";

    public static final String PREFERENCES_CHIPS = "com.meltarix.portal.k9ui.chips";

    /**
     * Distinct integer codes for the service-bound and service-disconnected messages.
     */
    public static final int MSG_SERVICE_BOUND = 1;
    public static final int MSG_SERVICE_DISCONNECTED = 2;

    public static final String LAST_MIGRATION_ERROR = "LAST_MIGRATION_ERROR";

    /**
     * Strings that mark a full database or disk in SQLite errors.
     */
    public static final String SQLITE_FULL_EXCEPTION_SQL_DISK_FULL = "SQLiteFullException";
    public static final String SQLITE_FULL_EXCEPTION_SQL_DISK_FULL_STATEMENT = "database or disk is full";
    public static final String SQLITE_FULL_EXCEPTION_NO_SPACE_LEFT = "ENOSPC";
    public static final String SQL_EXCEPTION_DATABASE_FULL_NO_COMMIT_POSSIBLE = "cannot commit - no transaction is active (code 1)";

    /**
     * Milliseconds in one day: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int.
     */
    public static final int ONE_DAY = 1000 * 60 * 60 * 24;
    public static final int LOCAL_PREVIEW_LENGTH = 300;
    public static final String STORE_SHOW_ALL_FOLDERS = "STORE_SHOW_ALL_FOLDERS";

    /**
     * Constructor made private to prevent instantiation.
     */
    private Constants() {}
}
