/*
 * A multi-resource response part whose "entity" is read only as a plain string.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ResponsePartialInfoCompact extends ResponsePartialMultiResource {
   @JsonProperty(value = "entity", required = false)
   public String entity;
}
