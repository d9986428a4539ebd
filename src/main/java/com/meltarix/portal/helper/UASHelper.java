package com.meltarix.portal.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.activity.setup.AccountProviderDetector;
import com.melletix.k9.activity.setup.Provider;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.portal.android.lib.brand.BrandHelper;
import com.meltarix.portal.android.lib.event.UASJumpEvent;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.accountsetup.AutomaticAccountSetupException;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.k9ui.utils.PaymailManager;
import com.meltarix.portal.tracking.Tracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.inject.Inject;

import timber.log.Timber;

public class UASHelper {
    private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";

    static UASHelper uasHelperInstance;

    @Inject
    Tracker trackerHelper;

    private UASHelper() {
        ComponentProvider.getApplicationComponent().inject(this);
    }

    public static String getUASForBrand(Context context) {
        String uas = null;
        int brand = BrandHelper.detectBrand(context.getPackageName());
        if (brand == 1) {
            Provider provider = AccountProviderDetector.getProviderForDomain(context, "*.web.de");
            uas = provider != null ? provider.getIncomingUriTemplate().getHost() : null;
        }
        if (brand == 0) {
            Provider provider = AccountProviderDetector.getProviderForDomain(context, "*.gmx.net");
            uas = provider != null ? provider.getIncomingUriTemplate().getHost() : null;
        }
        if (brand == 2) {
            Provider provider = AccountProviderDetector.getProviderForDomain(context, "mail.com");
            uas = provider != null ? provider.getIncomingUriTemplate().getHost() : null;
        }
        Timber.w("Brand: " + brand + " - UAS: " + uas);
        return uas;
    }

    /**
     * Checks the email adress used for login against the UAS to decide on which domain the login takes place
     * <p>
     * x-gmxcom is no longer supported. but some users are already created using that account type. The uriconfiguration does not support it anymore
     * but when logging in, we need just to decide which host we will be using. x-gmxcom acount types are created automatically when a new account
     * is added using gmxcom email address as default. we get a x-gmxcom storeUri but the uri needs to match some uas, since there is no uriconfig
     * for this account type.
     *
     * @param account
     * @param emailAddress
     * @param password
     * @param context
     * @throws AutomaticAccountSetupException
     */

    public static void checkForGmxComAlias(Account account, final String emailAddress, final String password, final Context context) throws AutomaticAccountSetupException {
        if (emailAddress.endsWith("@gmx.com") || emailAddress.endsWith("@gmx.us")) {
            final URI uri = URI.create(account.getStoreUri());
            LoginLogic loginLogic = new LoginLogic(MailApplication.app, "https://" + account.getUasHost() + "/login", account.getMailServiceId(), emailAddress, password);
            try {
                LoginLogic.LoginResponseResult loginResult = loginLogic.checkLogin();
                if (loginResult.getStatus() == LoginLogic.LoginResponseResult.Status.LOGGED_OUT) {
                    Provider gmxditAlias = AccountProviderDetector.findProviderForDomain("gmx.net", context);
                    if (gmxditAlias != null) {
                        URI gmxNetURI = new URI(
                                uri.getScheme(),
                                uri.getUserInfo(),
                                gmxditAlias.getIncomingUriTemplate().getHost(),
                                uri.getPort(),
                                null,   // path
                                null,   // query
                                null    // fragment
                        );
                        account.setStoreUri(gmxNetURI.toString());
                        account.setTransportUri(gmxNetURI.toString());
                        account.setEuebrand("gmxde");
                        account.save(Preferences.getPreferences(context));
                    }
                }
            } catch (IOException ioE) {
                Timber.w(ioE, "Not handled here, will be handled later");
            } catch (URISyntaxException e) {
                Timber.e(e, "URISyntaxException when checking alias for gmx.com");
                throw new AutomaticAccountSetupException();
            }
        }
    }

    public static void makeUasJump(final Context context, String clickUri, Account account, final String partnerdata, final String serviceId, UASJumpEvent.UASJumpLoadingInterface loadingInterface) {
        String trackingUrl = (clickUri == null) ? "" : clickUri;
        String session = "";

        if (account.isUsingRestStore()) {
            try {
                RESTStore store = (RESTStore) account.getRemoteStore();
                session = store.getSessionId();
            } catch (MessagingException e) {
                Timber.d(e, "Exceptiong during getting session from RESTSTore");
            }
        } else {
            Timber.d("Account is not using RESTStore: No Session for UAS Jump");
        }

        String uas = getUASForBrand(context);

        // TODO should we handle this somehow or should we just crash when not being able to get a UAS?
        if (uas != null) {
            String urlEndoded;
            try {
                urlEndoded = URLEncoder.encode(partnerdata, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Timber.e(e, "Should not happen: UTF-8 is not supported.");
                return;
            }

            //In case a user has removed the Paymail status, we should assume it is gone.
            PaymailManager.setPaymailStatus(account.getUuid(), RESTStore.AdvertisementShown.NOBANNER);
            //Indicate that we are now waiting for fresh Paymail Data. (actually after the User enters the Paymail App)
            ConfigHandler.setRecheckPayMailStateMarker(context, true);
            if (loadingInterface != null) {
                Uri url = Uri.parse("https://" + uas + "/intern/jump?session=" + session + "&serviceID=" + serviceId + "&server=&partnerdata=" + urlEndoded);
                if (uasHelperInstance == null) {
                    uasHelperInstance = new UASHelper();
                }
                uasHelperInstance.trackerHelper.trackCustomUrl(trackingUrl);
                loadingInterface.doUasJump(url);
            } else {
                Uri url = Uri.parse(trackingUrl + "https://" + uas + "/intern/jump?session=" + session + "&serviceID=" + serviceId + "&server=&partnerdata=" + urlEndoded);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);

                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_CUSTOM_TABS_SESSION, null);
                bundle.putInt(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, context.getResources().getColor(R.color.customChromeTabActionBarColor));
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }
    }

    public static void makeUasJump(Context context, String clickUri, Account account, String partnerdata, String serviceId) {
        makeUasJump(context, clickUri, account, partnerdata, serviceId, null);
    }
}
