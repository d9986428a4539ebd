/*
 * Builds and fills in mail Account objects from an email address and password. createAccount looks
 * up a provider by domain and fills its username templates. It puts the URL-encoded credentials or
 * an encrypted login token into store and transport URIs, then applies folder names, push mode and
 * LED colour. manualSetupAccount makes an account with placeholder URIs, and setPop3UrisForDomain
 * and setIMAPUrisForDomain can later replace those URIs with host names derived from the domain.
 * The other helpers split addresses, choose a display name and check certificate SubjectAltName
 * types.
 */
package com.melletix.k9.activity.setup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.helper.EncryptHelper;
import com.meltarix.portal.android.lib.login.BadCredentialsException;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.helper.DraftSyncHelper;
import com.meltarix.portal.helper.LoginLogicHelper;
import com.meltarix.portal.k9ui.accountsetup.AutomaticAccountSetupException;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import timber.log.Timber;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public class AccountSetupHelper {

    private AccountSetupHelper() {

    }

    public static Account createAccount(final String email, final String password, Context ctx)
        throws URISyntaxException,
        AutomaticAccountSetupException,
        BadCredentialsException,
        SocketTimeoutException,
        SmartDriveException {

      // Same as the four-argument form with no exchange user name, so any $xuser token in the
      // provider templates is left as it is.
      return createAccount(email, password, null, ctx);
    }

    public static Account createAccount(final String email, final String password, final String exchangeUserName, Context ctx)
        throws URISyntaxException,
        AutomaticAccountSetupException,
        BadCredentialsException,
        SocketTimeoutException,
        SmartDriveException {

        String[] emailParts = splitEmail(email);
        String user = emailParts[0];
        String domain = emailParts[1];

        String userEnc;
        String passwordEnc;
        try {
            userEnc = URLEncoder.encode(user, "UTF-8");
            passwordEnc = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException enc) {
            // This really shouldn't happen since the encoding is hardcoded to UTF-8
            throw new RuntimeException(enc);
        }

        // An unknown domain yields no provider and the setup fails with
        // AutomaticAccountSetupException before any account is created.
        Provider provider = AccountProviderDetector.findProviderForDomain(domain, ctx);
        if ( provider == null ) {
            throw new AutomaticAccountSetupException();
        }

        // incoming
        String incomingUsername = provider.getIncomingUsernameTemplate();
        //substitute in user and domain for template tokens
        incomingUsername = incomingUsername.replaceAll("\\$email", email);
        incomingUsername = incomingUsername.replaceAll("\\$user", userEnc);
        incomingUsername = incomingUsername.replaceAll("\\$domain", domain);

        if ( exchangeUserName != null ) {
          incomingUsername = incomingUsername.replaceAll("\\$xuser", exchangeUserName);
        }

        URI incomingUriTemplate = provider.getIncomingUriTemplate();

        // The user-info is "username:encodedPassword"; scheme, host and port come from the
        // provider template, and path, query and fragment are left empty.
        URI incomingUri = new URI(incomingUriTemplate.getScheme(), 
                                  incomingUsername + ":" + passwordEnc, 
                                  incomingUriTemplate.getHost(), 
                                  incomingUriTemplate.getPort(), null, null, null);

        // outgoing
        String outgoingUsername = provider.getOutgoingUsernameTemplate();
        //substitute in user and domain for template tokens
        outgoingUsername = outgoingUsername.replaceAll("\\$email", email);
        // Outgoing substitution repeats the incoming steps against the provider's separate
        // outgoing template, so the two usernames can differ.
        outgoingUsername = outgoingUsername.replaceAll("\\$user", userEnc);
        outgoingUsername = outgoingUsername.replaceAll("\\$domain", domain);
                
        if ( exchangeUserName != null ) {
          outgoingUsername = outgoingUsername.replaceAll("\\$xuser", exchangeUserName);
        }

        URI outgoingUriTemplate = provider.getOutgoingUriTemplate();

        URI outgoingUri = new URI(outgoingUriTemplate.getScheme(), 
                                  outgoingUsername + ":" + passwordEnc, 
                                  outgoingUriTemplate.getHost(), 
                                  outgoingUriTemplate.getPort(), null, null, null);

        Preferences prefs = Preferences.getPreferences(ctx);
        // The new account is pending in Preferences; it is deleted here only when the token
        // request returns null.
        Account account = prefs.newAccount();
        account.setLastTimeUserEnteredAccount(System.currentTimeMillis());
        account.setNedstatAccountType(provider.getNedstataccounttype());

        String ownername = getOwnerName(ctx, user);
        account.setName(ownername);

        account.setLoginName(email);
        // The stored password is the URL-encoded form, not the raw input.
        account.setPassword(passwordEnc);
        account.setEmail(email);
        account.setDescription(email);

        account.setTransportUri(outgoingUri.toString());
        account.setEuebrand(provider.getEuebrand());

        // Store and transport URIs hold the password form at this point, so the account carries
        // them when canUseTokenLogin and createToken receive it.
        account.setStoreUri(incomingUri.toString());

        if(account.canUseTokenLogin()) {

            String token;
            try {
                // createToken gets the raw, unencoded password.
                token = LoginLogicHelper.createToken(account, email, password, ctx);
            } catch(SmartDriveException ex) {
                // A connection error is turned into SocketTimeoutException so callers can treat it
                // as a network timeout; any other SmartDriveException is rethrown as it is.
                if (ex.getType() == SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR) {
                    throw new SocketTimeoutException("Problem receiving token -> " + ex.toString());
                }
                throw ex;
            }

            // A null token means the login was refused: the pending account is removed from
            // Preferences before BadCredentialsException is thrown.
            if(token == null) {
                prefs.deletePendingNewAccount(account);
                throw new BadCredentialsException();
            }

            EncryptHelper tokenEncryptHelper = EncryptHelper.getInstance(ctx);
            token = tokenEncryptHelper.encryptToken(token);

            // In token mode the encrypted token replaces the whole user-info, so neither URI
            // contains a username or password.
            incomingUri = new URI(incomingUriTemplate.getScheme(), 
                                  token, 
                                  incomingUriTemplate.getHost(),
                                  incomingUriTemplate.getPort(), null, null, null);
            outgoingUri = new URI(outgoingUriTemplate.getScheme(), 
                                  token, 
                                  outgoingUriTemplate.getHost(), 
                                  outgoingUriTemplate.getPort(), null, null, null);
        }

        // Set again unconditionally, so either the password URIs or the token URIs become the
        // final values.
        account.setStoreUri(incomingUri.toString());
        account.setTransportUri(outgoingUri.toString());

        account.setDraftsFolderName(ctx.getString(R.string.special_mailbox_name_drafts));
        account.setTrashFolderName(ctx.getString(R.string.special_mailbox_name_trash));
        account.setOutboxFolderName(ctx.getString(R.string.special_mailbox_name_outbox));
        account.setSentFolderName(ctx.getString(R.string.special_mailbox_name_sent));

        // Accounts on the REST store use first-class folder push and REST push.
        if (account.isUsingRestStore()) {
            account.setFolderPushMode(Account.FolderMode.FIRST_CLASS);
            account.setUsingRestPush(true);
        }
        // Each brand check runs on its own, so if more than one is true, the last matching one
        // sets the LED colour.
        if(account.isWEBDE()) {
            account.getNotificationSetting().setLedColor(0xf9b900);
        }
        if(account.isGMXCom() || account.isGMXNet()) {
            account.getNotificationSetting().setLedColor(0x08358a);
        }
        if(account.isMailcom()) {
            account.getNotificationSetting().setLedColor(0x527cbf);
        }
        if(account.isEue()) {
            account.getNotificationSetting().setLedColor(0x3d8f);
        }

        DraftSyncHelper.setDraftSyncState(account, 2);

        return account;
    }

    /**
     * Unlike createAccount, this needs no provider lookup and never throws checked exceptions; the
     * caller is expected to supply real server URIs later.
     */
    public static Account manualSetupAccount(Context ctx, String email, String password) {

        String[] emailParts = splitEmail(email);
        String user = emailParts[0];
        String domain = emailParts[1];

        Preferences prefs = Preferences.getPreferences(ctx);
        Account account = prefs.newAccount();
        account.setLastTimeUserEnteredAccount(System.currentTimeMillis());

        String ownername = getOwnerName(ctx, user);

        account.setName(ownername);
        account.setEmail(email);

        try {
            String userEnc = URLEncoder.encode(user, "UTF-8");
            String passwordEnc = URLEncoder.encode(password, "UTF-8");
            // The scheme "placeholder" and port -1 (no port) stand in until real server settings
            // are chosen; the host is the domain, or empty when the address has no "@" part.
            URI uri = new URI("placeholder", userEnc + ":" + passwordEnc,
                    (domain.length() == 0) ? "" :domain,
                            -1, null, null, null);
            account.setStoreUri(uri.toString());
            uri = new URI("placeholder", userEnc
                    + ":" + passwordEnc, domain.length() == 0 ? "" :domain, -1, null,
                    null, null);
            account.setTransportUri(uri.toString());
        } catch (UnsupportedEncodingException enc) {
            // On an encoding or URI failure the error is only logged, and the account is still
            // returned without store or transport URIs.
            Timber.e(enc, "Couldn't urlencode username or password.");
        } catch (URISyntaxException use) {
            Timber.e(use, "Couldn't setup URL.");
        }

        account.setDraftsFolderName(ctx.getString(R.string.special_mailbox_name_drafts));
        account.setTrashFolderName(ctx.getString(R.string.special_mailbox_name_trash));
        account.setOutboxFolderName(ctx.getString(R.string.special_mailbox_name_outbox));
        account.setSentFolderName(ctx.getString(R.string.special_mailbox_name_sent));
        // A spam folder name is set here, which createAccount does not do.
        account.setSpamFolderName(ctx.getString(R.string.special_mailbox_name_spam_fmt));

        return account;
    }

    /**
     * Overwrites the account's store and transport URIs with POP3 and SMTP settings for the
     * domain, and returns the same Account object it was given.
     */
    public static Account setPop3UrisForDomain(String domain, String user, String password, Account account) {

        try {
            String userEnc = URLEncoder.encode(user, "UTF-8");
            String passwordEnc = URLEncoder.encode(password, "UTF-8");

            // The login part is "encodedUser@domain:encodedPassword", so the full address is used
            // as the server login.
            String loginPart = userEnc + "@" + domain + ":" + passwordEnc;

            // The defaults are "pop." and "smtp." prefixed to the domain; the branches below
            // replace both URIs for three domain families, using schemes with a trailing "+" and
            // fixed host names.
            URI storeUri = new URI("pop3+ssl", loginPart, "pop." + domain, -1, null, null, null);
            URI transportUri = new URI("smtp+tls", loginPart, "smtp." + domain, -1, null, null, null);

            // endsWith is case-sensitive and also matches subdomains, while the last branch needs
            // an exact, case-insensitive domain match.
            if(domain.endsWith("web.de")) {
                storeUri = new URI("pop3+ssl+", loginPart, "pop3." + domain, -1, null, null, null);
                transportUri = new URI("smtp+tls+", loginPart, "smtp." + domain, -1, null, null, null);
            } else if(domain.endsWith("gmx.de")) {
                storeUri = new URI("pop3+ssl+", loginPart, "pop.gmx.net", -1, null, null, null);
                transportUri = new URI("smtp+tls+", loginPart, "mail.gmx.net", -1, null, null, null);
            } else if(domain.equalsIgnoreCase("mail.com")) {
                storeUri = new URI("pop3+ssl+", loginPart, "pop.mail.com", -1, null, null, null);
                transportUri = new URI("smtp+tls+", loginPart, "smtp.mail.com", -1, null, null, null);
            }

            account.setStoreUri(storeUri.toString());
            account.setTransportUri(transportUri.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            // The URIs are assigned only after both are built, so on a URISyntaxException the
            // account keeps its previous URIs.
            Timber.w(e, "Exception while setting Pop3 Uris for domain.");
        }

        return account;
    }

    /**
     * IMAP counterpart of setPop3UrisForDomain, with the same login part, branch order and failure
     * handling, but "imap." hosts and imap schemes.
     */
    public static Account setIMAPUrisForDomain(String domain, String user, String password, Account account) {

        try {
            String userEnc = URLEncoder.encode(user, "UTF-8");
            String passwordEnc = URLEncoder.encode(password, "UTF-8");

            String loginPart = userEnc + "@" + domain + ":" + passwordEnc;

            URI storeUri = new URI("imap+ssl", loginPart, "imap." + domain, -1, null, null, null);
            URI transportUri = new URI("smtp+tls", loginPart, "smtp." + domain, -1, null, null, null);

            if (domain.endsWith("web.de")) {
                storeUri = new URI("imap+ssl+", loginPart, "imap." + domain, -1, null, null, null);
                transportUri = new URI("smtp+tls+", loginPart, "smtp." + domain, -1, null, null, null);
            } else if (domain.endsWith("gmx.de")) {
                storeUri = new URI("imap+ssl+", loginPart, "imap.gmx.net", -1, null, null, null);
                transportUri = new URI("smtp+tls+", loginPart, "mail.gmx.net", -1, null, null, null);
            } else if (domain.equalsIgnoreCase("mail.com")) {
                storeUri = new URI("imap+ssl+", loginPart, "imap.mail.com", -1, null, null, null);
                transportUri = new URI("smtp+tls+", loginPart, "smtp.mail.com", -1, null, null, null);
            }

            // Both setters run only when every URI was built without error.
            account.setStoreUri(storeUri.toString());
            account.setTransportUri(transportUri.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            Timber.w(e, "Exception while setting IMAP Uris for domain.");
        }

        return account;
    }

    /**
     * Always returns two elements. "a@b" gives ["a","b"], while "a" and "a@" both give ["a",""],
     * because split drops trailing empty parts. "a@b@c" gives ["a","b"], and the rest is lost. A
     * null email throws.
     */
    public static String[] splitEmail(String email) {
        String[] retParts = new String[2];
        String[] emailParts = email.split("@");
        retParts[0] = emailParts.length > 0 ? emailParts[0] : "";
        retParts[1] = emailParts.length > 1 ? emailParts[1] : "";

        return retParts;
    }

    /**
     * The name is taken from the first source that yields one: the device owner's contact name,
     * then the default account's name, then the given user part. Any exception from a lookup is
     * logged and the next source is tried.
     */
    public static String getOwnerName(Context ctx, String user) {
        String name = null;
        try {
            String[] projection = new String[] {Contacts.PeopleColumns.NAME};
            Cursor c = ctx.getContentResolver().query(
                    Uri.withAppendedPath(Contacts.People.CONTENT_URI, "owner"),
                    projection,
                    null, null, null);
            // Only the first row's first projected column, the owner name, is read.
            if (c.getCount() > 0) {
                c.moveToFirst();
                name = c.getString(0);
            }
            c.close();
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Could not get owner name, using default account name");
        } catch (Exception e) {
            Timber.e(e, "Could not get owner name, using default account name");

        }
        // Falls back when the owner name is null or empty.
        if (name == null || name.length() == 0) {
            try {
                name = getDefaultAccountName(ctx);
            } catch (Exception e) {
                Timber.e(e, "Could not get default account name");
            }
        }
        // Only null is replaced here, so an empty default-account name is returned as "".
        if (name == null ) {
            name = user;
        }

        return name;
    }

    /**
     * Returns null when Preferences has no default account.
     */
    private static String getDefaultAccountName(Context context) {
        String name = null;
        Preferences prefs = Preferences.getPreferences(context);
        Account account = prefs.getDefaultAccount();
        if (account != null) {
            name = account.getName();
        }
        return name;
    }

    /**
     * Tells whether a SubjectAltName of the given type is supported.
     * @param type the GeneralName type of the SubjectAltName
     * @return true if the type is RFC822Name, DNSName, URI or iPAddress
     */
    public static boolean isValidSubjectAltName(int type) {
        // Starts false, so unsupported and unknown types, including negative numbers and anything
        // above 7, return false after logging a warning.
        boolean rv = false;

        switch(type) {
            // Type 0 is logged and rejected like the other unsupported types.
            case 0:
                //OtherName
                Timber.w("SubjectAltName of type OtherName not supported.");
                break;
            case 1:
                //RFC822Name
                rv = true;
                break;
            case 2:
                //DNSName
                rv = true;
                break;
            case 3:
                //X400Address
                Timber.w("unsupported SubjectAltName of type x400Address");
                break;
            case 4:
                //directoryName
                Timber.w("unsupported SubjectAltName of type directoryName");
                break;
            case 5:
                //ediPartyName
                Timber.w("unsupported SubjectAltName of type ediPartyName");
                break;
            case 6:
                //URI
                rv = true;
                break;
            case 7:
                //iPAddress
                rv = true;
                break;
            default:
                //unknown
                Timber.w("unsupported SubjectAltName of unknown type");
                break;
        }

        return rv;
    }


}
