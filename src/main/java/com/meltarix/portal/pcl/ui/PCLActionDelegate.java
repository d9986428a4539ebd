/*
 * Each button choice is first stored through a ProductCommunicationProvider. executeAction then
 * starts a VIEW intent for the action link and calls actionExecuted on the PCLActionInterface.
 * executeClose only stores the choice.
 */
package com.meltarix.portal.pcl.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.meltarix.portal.pcl.controller.ProductCommunicationProvider;
import com.meltarix.portal.pcl.model.ProductCommunicationMessage;

import timber.log.Timber;

/**
 * Carries out what a layer's buttons do, for the inline and the dialog layer alike: the action
 * opens the layer's link, and both buttons record the user's choice.
 */
public class PCLActionDelegate {

    /**
     * These two strings are the user's choice as handed to setUserAction.
     */
    static final String USER_ACTION_EXECUTED = "action";
    static final String USER_ACTION_CLOSED = "close";

    private final Activity activity;
    private final PCLActionInterface actionInterface;
    /**
     * Each delegate builds its own provider, which injects itself from the application component
     * in its constructor.
     */
    private final ProductCommunicationProvider provider = new ProductCommunicationProvider();

    public PCLActionDelegate(Activity activity, PCLActionInterface actionInterface) {
        this.activity = activity;
        this.actionInterface = actionInterface;
    }

    public void setShown(ProductCommunicationMessage message) {
        provider.setShown(message);
    }

    public void executeAction(ProductCommunicationMessage message) {
        provider.setUserAction(message, USER_ACTION_EXECUTED);
        // With no action or no activity, no intent starts, but the choice is still stored and
        // actionExecuted still runs.
        if (message.hasAction() && activity != null) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getAction())));
            } catch (ActivityNotFoundException e) {
                // A link that no installed app can open is only logged, so the layer still closes.
                Timber.w(e, "No activity for PCL action %s", message.getAction());
            }
        }
        actionInterface.actionExecuted();
    }

    public void executeClose(ProductCommunicationMessage message) {
        provider.setUserAction(message, USER_ACTION_CLOSED);
    }
}
