/*
 * Converts ChatMessage.State to and from a database integer through getValue and fromInteger. Null
 * maps to null in both directions without calling either method.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

/**
 * Stores ChatMessage.State as its integer value.
 */
public class MessageStateConverter {

    public ChatMessage.State convertToEntityProperty(Integer databaseValue) {
        return databaseValue == null ? null : ChatMessage.State.fromInteger(databaseValue);
    }

    public Integer convertToDatabaseValue(ChatMessage.State entityProperty) {
        return entityProperty == null ? null : entityProperty.getValue();
    }
}
