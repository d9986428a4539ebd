package com.meltarix.davsync.syncservice.legacy.platform;

import android.content.ContentResolver;

/**
 * Batch of contacts provider operations for the CardDAV contacts sync.
 */
public final class BatchOperation extends com.meltarix.portal.k9ui.sync.contacts.platform.BatchOperation {

    public BatchOperation(ContentResolver resolver) {
        super(resolver);
    }
}
