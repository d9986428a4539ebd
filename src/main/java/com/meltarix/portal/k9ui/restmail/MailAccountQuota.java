package com.meltarix.portal.k9ui.restmail;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The storage quota of a mail account as the Quota resource tells it: bytes used, bytes allowed
 * and the largest mail that may be sent. Values the server does not give put no limit.
 */
public class MailAccountQuota {

    static final String USED_BYTES = "usedBytes";
    static final String MAX_BYTES = "maxBytes";
    static final String MAX_MAIL_SIZE_BYTES = "maxMailSizeBytes";

    private final long usedBytes;
    private final long maxBytes;
    private final long maxMailSizeBytes;

    public MailAccountQuota(JSONObject quota) {
        usedBytes = quota.optLong(USED_BYTES, 0);
        maxBytes = quota.optLong(MAX_BYTES, Long.MAX_VALUE);
        maxMailSizeBytes = quota.optLong(MAX_MAIL_SIZE_BYTES, Long.MAX_VALUE);
    }

    public long getFreeSpace() {
        return maxBytes == Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0, maxBytes - usedBytes);
    }

    public long getMaxMailSizeBytes() {
        return maxMailSizeBytes;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(USED_BYTES, usedBytes);
            if (maxBytes != Long.MAX_VALUE) {
                json.put(MAX_BYTES, maxBytes);
            }
            if (maxMailSizeBytes != Long.MAX_VALUE) {
                json.put(MAX_MAIL_SIZE_BYTES, maxMailSizeBytes);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
