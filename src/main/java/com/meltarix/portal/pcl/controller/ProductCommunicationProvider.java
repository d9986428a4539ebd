package com.meltarix.portal.pcl.controller;

import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.pcl.model.ProductCommunicationMessage;
import com.meltarix.portal.tracking.Tracker;

import javax.inject.Inject;

/**
 * Gives the UI the product communication layer to show now and records what the user did with it.
 */
public class ProductCommunicationProvider {

    @Inject
    PCLDatabase database;

    @Inject
    Tracker trackerHelper;

    public ProductCommunicationProvider() {
        ComponentProvider.getApplicationComponent().inject(this);
    }

    /**
     * The message valid now that was not shown yet, or null.
     */
    public ProductCommunicationMessage getMessageToDisplay() {
        return database.getMessageToDisplay(System.currentTimeMillis() / 1000L);
    }

    /**
     * A shown message is not offered again.
     */
    public void setShown(ProductCommunicationMessage message) {
        database.updateShownAt(message, System.currentTimeMillis() / 1000L);
    }

    public void setUserAction(ProductCommunicationMessage message, String action) {
        database.updateUserAction(message, action);
    }
}
