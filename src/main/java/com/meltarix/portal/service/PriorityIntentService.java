package com.meltarix.portal.service;

import android.app.IntentService;

/**
 * Base of the services that run the user's mail commands: each started intent is handled on one
 * worker thread, one after another in the order they arrive, and the service stops when none is
 * left.
 */
public abstract class PriorityIntentService extends IntentService {

    public PriorityIntentService(String name) {
        super(name);
    }
}
