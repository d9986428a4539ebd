/*
 * Fetches the account's interception entries. When the first entry has both a frontend URL and a
 * type, it obtains a one-time token and builds a Uri for that page carrying the type, the token, a
 * fixed target URL and a fixed tsid. An empty list, an unusable first entry, a null token or a
 * RequestException each give null instead of an error.
 */
package com.meltarix.portal.commands.ads;

import android.net.Uri;
import android.text.TextUtils;

import com.melletix.k9.AccountUnavailableException;
import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.RequestException;
import com.meltarix.portal.network.responses.InterceptionUrlResponse;

import java.util.List;

import timber.log.Timber;

public class GetInterceptionUrlCommand extends AsyncCommand<Uri> {
    private static final String INTERCEPTIONTYPE_URL_PARAM = "interceptiontype";
    private static final String OTT_URL_PARAM = "ott";
    private static final String TARGET_URL_PARAM = "tgt";
    private static final String TSID_URL_PARAM = "tsid";

    private static final String TSID_VALUE_ANDROID_MOBILE = "AndroidMobile";
    /**
     * Sent as the tgt parameter. Uri.Builder percent-encodes it, so its own "?" and "=" travel as
     * part of one value.
     */
    private static final String INTERCEPTION_TARGET_URL = "http://mobileapp.action/?mobileAction=mobile:interception:close";

    private MailCommunicator communicator;
    private final String accountUuid;

    public GetInterceptionUrlCommand(String accountUuid) {
        this.accountUuid = accountUuid;
    }


    @Override
    protected Uri doCommand() throws AccountUnavailableException {
        Uri rv = null;
        final String INTERCEPTION_FRONTEND_URL;
        final String INTERCEPTION_TYPE;
        communicator = getCommunicator(accountUuid);
        String OTT = null;
        try {
            List<InterceptionUrlResponse> interceptionUrlResponses = communicator.getInterceptionUrl();
            if (interceptionUrlResponses != null && interceptionUrlResponses.size() > 0) {
                // Only the first entry is used. Later entries are ignored even when the first is
                // unusable.
                InterceptionUrlResponse responseItem = interceptionUrlResponses.get(0);
                if (responseItem != null
                        && !TextUtils.isEmpty(responseItem.interceptionFrontendUrl)
                        && !TextUtils.isEmpty(responseItem.interceptionType)) {
                    Timber.d("Got non authorised Interception url: " + responseItem.interceptionFrontendUrl);
                    INTERCEPTION_FRONTEND_URL = responseItem.interceptionFrontendUrl;
                    INTERCEPTION_TYPE = responseItem.interceptionType;
                    GetOneTimeTokenCommand getOTTCmd = new GetOneTimeTokenCommand(accountUuid);
                    // Called directly in this thread, so it blocks until the token request ends.
                    // Its AccountUnavailableException propagates from here.
                    OTT = getOTTCmd.doCommand();

                    if (OTT != null) {
                        Uri parsedInterceptionFrontEnd = Uri.parse(INTERCEPTION_FRONTEND_URL);
                        Uri.Builder uriBuilder = new Uri.Builder();
                        uriBuilder.scheme(parsedInterceptionFrontEnd.getScheme());
                        uriBuilder.encodedAuthority(parsedInterceptionFrontEnd.getEncodedAuthority());
                        uriBuilder.path(parsedInterceptionFrontEnd.getPath());
                        uriBuilder.appendQueryParameter(INTERCEPTIONTYPE_URL_PARAM, INTERCEPTION_TYPE);
                        uriBuilder.appendQueryParameter(OTT_URL_PARAM, OTT);
                        uriBuilder.appendQueryParameter(TARGET_URL_PARAM, INTERCEPTION_TARGET_URL);
                        uriBuilder.appendQueryParameter(TSID_URL_PARAM, TSID_VALUE_ANDROID_MOBILE);
                        rv = uriBuilder.build();
                    }
                }
            }

        } catch (RequestException e) {
            // Only the interception list request reaches this catch, because the token command
            // handles its own RequestException. The result stays null.
            Timber.e(e, "Interception could not be retrieved");
        }


        return rv;
    }

}
