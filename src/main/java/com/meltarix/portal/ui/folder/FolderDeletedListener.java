package com.meltarix.portal.ui.folder;

/**
 * Told when the folder being shown was deleted.
 */
public interface FolderDeletedListener {

    void onFolderDeleted();
}
