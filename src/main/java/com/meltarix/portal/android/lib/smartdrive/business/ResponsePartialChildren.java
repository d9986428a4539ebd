/*
 * One part of a multi-resource response whose "entity" can arrive as an object or as a string.
 * setEntity turns an object into a ResponseMetaInfo, keeps a string in entityString, and logs any
 * other JSON type.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.meltarix.portal.android.lib.util.SafeObjectMapper;

public class ResponsePartialChildren extends ResponsePartialMultiResource {
   public ResponseMetaInfo entity;
   private String entityString;

   @JsonProperty(value = "entity", required = false)
   public void setEntity(JsonNode jNode) throws JsonProcessingException {
      // A null node leaves both fields unset. A failed object conversion propagates as
      // JsonProcessingException.
      if (jNode != null) {
         if (jNode.isObject()) {
            entity = new SafeObjectMapper().treeToValue(jNode, ResponseMetaInfo.class);
         } else if (jNode.isTextual()) {
            entityString = jNode.asText();
         } else {
            Log.w("BadJson", "unexpected json type received (neither string nor object) : " + (jNode));
         }
      }
   }
}
