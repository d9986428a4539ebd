package com.meltarix.portal.pcl.controller;

import com.meltarix.portal.pcl.model.ProductCommunicationMessage;

/**
 * Storage of the product communication layers. Timestamps are unix times in seconds.
 */
public interface PCLDatabase {

    void saveMessage(ProductCommunicationMessage message);

    void deleteMessage(ProductCommunicationMessage message);

    void updateUserAction(ProductCommunicationMessage message, String action);

    void updateShownAt(ProductCommunicationMessage message, long timestamp);

    /**
     * The earliest valid message at timestamp that was not shown yet, or null.
     */
    ProductCommunicationMessage getMessageToDisplay(long timestamp);

    ProductCommunicationMessage getMessage(String id);
}
