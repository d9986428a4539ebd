/*
 * Defines what an export request supplies: a URL, an HTTP body entity and headers. It also
 * provides a fluent builder that collects fields into a single JSONObject and turns it into the
 * body string. Subclasses chain the builder's setters and then call build. Each setter writes
 * straight into the shared object, so setting the same key twice keeps only the last value.
 */
package com.meltarix.portal.android.lib.smartdrive.request;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for exporting data from SmartDrive.
 */
public abstract class BaseExportRequest {

    public enum Type {
        GET, POST
    }

    /**
     * The three abstract methods are package-private, so only classes in this package can
     * implement them.
     */
    abstract String getUrl() throws UnsupportedEncodingException;

    abstract AbstractHttpEntity getEntity() throws JSONException, UnsupportedEncodingException;

    abstract Map<String, String> getHeaders();

    protected static class ExportBodyBuilder {

        /**
         * Collects every field set so far. build() can be called more than once, and each call
         * reflects all the setters called up to that point.
         */
        private final JSONObject jsonObject;

        public ExportBodyBuilder() {
            jsonObject = new JSONObject();
        }

        /**
         * Every setter goes through this method. JSONObject.put with a null value removes the key,
         * so a null subject or text is simply left out of the body.
         */
        private ExportBodyBuilder addToJsonObject(final String key, final Object object) throws JSONException {
            jsonObject.put(key, object);
            return this;
        }

        public ExportBodyBuilder uri(final String uri) throws JSONException {
            return addToJsonObject("uri", uri);
        }

        public ExportBodyBuilder guests(final List<String> guestMails) throws JSONException {
            // The JSONArray copies the list's elements at this moment, so later changes to the
            // list don't reach the builder.
            return addToJsonObject("guests", new JSONArray(guestMails));
        }

        public ExportBodyBuilder pin(final String pin) throws JSONException {
            return addToJsonObject("pin", pin);
        }

        public ExportBodyBuilder mailSubject(final String mailSubject) throws JSONException {
            return addToJsonObject("mailSubject", mailSubject);
        }

        public ExportBodyBuilder mailText(final String mailText) throws JSONException {
            return addToJsonObject("mailText", mailText);
        }

        public String build() {
            return jsonObject.toString();
        }
    }
}
