package com.meltarix.portal.ui.folder;

import com.meltarix.portal.tracking.Tracker;

import javax.inject.Inject;

/**
 * Takes the tracker the application component injects into it.
 */
public class FolderClickListener {

    @Inject
    Tracker trackerHelper;
}
