package com.meltarix.portal.android.lib.smartdrive.business;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.meltarix.portal.android.lib.util.SafeObjectMapper;

@SuppressWarnings("unused")
public class ResponseSingleShare extends ResponsePartialMultiResource {
    public ShareInfo entity;

    /**
     * Holds the entity when it arrived as a plain string; entity then stays null.
     */
    private String entityString;

    /**
     * Accepts the entity either as a JSON object, which is mapped to {@link #entity},
     * or as plain text, which is kept as is.
     *
     * @param jsonEntity
     *      The raw {@link JsonNode} of the entity.
     *
     * @throws JsonProcessingException
     */
    @JsonProperty(value="entity", required = false)
    public void setEntity(JsonNode jsonEntity) throws JsonProcessingException{
        // A null argument leaves both fields untouched.
        if (jsonEntity != null){
            if (jsonEntity.isObject()) {
                SafeObjectMapper mapper = new SafeObjectMapper();
                entity = mapper.treeToValue(jsonEntity, ShareInfo.class);
            } else if (jsonEntity.isTextual()){
                entityString = jsonEntity.asText();
            } else {
                // Numbers, arrays and other node kinds are logged and dropped; they do not fail
                // the parse.
                Log.w("BadJson", "unexpected json type received (neither string nor object) : " + jsonEntity);
            }
        }
    }
}
