/*
 * Signals rejected login credentials as a ClientProtocolException and supplies a localized alert
 * title and text from string resources for showing the failure.
 */
package com.meltarix.portal.android.lib.login;

import android.content.res.Resources;

import com.meltarix.portal.android.android.lib.R;

import org.apache.http.client.ClientProtocolException;

public class BadCredentialsException extends ClientProtocolException {

    private static final long serialVersionUID = 1573029456138639091L;

    /**
     * Get error fragment title
     */
    public String getTitle(Resources res) {
        return res.getString(R.string.alert_title_login_failed);
    }

    /**
     * Get error description
     */
    public String getText(Resources res) {
        return res.getString(R.string.alert_text_login_failed);
    }

}
