package com.meltarix.portal.pcl.controller;

import com.meltarix.portal.network.responses.PCLResponse;
import com.meltarix.portal.pcl.model.ProductCommunicationMessage;

import java.text.ParseException;

import timber.log.Timber;

/**
 * Turns a downloaded layer into the message stored for display, in the user's language.
 */
public class PCLMessageBuilder {

    private static final String TYPE_INLINE = "inline";
    private static final String TYPE_DIALOG = "dialog";

    /**
     * Returns null for an unknown type, unparsable dates, or when the layer has no complete
     * content for the language (an action needs an action text).
     */
    public ProductCommunicationMessage buildMessageFromResponse(PCLResponse response, String languageCode) {
        int type;
        if (TYPE_INLINE.equalsIgnoreCase(response.getType())) {
            type = 0;
        } else if (TYPE_DIALOG.equalsIgnoreCase(response.getType())) {
            type = 1;
        } else {
            Timber.i("Unknown PCL type %s", response.getType());
            return null;
        }
        if (response.getContent() == null) {
            return null;
        }
        PCLResponse.Content content = response.getContent(languageCode);
        boolean hasAction = response.getAction() != null && !response.getAction().isEmpty();
        if (content == null || !content.isValid(hasAction)) {
            return null;
        }
        try {
            return new ProductCommunicationMessage(response.getId(), type, response.getValidFromAsTimeStamp(),
                    response.getValidUntilAsTimeStamp(), response.getAction(), content.getActionText(),
                    content.getHeadline(), content.getText(), content.getImageUrl());
        } catch (ParseException e) {
            Timber.i(e, "PCL %s has invalid dates", response.getId());
            return null;
        }
    }
}
