/*
 * Converts ChatMessage.FailureReason to and from a database integer. Writing turns a null reason
 * into a null value; reading passes the stored Integer directly to FailureReason.fromInteger.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

/**
 * Stores ChatMessage.FailureReason as its integer value.
 */
public class MessageFailureReasonConverter {

    public ChatMessage.FailureReason convertToEntityProperty(Integer databaseValue) {
        return ChatMessage.FailureReason.fromInteger(databaseValue);
    }

    public Integer convertToDatabaseValue(ChatMessage.FailureReason entityProperty) {
        return entityProperty == null ? null : entityProperty.getValue();
    }
}
