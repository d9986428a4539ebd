package com.meltarix.portal.android.lib.moduleintegrator.host;

import java.io.File;

/**
 * The host's storage directories set aside for a module.
 */
public interface Directories {

    File getModuleFilesDir();

    File getModuleCacheDir();

    /**
     * @param type a subdirectory type such as Environment.DIRECTORY_PICTURES, or null for the root
     * @return the directory, or null when external storage is not available
     */
    File getModuleExternalFilesDir(String type);

    /**
     * @return the directory, or null when external storage is not available
     */
    File getModuleExternalCacheDir();
}
