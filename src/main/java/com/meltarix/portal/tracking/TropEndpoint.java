/*
 * Turns a tracker section into a TROP pixel URL and queues it for sending, skipping sections
 * without a TROP value. The URL comes from a string resource template filled with the section, the
 * default account's hashed id and country, and a brand and country portal parameter, followed by a
 * random d parameter. getDefaultAccount and getMobsiManager are overridable lookups.
 */
package com.meltarix.portal.tracking;

import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.android.lib.brand.BrandHelper;
import com.meltarix.portal.android.lib.tracking.TrackerCommon;
import com.meltarix.portal.k9ui.utils.MobsiManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import timber.log.Timber;

/**
 * Class to send tracking pixel data to Trop-Endpoint.
 */
public class TropEndpoint implements TrackerEndpoint {

    @Override
    public void submitPixel(Context context, Account account, TrackerSection section, String labels)
            throws Exception {
        if (section.getTROPSection() != null) {
            String url = generateTropUrl(context, section, labels);
            enquePixel(url);
        }
    }

    protected String generateTropUrl(Context context, TrackerSection section, String labels) {
        final String sectionString;
        // Only APP_STATES carries this TROP value; with labels containing spring.FOREGROUND,
        // "android/mail/event/state" becomes "android/mail/event/stateforeground", while null
        // labels keep the plain section.
        if (section.getTROPSection().equals(TrackerSection.APP_STATES.getTROPSection()) && labels != null
            && labels.contains("spring.FOREGROUND")) {
            sectionString = section.getTROPSection() + "foreground";
        } else {
            sectionString = section.getTROPSection();
        }

        // Without a default account, country and hashed id stay empty in the URL.
        String country = "", hashedAccountId = "";
        Account account = getDefaultAccount(context);

        if (account != null) {
            MobsiManager mobsiManager = getMobsiManager(account);
            country = mobsiManager.getCountryIso();

            // A "_" country, case ignored, is sent as an empty country.
            if ("_".equalsIgnoreCase(country)) {
                country = "";
            }
            hashedAccountId = mobsiManager.getHashedAccountId();
        }

        final String lowerCaseCountry = country.toLowerCase(Locale.ROOT);

        String url = String.format(context.getString(R.string.einsundeins_tracking_url_trop), sectionString,
                hashedAccountId, lowerCaseCountry, PortalParameter.getPortalParameter(BrandHelper.detectBrand(MailApplication.app), lowerCaseCountry));
        // Math.random() * 10_000 gives a double in [0, 10000), e.g. "&d=4821.3307".
        url += "&d=" + (Math.random() * 10_000);

        return url;
    }

    protected Account getDefaultAccount(Context context) {
        return Preferences.getPreferences(context).getDefaultAccount();
    }

    protected MobsiManager getMobsiManager(Account account) {
        return new MobsiManager(account);
    }

    protected void enquePixel(String callUrlStr) throws URISyntaxException {
        // An invalid URL throws URISyntaxException, which propagates out of submitPixel.
        URI callUrl = new URI(callUrlStr);
        Timber.d("TROP Tracking: " + callUrl);
        TrackerCommon.addToWorkQueue(callUrl);
    }
}
