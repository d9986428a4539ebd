package com.meltarix.portal.android.lib.smartdrive.business;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.AbstractChildrenOperation;

public abstract class ResponsePartialMultiResource {

	@JsonProperty(value = "headers", required = false)
	public Headers headers;

	@JsonProperty(value = "statusCode", required = false)
	public int statusCode;

	@JsonProperty(value = "reason", required = false)
	public String reason;

	public static class Headers {
		/**
		 * The field name is capitalised to match the JSON key exactly.
		 */
		@JsonProperty
		public String Location; // the field is called "Location" in the JSON-File
	}

	/**
	 * converts the URL returned by the server into internal resource IDs.
	 */
	public void convertURLsToInternalKeys(AbstractChildrenOperation op) {
		if (headers != null && !TextUtils.isEmpty(headers.Location)) {
			headers.Location = op.convertToResourceId(headers.Location);
		}
	}
}
