/*
 * Converts ChatMessage.FileMediaType to and from a database integer through getValue and
 * fromInteger. A null on either side stays null, so fromInteger is never called with null.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

/**
 * Stores ChatMessage.FileMediaType as its integer value.
 */
public class MessageFileMediaTypeConverter {

    public ChatMessage.FileMediaType convertToEntityProperty(Integer databaseValue) {
        return databaseValue == null ? null : ChatMessage.FileMediaType.fromInteger(databaseValue);
    }

    public Integer convertToDatabaseValue(ChatMessage.FileMediaType entityProperty) {
        return entityProperty == null ? null : entityProperty.getValue();
    }
}
