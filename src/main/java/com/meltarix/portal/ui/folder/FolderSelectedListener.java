package com.meltarix.portal.ui.folder;

/**
 * Told when the user picks a folder, by its provider id.
 */
public interface FolderSelectedListener {

    void onFolderSelected(long folderId);
}
