/*
 * Maps the lower-case type strings used in JSON and in the resourceType column to enum constants;
 * getValue gives the serialized form and getEnum does the reverse lookup.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import android.database.Cursor;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ResourceType {
	FILE("file"),
	CONTAINER("container"),
	ALIASCONTAINER("aliascontainer");
	
	private String value;
	
	private ResourceType (String type) { value = type; }
	
	@JsonValue
	public String getValue() { return value; }
	
	@JsonCreator
	public static ResourceType getEnum(String value){
		for(ResourceType v : values()) {
			if(TextUtils.equals(value, v.getValue())) {
				return v;
			}
        }
		// An unknown or null string yields null rather than throwing, so fromCursor and JSON
		// reading can both produce a null type.
		return null;
    }

	public static ResourceType fromCursor(Cursor cursor) {
		final String val = cursor.getString(cursor.getColumnIndex(Contract.Resource.RESOURCETYPE));
		return getEnum(val);
	}

	public String getName() {
		return getValue();
	}
}
