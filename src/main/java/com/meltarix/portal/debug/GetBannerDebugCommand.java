/*
 * Fetches banner debug data for one id in the background, through the communicator of the default
 * account. It returns the string found at options.body in the JSON reply. Read and parse errors
 * are logged and give null.
 */
package com.meltarix.portal.debug;

import com.melletix.k9.AccountUnavailableException;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.squareup.okhttp.Response;
import com.meltarix.portal.commands.AsyncCommand;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GetBannerDebugCommand extends AsyncCommand<String> {

    private final String id;

    public GetBannerDebugCommand(final String id) {
        this.id = id;
    }

    @Override
    protected String doCommand() throws AccountUnavailableException {
        String rValue = null;
        // The default account's UUID selects which communicator sends the request.
        final String accountId =
                Preferences.getPreferences(MailApplication.app).getDefaultAccount().getUuid();
        final Response response = getCommunicator(accountId).getBannerDebug(id);
        try {
            // Expects a reply shaped like {"options":{"body":"..."}}. A missing key throws
            // JSONException, and the result stays null.
            final JSONObject json = new JSONObject(response.body().string());
            final JSONObject options = json.getJSONObject("options");
            final String body = options.getString("body");
            rValue = body;
        } catch (IOException e) {
            Timber.e(e, "Can't get the banner debug");
        } catch (JSONException e) {
            Timber.e(e, "Can't get the banner debug");
        }
        return rValue;
    }

}
