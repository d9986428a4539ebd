/*
 * Builds the request that adds guest e-mail addresses to a share, together with a mail subject and
 * text. getEntity fills the shared ExportBodyBuilder with a "guests" array, "mailSubject" and
 * "mailText", and sends the resulting JSON string as a UTF-8 body. getHeaders asks the server for
 * a JSON response.
 */
package com.meltarix.portal.android.lib.smartdrive.request;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

public class AddGuestsToShareRequest extends BaseExportRequest {

    /**
     * The constructor stores the caller's list reference, and the JSON array is built from it only
     * in getEntity, so changes the caller makes to the list before then reach the body.
     */
    private final List<String> guestMails;
    private final String releaseName;
    private final String mailSubject;
    private final String mailText;

    public AddGuestsToShareRequest(final String releaseName, final List<String> guestMails,
        final String subject, final String body) {
        this.releaseName = releaseName;
        this.guestMails = guestMails;
        mailSubject = subject;
        mailText = body;
    }

    @Override
    public String getUrl() {
        throw new RuntimeException();
    }

    @Override
    public AbstractHttpEntity getEntity() throws JSONException, UnsupportedEncodingException {
        // Gives a body such as {"guests":["g1","g2"],"mailSubject":"Hi","mailText":"..."};
        // JSONObject does not guarantee the order of the keys.
        String parameter = new ExportBodyBuilder().guests(guestMails).mailSubject(mailSubject).mailText(mailText)
            .build();

        // UTF-8 keeps non-ASCII subject and text intact. This StringEntity constructor declares
        // UnsupportedEncodingException, which is why getEntity throws it.
        return new StringEntity(parameter, "UTF-8");
    }

    @Override
    public Map<String, String> getHeaders() {
        // Each call builds a new map, so a caller can add headers without affecting other calls.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        return headers;
    }
}
