/*
 * Fetches native message ads for one account from the mail server, at most once per timeout
 * window, and stores them in the native message ads database. doCommand reads the account's next
 * allowed fetch time from SharedPreferences. If that time has passed, it builds targeting values
 * from MobsiManager, AdCommandHelper and DeviceTargetingHelper and requests the ads. A non-null
 * result goes to validateNmasAndPersistInDB, which replaces the account's stored ads with the
 * valid ones. When the request succeeds or fails with a RequestException, saveNMATimeout then
 * moves the next allowed time forward by ConfigHandler.getNMATimeout().
 */
package com.meltarix.portal.commands.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.Account;
import com.melletix.k9.AccountUnavailableException;
import com.melletix.k9.BuildConfig;
import com.melletix.k9.MailApplication;
import com.meltarix.portal.ads.AdCommandHelper;
import com.meltarix.portal.ads.nma.NativeMessageAdResponse;
import com.meltarix.portal.ads.nma.NativeMessageAdsDatabase;
import com.meltarix.portal.android.lib.ads.DeviceTargetingHelper;
import com.meltarix.portal.commands.SyncCommand;
import com.meltarix.portal.helper.AdvertisementHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.k9ui.utils.MobsiManager;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.RequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;

import timber.log.Timber;

public class UpdateNmaCommand extends SyncCommand<List<NativeMessageAdResponse>> {

    /**
     * The preference file name is this prefix plus the account uuid, so each account keeps its own
     * throttle timestamp.
     */
    private static final String NATIVE_MESSAGE_ADS_SHARED_PREFERENCES = "NativeMessageAdspRref";
    private static final String NEXT_TIME_UPDATE = "NativeMessageAdsUpdateTime";

    @Inject
    Context context;

    /**
     * Assigned at the start of doCommand; validateNmasAndPersistInDB reads it for HTML downloads,
     * so it depends on doCommand having run first.
     */
    MailCommunicator communicator;

    private final Account account;
    private final String flavor;

    AdCommandHelper adHelper = new AdCommandHelper();

    public UpdateNmaCommand(Account account, String flavor) {
        // Injection happens in the constructor, so context is already set when doCommand reads it.
        ComponentProvider.getApplicationComponent().inject(this);
        this.account = account;
        this.flavor = flavor;
    }

    @Override
    protected List<NativeMessageAdResponse> doCommand() throws AccountUnavailableException {
        communicator = getCommunicator(account.getUuid());
        // A missing key yields 0, so the first run for an account always passes the time check
        // below.
        long nextTime = getNMATimeOut(context, account.getUuid());
        DeviceTargetingHelper deviceTargetingHelper = new DeviceTargetingHelper(context);
        // Stays null when the call is throttled, which lets callers tell "not due yet" apart from
        // "fetched nothing".
        List<NativeMessageAdResponse> nmas = null;
        if (System.currentTimeMillis() > nextTime) {
            // The list stays empty if the request throws RequestException or returns null.
            nmas = new ArrayList<>();
            AdvertisementHelper advertisementHelper = new AdvertisementHelper(account.getUuid());
            String versionCode = advertisementHelper.createVersionCode(BuildConfig.VERSION_NAME);
            MobsiManager mobsiManager = new MobsiManager(account);
            String countryIso = mobsiManager.getCountryIso();
            String wi = adHelper.getWI();
            // Country and zip code joined by an underscore, e.g. "DE" and "10115" give "DE_10115".
            String pp = mobsiManager.getCountryIso() + "_" + mobsiManager.getZipCode();
            String pa = String.valueOf(mobsiManager.getAge());
            String pg = adHelper.castGender(mobsiManager.getGender());
            String eid = String.valueOf(mobsiManager.getHashedAccountId());
            try {
                List<NativeMessageAdResponse> result = communicator.getNativeMessageAds(System.getProperty("http.agent"),
                        flavor, countryIso, wi, pp, pa, pg, eid, MailApplication.getAdvertisingId(), versionCode, null, deviceTargetingHelper.createDeviceTargetingMap());
                if (result != null) {
                    // Only the validated subset is returned; entries failing isValidNma are
                    // dropped.
                    nmas = validateNmasAndPersistInDB(result);
                }
            } catch (RequestException e) {
                Timber.e(e, "Nmas could not be retrieved at the moment");
            }
            //if something went wrong we will save, that will block to fetch more frequently.
            saveNMATimeout(context, account.getUuid());
        }
        return nmas;
    }

    /**
     * Clears every stored ad for the account before adding, so the database holds only this
     * response's valid ads, and an empty input list leaves it empty. Each valid ad is completed
     * before it is stored: freereader ads get a validity time and the others get HTML downloaded
     * from their content URL. The returned list keeps the input order.
     */
    protected List<NativeMessageAdResponse> validateNmasAndPersistInDB(List<NativeMessageAdResponse> nmas) {
        List<NativeMessageAdResponse> validatedNmas = new ArrayList<>();
        NativeMessageAdsDatabase nativeMessageAdsDatabase = NativeMessageAdsDatabase.getInstance(context);
        nativeMessageAdsDatabase.deleteAllMessagesForAccount(account.getUuid());
        for (NativeMessageAdResponse nma : nmas) {
            if (nma.isValidNma()) {

                if (nma.isFreereaderAd()) {
                    nma.setValidUntil(getFreeReaderValidDate(nma));
                } else {
                    String htmlString = communicator.downloadHTML(nma.getContentUrl());
                    nma.setHtmlContent(htmlString);
                }
                validatedNmas.add(nma);
                nativeMessageAdsDatabase.addNMA(nma, account.getUuid());
            }
        }
        return validatedNmas;

    }

    /**
     * The validity time is derived by AdCommandHelper from the ad's content URL.
     */
    private long getFreeReaderValidDate(NativeMessageAdResponse nma) {
        return adHelper.getValidTime(nma.getContentUrl());
    }

    protected long getNMATimeOut(Context context, String accountUid) {
        SharedPreferences nativeMessageAdsSharedPreferences = context.getSharedPreferences(NATIVE_MESSAGE_ADS_SHARED_PREFERENCES + accountUid, Context.MODE_PRIVATE);
        return nativeMessageAdsSharedPreferences.getLong(NEXT_TIME_UPDATE, 0);
    }

    protected void saveNMATimeout(Context context, String accountUid) {
        SharedPreferences nativeMessageAdsSharedPreferences = context.getSharedPreferences(NATIVE_MESSAGE_ADS_SHARED_PREFERENCES + accountUid, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = nativeMessageAdsSharedPreferences.edit();
        // The next allowed time is now plus the configured timeout, e.g. now 1,000,000 ms plus a
        // timeout of 3,600,000 ms gives 4,600,000 ms.
        long time = System.currentTimeMillis() + ConfigHandler.getNMATimeout();
        editor.putLong(NEXT_TIME_UPDATE, time);
        // commit writes before returning, so a run that starts right after this one already sees
        // the new time.
        editor.commit();
    }

    protected String getDebugNma() {
        boolean b = new Random().nextBoolean();
        return b ? "nmatest_optout" : "nmatest_freereader";
    }
}
