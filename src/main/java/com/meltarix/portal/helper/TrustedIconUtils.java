package com.meltarix.portal.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Store;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.model.TrustedIconUrl;
import com.meltarix.portal.network.responses.RestMessageHeaderResponse;

import timber.log.Timber;

public class TrustedIconUtils {
    private static final int TRUSTED_ICON_BRAND_HEIGHT = 16;
    private static final int TRUSTED_ICON_BRAND_WIDTH = 88;
    private static final int TRUSTED_ICON_SIEGEL_WIDTH = 16;
    private static final int TRUSTED_ICON_SIEGEL_HEIGHT = 16; //check is it required for icons from BE ?

    private static volatile TrustedIconUtils trustedIconUtils = null;

    protected String trustedSealURL = null;
    protected String trustedBrandURL = null;

    private Account mAccount = null;
    private float mDensityIndex = -1;

    protected TrustedIconUtils(Account account) {
        initTrustedIconUtils(account);
    }

    public float getDensityIndex() {
        if (mDensityIndex == -1) {
            mDensityIndex = getDensity(MailApplication.app);
        }
        return mDensityIndex;
    }

    protected void initTrustedIconUtils(Account account) {
        if (account.isUsingRestStore()) {
            mAccount = account;
            initTrustedDialogURLs(mAccount);
        } else {
            trustedSealURL = null;
            trustedBrandURL = null;
        }
    }

    /**
     * Gets an instance of TrustedIconUtils object.
     * <p>
     * An instance is already created and returned if the instance is not null and is created using account.
     * If the instance is null or does not match the account, new object will be created ane returned. 
     *
     * @param account Account to check whether to create/use old instance
     * @return An instance of TrustedIconUtils object
     */
    public static synchronized TrustedIconUtils getInstance(Account account) {
        if (trustedIconUtils == null || !account.equals(trustedIconUtils.mAccount)) {
            trustedIconUtils = new TrustedIconUtils(account);
        }
        return trustedIconUtils;
    }

    /**
     * Gets an instance of TrustedIconUtils object.
     * <p>
     * An instance is already created and returned if the instance is not null and is created using account.
     * If the instance is null or does not match the account, new object will be created ane returned.
     *
     * @param accountId Account id to check whether to create/use old instance
     * @return An instance of TrustedIconUtils object
     */
    public static synchronized TrustedIconUtils getInstance(long accountId) {
        Account account = ConversionHelper.getInstance().getAccountById(accountId);
        if (trustedIconUtils == null || !account.equals(trustedIconUtils.mAccount)) {
            trustedIconUtils = new TrustedIconUtils(account);
        }
        return trustedIconUtils;
    }

    public String getSiegelSize() {
        return getTrustedIconSiegelWidth() + "x" + getTrustedIconSiegelHeight();
    }

    public String getBrandSize() {
        return getTrustedIconBrandWidth() + "x" + getTrustedIconBrandHeight();
    }

    protected int getTrustedIconSiegelWidth() {
        return (int) (TRUSTED_ICON_SIEGEL_WIDTH * getDensityIndex());
    }

    protected int getTrustedIconSiegelHeight() {
        return (int) (TRUSTED_ICON_SIEGEL_HEIGHT * getDensityIndex());
    }

    protected int getTrustedIconBrandWidth() {
        return (int) (TRUSTED_ICON_BRAND_WIDTH * getDensityIndex());
    }

    protected int getTrustedIconBrandHeight() {
        return (int) (TRUSTED_ICON_BRAND_HEIGHT * getDensityIndex());
    }

    protected float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.density, 1.0F);
    }

    public TrustedIconUrl initTrustedMailIcons(RestMessageHeaderResponse restHeaderResponse) {
        String brandURL;
        String sealURL;
        sealURL = getTrustedSealURL();
        TrustedIconUrl trustedIconUris = null;
        brandURL = getTrustedBrandURL();
        try {
            if (restHeaderResponse.isTrustedSender()) {
                if (TextUtils.isEmpty(trustedSealURL)) {
                    initTrustedDialogURLs(mAccount);
                    sealURL = getTrustedSealURL();
                    brandURL = getTrustedBrandURL();
                }
                // Handle Trusted Brand URL
                if (!TextUtils.isEmpty(brandURL)) {
                    boolean isShowBrandLogoAllowed = isShowBrandLogoAllowed(restHeaderResponse);
                    if (isShowBrandLogoAllowed) {
                        String trustedBrandId;

                        if (restHeaderResponse.getSecurity() != null) {
                            trustedBrandId = restHeaderResponse.getSecurity().getLogoId();
                        } else {
                            trustedBrandId = null;
                        }

                        if (trustedBrandId != null) {
                            brandURL = brandURL.replace("<uuid>", trustedBrandId);
                        }

                    } else {
                        brandURL = null;
                    }
                }
                trustedIconUris = new TrustedIconUrl(sealURL, brandURL);
            }
        } catch (Exception e) {
            Timber.e(e, "iniTrustedMailIcons exception");
        }

        return trustedIconUris;
    }

    /**
     * The brand logo may be shown if the security data flags it or if the old brand URI header is present.
     *
     * @param restHeaderResponse header response of the message
     * @return whether the brand logo may be shown
     * @throws MessagingException
     */
    protected boolean isShowBrandLogoAllowed(RestMessageHeaderResponse restHeaderResponse) throws MessagingException {
        boolean showBrandLogo = false;

        if (restHeaderResponse.getSecurity() == null) {
            return showBrandLogo;
        }

        String trustedBrandURL = restHeaderResponse.getSecurity().getTrustedSenderInboxMailBrandURI();
        boolean isBrandLogoOldHeadersExist = trustedBrandURL != null;


        boolean isBrandLogoExist = restHeaderResponse.getSecurity().getBrandLogo() != null
                && restHeaderResponse.getSecurity().getBrandLogo();
        if (isBrandLogoExist || isBrandLogoOldHeadersExist) {
            showBrandLogo = true;
        }

        return showBrandLogo;
    }

    protected void initTrustedDialogURLs(Account mAccount) {
        if (mAccount != null && mAccount.isUsingRestStore()) {

            try {
                Store remoteStore = mAccount.getRemoteStore();

                if (remoteStore != null) {
                    RESTStore restStore = (RESTStore) remoteStore;
                    LoginLogic loginLogicProxy = restStore.getLoginLogic();

                    if (loginLogicProxy != null) {
                        PersonalAgentContext pacs = loginLogicProxy.getPacs();

                        if (pacs != null) {
                            String siegelURL = pacs.getSiegelLogo();
                            String brandURL = pacs.getBrandLogo();

                            if (!TextUtils.isEmpty(siegelURL)) {
                                siegelURL = siegelURL.replace("<resolution>", getSiegelSize());
                                setTrustedSealURL(siegelURL);
                            }
                            if (!TextUtils.isEmpty(brandURL)) {
                                brandURL = brandURL.replace("<resolution>", getBrandSize());
                                setTrustedBrandURL(brandURL);
                            }
                        }
                    }
                }
            } catch (MessagingException e) {
                Timber.e(e, "TrustedIconUtils constructor exception");
            }
        }
    }

    protected String getTrustedSealURL() {
        return trustedSealURL;
    }

    protected void setTrustedSealURL(String mTrustedSealURL) {
        this.trustedSealURL = mTrustedSealURL;
    }

    protected String getTrustedBrandURL() {
        return trustedBrandURL;
    }

    protected void setTrustedBrandURL(String mTrustedBrandURL) {
        this.trustedBrandURL = mTrustedBrandURL;
    }
}
