/*
 * Converts ChatMessage.Type to and from a database integer through getValue and fromInteger. Null
 * maps to null in both directions without calling either method.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

/**
 * Stores ChatMessage.Type as its integer value.
 */
public class MessageTypeConverter {

    public ChatMessage.Type convertToEntityProperty(Integer databaseValue) {
        return databaseValue == null ? null : ChatMessage.Type.fromInteger(databaseValue);
    }

    public Integer convertToDatabaseValue(ChatMessage.Type entityProperty) {
        return entityProperty == null ? null : entityProperty.getValue();
    }
}
