/*
 * Holds fixed string names used by the drive code: folder names, storage figure keys and a root
 * path value, with the class and the root value both marked deprecated.
 */
package com.meltarix.portal.android.lib.smartdrive;

/**
 * Constants specific for smartdrive.
 */
@Deprecated
public class SmartDriveConstants {

    @Deprecated
    public static final String SMARTDRIVE_ROOT = ".";
    public static final String FOLDER_ATTACHMENT = "ATTACHMENT";

    /**
     * Folder name constants; the system folder's value is the short form "SYS", unlike the other
     * names, which match their field suffixes.
     */
    public static final String FOLDER_DOC = "DOC";
    public static final String FOLDER_MOUNT = "MOUNT";
    public static final String FOLDER_MUSIC = "MUSIC";
    public static final String FOLDER_PICTURE = "PICTURE";
    public static final String FOLDER_SYSTEM = "SYS";
    public static final String FOLDER_TRASH = "TRASH";
    public static final String FOLDER_VIDEO = "VIDEO";

    public static final String STORAGE_SMARTDRIVE = "StorageQuota";
    public static final String STORAGE_TRAFFIC_OWNER_USED = "TrafficOwnerUsed";
    public static final String STORAGE_TRAFFIC_OWNER_QUOTA = "TrafficOwnerQuota";
    public static final String STORAGE_USED = "StorageUsed";

}
