/*
 * Requests a one-time token for an account and returns it as a string. It looks up the account in
 * Preferences and reads the login token from the account's store URI through UserData. It then
 * calls the token service using getUasHost and getOTTServiceId, and takes the token from the ott
 * query parameter of the response's Location header. A RequestException or a store URI that does
 * not parse is logged and gives null. A null response or a missing header also gives null.
 */
package com.meltarix.portal.commands.ads;

import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.AccountUnavailableException;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.squareup.okhttp.Response;
import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.model.UserData;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.RequestException;

import java.net.URI;
import java.net.URISyntaxException;

import timber.log.Timber;

public class GetOneTimeTokenCommand extends AsyncCommand<String> {
    private static final String LOCATION_HEADER_NAME = "Location";
    private static final String OTT_PARAMETER_NAME = "ott";
    private MailCommunicator communicator;
    private final String accountUuid;

    public GetOneTimeTokenCommand(String accountUuid) {
        this.accountUuid = accountUuid;
    }


    @Override
    protected String doCommand() throws AccountUnavailableException {

        communicator = getCommunicator(accountUuid);
        String rv = null;
        try {
            Account acc = Preferences.getPreferences(MailApplication.app).getAccount(accountUuid);
            UserData userData = new UserData(new URI(acc.getStoreUri()));
            String consumerId = userData.getLoginToken();
            Response response = communicator.getOneTimeToken(acc.getUasHost(), acc.getOTTServiceId(), consumerId);

            if (response != null) {
                String locationString = response.header(LOCATION_HEADER_NAME);
                if (locationString != null) {
                    Uri location = Uri.parse(locationString);
                    // Gives null when the Location URL has no ott parameter. Percent-escapes are
                    // decoded, so ?ott=a%2Bb yields "a+b".
                    String ott = location.getQueryParameter(OTT_PARAMETER_NAME);
                    rv = ott;
                }
            }
        } catch (RequestException e) {
            Timber.e(e, "OTT could not be retrieved");
        } catch (URISyntaxException e) {
            Timber.e(e, "Error initialising userdata");
        }

        return rv;
    }
}
