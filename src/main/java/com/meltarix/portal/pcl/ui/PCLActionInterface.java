package com.meltarix.portal.pcl.ui;

/**
 * Told when the action of a layer was started, so the layer can close.
 */
public interface PCLActionInterface {

    void actionExecuted();
}
