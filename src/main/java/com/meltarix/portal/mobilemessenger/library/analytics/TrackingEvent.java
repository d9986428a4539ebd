/*
 * Holds one tracking event and serializes it as a query fragment
 * "?n=section&p=delta[&labels][&key=value...]" that a batch can append. Section and parameter keys
 * and values are URL-encoded, while labels are expected in query form already and only have spaces
 * turned into '+'.
 */
package com.meltarix.portal.mobilemessenger.library.analytics;

import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Encapsulates parameters for one event in the batch.
 */
public class TrackingEvent {
	
	public static final String EVENT_START = "?n=";
	
	private final String section;
	private final String labels;
	/**
	 * Creation time in milliseconds; the serialized p value is relative to a base time passed in.
	 */
	private final long timestamp;
	private Map<String, String> params;

	public TrackingEvent(String section) {
		this(section, null);
	}
	
	public TrackingEvent(String section, String labels) {
		this.section = section;
		if (!TextUtils.isEmpty(labels)) {
			// spaces in labels are encoded as '+'
			this.labels = labels.replace(" ", "+");
		} else {
			this.labels = null;
		}
		timestamp = System.currentTimeMillis();
	}
	
	@Override
	public String toString() {
		return generateDerivedEvent(timestamp);
	}

	/**
	 * Builds the event string with its time relative to the given base timestamp.
	 */
	String generateDerivedEvent(long baseTimeStamp) {
		// An event created at 5000 ms with base 2000 ms gives "&p=3000"; toString passes the
		// event's own timestamp, so it always gives p=0.
		long deltaT = timestamp - baseTimeStamp;

		StringBuilder stringBuilder = new StringBuilder(EVENT_START).append(StringUtils.urlEncodeUtf8(section));
		stringBuilder.append("&p=").append(deltaT);
		if (!TextUtils.isEmpty(labels)) {
			stringBuilder.append('&').append(labels);
		}
		
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				stringBuilder.append('&').append(StringUtils.urlEncodeUtf8(entry.getKey())).append('=');
				stringBuilder.append(StringUtils.urlEncodeUtf8(entry.getValue()));
			}
		}
		
		return stringBuilder.toString();
	}

	/**
	 * @return true, if the labels mark a closing status
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	boolean forceSend() {
		// True only when the labels contain "status=spring.CLOSED".
		return labels != null && labels.contains("status=spring.CLOSED");
	}

	public TrackingEvent putParam(String key, String value) {
		if (params == null) {
			params = new LinkedHashMap<>();
		}
		// LinkedHashMap keeps insertion order in the output; a repeated key throws
		// IllegalAccessError after the old value has already been replaced.
		if (params.put(key, value) != null)
			throw new IllegalAccessError("Key already exists: " + key);
		
		return this;
	}
}
