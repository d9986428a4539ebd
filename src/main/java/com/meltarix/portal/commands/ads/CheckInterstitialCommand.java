/*
 * Asks the backend, through the account's MailCommunicator, for an interstitial for the given
 * flavor and section. The response URL and body are wrapped in an InterstitialResult. The request
 * carries profile values from MobsiManager and AdCommandHelper, the advertising id, a version code
 * and a device-targeting map. A RequestException is logged and gives null, while
 * AccountUnavailableException from getCommunicator reaches the caller.
 */
package com.meltarix.portal.commands.ads;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.melletix.k9.Account;
import com.melletix.k9.AccountUnavailableException;
import com.melletix.k9.BuildConfig;
import com.melletix.k9.MailApplication;
import com.meltarix.portal.ads.AdCommandHelper;
import com.meltarix.portal.ads.interstitial.InterstitialResult;
import com.meltarix.portal.android.lib.ads.DeviceTargetingHelper;
import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.helper.AdvertisementHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.utils.MobsiManager;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.RequestException;

import java.util.HashMap;
import java.util.Iterator;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import timber.log.Timber;

@SuppressWarnings({"checkstyle:hideutilityclassconstructor", "checkstyle:magicnumber"})
public class CheckInterstitialCommand extends AsyncCommand<InterstitialResult> {

    private final String flavor;
    private final String section;

    @Inject
    DisplayMetrics metrics;

    private MailCommunicator communicator;
    private final AdCommandHelper adHelper = new AdCommandHelper();
    private final Account account;
    private DeviceTargetingHelper deviceTargetingHelper;

    public CheckInterstitialCommand(Account account, String flavor, String section) {
        ComponentProvider.getApplicationComponent().inject(this);

        this.account = account;
        this.flavor = flavor;
        this.section = section;
        this.deviceTargetingHelper = new DeviceTargetingHelper(MailApplication.app);
    }



    @Override
    protected InterstitialResult doCommand() throws AccountUnavailableException {

        InterstitialResult rv = null;
        // Resolved on each run from the account UUID. An unavailable account throws here, before
        // any request is sent.
        communicator = getCommunicator(account.getUuid());

        Response r;

        AdvertisementHelper advertisementHelper = new AdvertisementHelper(account.getUuid());
        // The version code sent to the server is derived from the build's version name by
        // AdvertisementHelper.
        String ver = advertisementHelper.createVersionCode(BuildConfig.VERSION_NAME);

        //init mobsi manager with the account
        MobsiManager mobsiManager = new MobsiManager(account);

        String countryIso = mobsiManager.getCountryIso();


        String ad = null;

        String wi = adHelper.getWI();

        // Joins the country code and zip code with an underscore. For example, a country of "at"
        // and a zip of "1010" give "at_1010".
        String pp = mobsiManager.getCountryIso() + "_" + mobsiManager.getZipCode();

        String pa = String.valueOf(mobsiManager.getAge());

        String pg = adHelper.castGender(mobsiManager.getGender());

        String eid = String.valueOf(mobsiManager.getHashedAccountId());

        String alternateId = mobsiManager.getProfileTargeting();

        HashMap<String, String> customParams = new HashMap<>();


        // Null or empty targeting text skips parsing. Otherwise the text is read as a flat JSON
        // object and each key becomes a custom parameter, with its value read as a string. Text
        // that does not parse is logged, and the request goes out without custom parameters.
        if (!TextUtils.isEmpty(alternateId)) {
            try {
                JSONObject json = new JSONObject(alternateId);
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = json.getString(key);
                    customParams.put(key, value);
                }

            } catch (JSONException e) {
                Timber.e(e, "addProfileTargeting failed");
            }
        }

        try {
            // The "http.agent" system property holds the platform's default HTTP user agent, which
            // is sent as the first argument.
            r = communicator.getInterstitial(
                    System.getProperty("http.agent"),
                    flavor,
                    countryIso,
                    section,
                    wi,
                    pp,
                    pa,
                    pg,
                    eid,
                    MailApplication.getAdvertisingId(),
                    ver,
                    ad,
                    customParams,
                    deviceTargetingHelper.createDeviceTargetingMap()
            );


            // The body is read fully into a string, so the result carries the response URL
            // together with the whole text.
            String body = communicator.responseToString(r);
            rv = new InterstitialResult(r.getUrl(), body);


        } catch (RequestException e) {
            // The error is not rethrown, so callers must treat a null result as no interstitial
            // being available.
            Timber.e(e, "Interstitial could not be retrieved at the moment");
        }

        return rv;
    }

}
