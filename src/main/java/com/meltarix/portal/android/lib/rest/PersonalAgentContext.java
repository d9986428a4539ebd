/*
 * Reads a personal agent context JSON text once, at construction, and copies each service endpoint
 * into a field that a plain getter returns. Each lookup takes the category from the primary text
 * if that text has it, and otherwise from the fallback text. Both texts are kept as raw strings
 * and parsed again with JSONTokener on every lookup, so construction parses them many times. The
 * one-argument constructor passes the same text as both, so the fallback branch can never give a
 * different answer there.
 */
package com.meltarix.portal.android.lib.rest;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the service endpoints and settings read from the personal agent context JSON.
 */
public class PersonalAgentContext implements Serializable {

    /**
     * Fixed so that serialized instances still read back after compatible changes to the fields;
     * only the raw strings and the derived fields are serialized.
     */
    private static final long serialVersionUID = 512831714642949882L;

    /**
     * Shared key names, looked up inside many different category objects such as Push, MobStat,
     * SmartDrive and RestFS.
     */
    private static final String JSON_SERVICE_URI = "serviceURI";
    private static final String JSON_BASE_URI = "baseURI";

    // PGP Specific keys
    private static final String JSON_PGP = "PGP";
    /**
     * Same literals as the shared keys; they are only ever read inside the "PGP" object, so
     * reusing the strings causes no clash.
     */
    private static final String JSON_PGP_SERVICE_URI = "serviceURI";
    private static final String JSON_PGP_BASE_URI = "baseURI";
    private static final String JSON_PGP_ACCOUNTID = "pgpAccountId";

    private static final String JSON_PUSH = "Push";
    private static final String JSON_MOBSI = "MobSI";

    private static final String JSON_MOB_STAT = "MobStat";
    private static final String JSON_NGCC = "NGCC";
    private static final String JSON_PAYMAIL = "paymail";

    /**
     * Key names inside categories are mixed in with category names in this list; check how
     * initSettings uses a constant before renaming it.
     */
    private static final String MAIL_SUBMISSION_URI = "mailSubmissionURI";

    private static final String JSON_MAIL_ACCOUNT_INFO = "mailAccountInfo";
    private static final String JSON_MAIL_INFO = "mailInfo";

    private static final String JSON_PHOTO_ALBUM = "PhotoAlbum";
    private static final String JSON_SMART_DRIVE = "SmartDrive";
    private static final String CORE_BASE_URI = "coreBaseURI";
    private static final String CORE_DATA_URI = "coreDataURI";

    private static final String CORE_DOWNLOAD_URI = "coreDownloadURI";
    private static final String CORE_UPLOAD_URI = "coreUploadURI";

    private static final String JSON_RESTFS = "RestFS";

    private static final String BATCH_UPDATE_URI = "batchUpdateURI";
    private static final String CONTACT_INFO = "contactInfo";

    private static final String JSON_PGPDIRECTORY = "PGPDirectory";

    private static final String ACCOUNT_ID = "accountId";
    private static final String USER_DATA = "UserData";

    private static final String ADDRESSBOOK_URI = "addressbookURI";
    private static final String JSON_DOMAIN_SERVICE = "DomainService";
    /**
     * Despite its name this holds a category name, not a URI key; initSettings reads "baseURI"
     * inside it.
     */
    private static final String AD_SERVICE_URI = "AdService";
    private static final String EMIG_SERVICE = "EmigService";

    private static final String EMIG_SERVICE_URI_TRUSTED_CLASSIFICATION = "emigTrustClassificationURI";
    private static final String EMIG_SERVICE_URI_TOP_ALL = "domainsTopTrustedURI";
    private static final String TRUSTED_DIALOG = "TrustedDialog";
    private static final String TRUSTED_DIALOG_SIEGEL_LOGO = "siegelLogo";

    private static final String TRUSTED_DIALOG_BRAND_LOGO = "brandLogo";

    private static final String USER_DATA_URI = "userDataURI";

    private static final String SUBSCRIPTION_URI = "subscriptionURI";

    private static final String JSON_EXTERNAL_URI = "externalURI";

    private static final String JSON_MOBILE_MAIL_CONTEXT_URI = "mobileMailContextURI";

    /**
     * Top-level keys, read only from the primary text by setPacs2Uri.
     */
    private static final String JSON_SERVICE_CONTEXT_URI = "serviceContextURI";
    private static final String INTERCEPTION_SERVICE = "Interception";
    private static final String INTERCEPTION_SERVICE_URI = "serviceURI";

    private String pushBaseUri;
    private String pushBaseServiceUri;
    private String pushSubscriptionUri;
    /**
     * Raw JSON, kept instead of a parsed JSONObject and parsed again on each lookup.
     */
    private final String pacsContent;

    /**
     * Fallback JSON text, consulted only when the primary lacks a whole category or the paymail
     * flag.
     */
    @Deprecated
    private final String pacs2Content;
    private String mobsiBaseUri;
    private boolean isPaymail;
    private String mailSubmissionUri;
    private String mailServiceBaseUri;
    private String accountInfoBaseUri;

    private String photoAlbumBaseUri;
    private String smartDriveCoreBaseUri;
    private String smartDriveServiceUri;
    private String batchUpdateUri;
    private String smartDriveCoreDataUri;
    private String smartDriveCoreUploadUri;
    private String smartDriveCoreDownloadUri;

    private String restFSBaseURI;
    private String restFSServiceURI;

    private String mobStatBaseUri;
    private String mobStatServiceUri;
    private String mobStatUserDataUri;

    private String cloudExternalURI;

    private String addressBookUri;

    private String pgpServiceUri;
    private String pgpDirectoryBaseUri;

    private String domainServiceServiceUri;
    private String domainServicebaseUri;

    private String emigTopAllUri;

    private String adServiceUri;
    private String emigTrustClassificationUri;
    private String siegelLogo;
    private String brandLogo;
    private String pacs2Uri;
    private String pgpAccountId;

    private String interceptionUri;

    /**
     * @param pacsContent merged personal agent context JSON.
     * @throws JSONException In case the Json is invalid.
     */
    public PersonalAgentContext(String pacsContent) throws JSONException {
        // Both fields get the same text, so getValue and the setters always resolve from this one
        // document.
        this.pacs2Content = pacsContent;
        this.pacsContent = pacsContent;
        // Construction fails with JSONException for malformed JSON or for a missing required key,
        // and with IllegalStateException if the top level is not an object.
        initSettings();
    }

    /**
     * @param pacsContent primary personal agent context JSON.
     * @param pacs2Content fallback personal agent context JSON.
     */
    @Deprecated
    public PersonalAgentContext(String pacsContent, String pacs2Content) throws JSONException {
        this.pacsContent = pacsContent;
        this.pacs2Content = pacs2Content;
        initSettings();
    }

    /**
     * setPacs2Uri runs first and needs one of its two top-level keys in the primary; if both are
     * absent, no other field is filled. A category absent from both texts leaves its fields null,
     * but a present category missing a key throws.
     */
    private void initSettings() throws JSONException {
        setPacs2Uri();
        setIsPayMail();

        pushBaseUri = getValue(JSON_PUSH, JSON_BASE_URI);
        pushBaseServiceUri = getValue(JSON_PUSH, JSON_SERVICE_URI);
        pushSubscriptionUri = getValue(JSON_PUSH, SUBSCRIPTION_URI);

        mobStatBaseUri = getValue(JSON_MOB_STAT, JSON_BASE_URI);
        mobStatServiceUri = getValue(JSON_MOB_STAT, JSON_SERVICE_URI);
        mobStatUserDataUri = getValue(JSON_MOB_STAT, USER_DATA_URI);

        mailSubmissionUri = getValue(JSON_MAIL_INFO, MAIL_SUBMISSION_URI);
        mailServiceBaseUri = getValue(JSON_MAIL_INFO, JSON_BASE_URI);

        photoAlbumBaseUri = getValue(JSON_PHOTO_ALBUM, JSON_BASE_URI);
        smartDriveCoreBaseUri = getValue(JSON_SMART_DRIVE, CORE_BASE_URI);
        smartDriveServiceUri = getValue(JSON_SMART_DRIVE, JSON_SERVICE_URI);
        smartDriveCoreDataUri = getValue(JSON_SMART_DRIVE, CORE_DATA_URI);
        smartDriveCoreDownloadUri = getValue(JSON_SMART_DRIVE, CORE_DOWNLOAD_URI);
        smartDriveCoreUploadUri = getValue(JSON_SMART_DRIVE, CORE_UPLOAD_URI);

        restFSBaseURI = getValue(JSON_RESTFS, JSON_BASE_URI);
        restFSServiceURI = getValue(JSON_RESTFS, JSON_SERVICE_URI);

        // The cloud external URI comes from the NGCC category, under the key "externalURI".
        cloudExternalURI = getValue(JSON_NGCC, JSON_EXTERNAL_URI);

        setMobsiBaseUri();

        // The batch update URI lives in the mailInfo category, next to the mail submission and
        // base URIs.
        batchUpdateUri = getValue(JSON_MAIL_INFO, BATCH_UPDATE_URI);
        accountInfoBaseUri = getValue(JSON_MAIL_ACCOUNT_INFO, JSON_BASE_URI);

        addressBookUri = getValue(CONTACT_INFO, ADDRESSBOOK_URI);

        domainServiceServiceUri = getValue(JSON_DOMAIN_SERVICE, JSON_SERVICE_URI);
        domainServicebaseUri = getValue(JSON_DOMAIN_SERVICE, JSON_BASE_URI);

        // Reads "baseURI" from the "AdService" category.
        adServiceUri = getValue(AD_SERVICE_URI, JSON_BASE_URI);
        emigTopAllUri = getValue(EMIG_SERVICE, EMIG_SERVICE_URI_TOP_ALL);

        emigTrustClassificationUri = getValue(EMIG_SERVICE, EMIG_SERVICE_URI_TRUSTED_CLASSIFICATION);
        siegelLogo = getValue(TRUSTED_DIALOG, TRUSTED_DIALOG_SIEGEL_LOGO);
        brandLogo = getValue(TRUSTED_DIALOG, TRUSTED_DIALOG_BRAND_LOGO);

        pgpServiceUri = getValue(JSON_PGP, JSON_PGP_SERVICE_URI);
        pgpAccountId = getValue(JSON_PGP, JSON_PGP_ACCOUNTID);
        pgpDirectoryBaseUri = getValue(JSON_PGPDIRECTORY, JSON_BASE_URI);

        interceptionUri = getValue(INTERCEPTION_SERVICE, INTERCEPTION_SERVICE_URI);
    }

    /**
     * The whole category is chosen from one text: if the primary has "Push" but it lacks
     * "subscriptionURI", getString throws even when the fallback has the key. It returns null only
     * when neither text has the category, and getJSONObject throws if the category is not an
     * object.
     */
    public String getValue(String category, String key) throws JSONException {
        if (getPersonalAgentContext().has(category)) {
            return getPersonalAgentContext().getJSONObject(category).getString(key);
        } else if (getPersonalAgentContext2().has(category)) {
            return getPersonalAgentContext2().getJSONObject(category).getString(key);
        }
        return null;
    }


    /**
     * The primary's flag wins whenever present, even if false. The fallback is read only when the
     * primary lacks it, and the flag defaults to false when neither has it.
     */
    private void setIsPayMail() throws JSONException {
        if (getPersonalAgentContext().has(JSON_PAYMAIL)) {
            isPaymail = getPersonalAgentContext().getBoolean(JSON_PAYMAIL);
        } else {
            isPaymail = getPersonalAgentContext2().has(JSON_PAYMAIL)
                     && getPersonalAgentContext2().getBoolean(JSON_PAYMAIL);
        }
    }

    /**
     * The value is nested two levels deep, at MobSI.UserData.accountId; if MobSI exists but
     * UserData or accountId is missing, the call throws instead of giving null.
     */
    private void setMobsiBaseUri() throws JSONException {
        if (getPersonalAgentContext().has(JSON_MOBSI)) {
            mobsiBaseUri = getPersonalAgentContext().getJSONObject(JSON_MOBSI)
                    .getJSONObject(USER_DATA).getString(ACCOUNT_ID);
        } else if (getPersonalAgentContext2().has(JSON_MOBSI)) {
            mobsiBaseUri = getPersonalAgentContext2().getJSONObject(JSON_MOBSI)
                    .getJSONObject(USER_DATA).getString(ACCOUNT_ID);
        } else {
            mobsiBaseUri = null;
        }
    }

    /*
    Uses serviceContextURI when present, otherwise falls back to mobileMailContextURI.
     */
    private void setPacs2Uri() throws JSONException {
        // Only the primary is consulted; with neither key present, getString throws and the
        // constructor fails.
        if (getPersonalAgentContext().has(JSON_SERVICE_CONTEXT_URI)) {
            pacs2Uri = getPersonalAgentContext().getString(JSON_SERVICE_CONTEXT_URI);
        } else {
            pacs2Uri = getPersonalAgentContext().getString(JSON_MOBILE_MAIL_CONTEXT_URI);
        }
    }

    public String getPushBaseURI() {
        return pushBaseUri;
    }

    public String getPushServiceURI() {
        return pushBaseServiceUri;
    }

    public String getPushSubscriptionUri() {
        return pushSubscriptionUri;
    }

    public String getMobstatBaseURI() {
        return mobStatBaseUri;
    }

    public String getMobstatServiceURI() {
        return mobStatServiceUri;
    }

    public String getMobstatUserDataURI() {
        return mobStatUserDataUri;
    }

    /**
     * Returns the MobSI account id, or null when neither text has a MobSI category.
     */
    public String getMobsiBaseURI() {
        return mobsiBaseUri;
    }

    public String getBatchUpdateURI() {
        return batchUpdateUri;
    }

    public String getMailSubmissionURI() {
        return mailSubmissionUri;
    }

    /**
     * False unless the paymail flag was set to true.
     */
    public boolean isPaymail() {
        return isPaymail;
    }

    public String getMailServiceBaseURI() {
        return mailServiceBaseUri;
    }

    public String getAccountInfoBaseURI() {
        return accountInfoBaseUri;
    }

    public String getPhotoAlbumBaseURI() {
        return photoAlbumBaseUri;
    }

    public String getSmartDriveCoreBaseURI() {
        return smartDriveCoreBaseUri;
    }

    public String getSmartDriveCoreDataURI() {
        return smartDriveCoreDataUri;
    }

    public String getSmartDriveServiceURI() {
        return smartDriveServiceUri;
    }

    @Deprecated
    public String getRestFSBaseURI() {
        return restFSBaseURI;
    }

    public String getRestFSServiceURI() {
        return restFSServiceURI;
    }

    /**
     * Holds serviceContextURI when the primary had it, else mobileMailContextURI; never null after
     * successful construction.
     */
    public String getPacs2Uri() {
        return pacs2Uri;
    }

    public String getSmartDriveCoreUploadURI() {
        return smartDriveCoreUploadUri;
    }

    public String getSmartDriveCoreDownloadURI() {
        return smartDriveCoreDownloadUri;
    }

    public String getDomainServiceBaseURI() {
        return domainServicebaseUri;
    }

    public String getDomainServiceServiceURI() {
        return domainServiceServiceUri;
    }

    public String getEMIGServiceTopAllUri() {
        return emigTopAllUri;
    }

    public String getEmigTrustClassificationUri() {
        return emigTrustClassificationUri;
    }

    public String getCloudExternalURI() {
        return cloudExternalURI;
    }

    public String getAddressbookURI() {
        return addressBookUri;
    }

    public String getAdServiceURI() {
        return adServiceUri;
    }

    private JSONObject getPersonalAgentContext() throws JSONException {
        // nextValue returns the first JSON value of any type, so a top-level array or string is
        // rejected here. The exception message carries the full context text.
        Object jsonObject = new JSONTokener(pacsContent).nextValue();
        if (!(jsonObject instanceof JSONObject)) {
            throw new IllegalStateException("Illegal Personal Context\n" + pacsContent);
        }
        return (JSONObject) jsonObject;
    }
    private JSONObject getPersonalAgentContext2() throws JSONException {
        // Same check as the primary parser, applied to the fallback text; with the one-argument
        // constructor the two parse identical input.
        Object jsonObject = new JSONTokener(pacs2Content).nextValue();
        if (!(jsonObject instanceof JSONObject)) {
            throw new IllegalStateException("Illegal Personal Context\n" + pacs2Content);
        }
        return (JSONObject) jsonObject;
    }

    /**
     * @return true if the mail service base URI and the SmartDrive service URI are both set.
     */
    public boolean isCompletePacs() {
        // Because a present category with a missing key throws at construction, a null here means
        // the mailInfo or SmartDrive category was absent from both texts.
        return getMailServiceBaseURI() != null && getSmartDriveServiceURI() != null;
    }

    /**
     * @return the String URI of the image for the dialog icon.
     */
    public String getSiegelLogo() {
        return siegelLogo;
    }

    /**
     * @return the String URI of the image for the dialog logo.
     */
    public String getBrandLogo() {
        return brandLogo;
    }

    /**
     * PGP Key server endpoint. Will return null if the endpoint is missing or does not start with "http".
     * @return PGP key server URL
     */
    public String getPgpServiceUri() {
        if (pgpServiceUri != null && pgpServiceUri.startsWith("http")) {
            return pgpServiceUri;
        }else{
            return null;
        }
    }

    public String getPgpAccountId() {
        return pgpAccountId;
    }

    public String getPgpDirectoryBaseUri() {
        return pgpDirectoryBaseUri;
    }

    public String getInterceptionUri() {
        return interceptionUri;
    }
}
