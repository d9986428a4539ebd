package com.meltarix.portal.tracking;

import com.melletix.k9.Account;

import de.infonline.lib.IOLEventType;

/**
 * The different Tracker-Sections used by the application.
 */
public enum TrackerSection {

    // GENERAL
    /** BP: The (re-opened) application is visible in foreground */
    INDEX("pi.index"),
    /** BP: The message list */
    MAILLIST("pi.maillist", "android/mail/pi/maillist", IOLEventType.ViewAppeared),
    /**
     * Carries the same BrainPixel, TROP and IOL values as MAILLIST, so the endpoints in this
     * package send identical data for both. Only the enum constant itself tells them apart.
     */
    MAILLIST_FIRST("pi.maillist", "android/mail/pi/maillist", IOLEventType.ViewAppeared),
    /** BP: Open/Close the left application menu */
    FOLDERLIST("pi.slidein.open", "android/mail/pi/folderlist"),
    /** BP: The message detail view */
    MESSAGEVIEW("pi.maildetail", "android/mail/pi/maildetail", IOLEventType.ViewAppeared),
    /** BP: The attachment list */
    ATTACHMENTLIST("pi.attachmentlist", "android/mail/pi/attachmentlist"),
    /** BP: The global settings detail page */
    SETTINGS("pi.settings", "android/mail/pi/settings", IOLEventType.ViewAppeared),
    /** BP: The account specific settings detail page; Event attached: accountID provider (e.g. gmx, web, ...) */
    ACCOUNT_SETTINGS("pi.accountsettings", "android/mail/pi/accountsettings", IOLEventType.ViewAppeared),
    /** BP: The Compose mail page; Event attached: compose state: String = NL_SENT_DRAFT, NL_SENT_DETAIL, NL_SENT_LIST, REPL_DRAFT, REPL_DETAIL, REPL_LIST, FWD_DRAFT, FWD_DETAIL, FWD_LIST, OFFL_SEND */
    COMPOSE("pi.composemail", "android/mail/pi/composemail", IOLEventType.ViewAppeared),
    /** BP: The LockScreen page */
    LOCKED("pi.logout", "android/mail/pi/lockscreen", IOLEventType.ViewAppeared),
    /** BP: The move mail target folder page */
    MOVETARGETFOLDER("pi.mail.move", "android/mail/pi/movemail", IOLEventType.ViewAppeared),
    /**
     * A page impression with all three values set, so it reaches BrainPixel, TROP and IOL alike.
     */
    MAIL_SEND("pi.sentad", "android/mail/pi/sentad", IOLEventType.ViewAppeared),
    /** BP: The setup wizard page */
    SETUPWIZARD("pi.setupwizard", "android/mail/pi/setupwizard", IOLEventType.ViewAppeared),
    /** BP: The add/create new account page */
    ADD_ACCOUNT("pi.addaccount", "android/mail/pi/addaccount", IOLEventType.ViewAppeared),
    /**
     * Has no IOL event type, so getIOLEventType returns null here, unlike most other pi.*
     * sections.
     */
    FOLDERMANAGEMENT("pi.foldermanagement", "android/mail/pi/foldermanagement"),

    // APP STATE:
    APP_STATES("pi.agof", "android/mail/event/state"),

    // APP CLICK EVENTS:
    CLICKOUT_BROWSER("pi.mobilenavigator.clickout.browser"),
    /** BP: User clicked a paywall/ad buy button; Event attached: productId,price,productType */
    BILLING_PRODUCT("pi.billing.product"),

    // APP TOUCH EVENTS:
    /** BP: User added an attachment (by cloud link), event: Position, legNo */
    ATTACHMENT_ADDED_CLOUD("event.attachmentlist.add.cloud"),
    /** BP: User added an attachment (by camera), event: Position, legNo */
    ATTACHMENT_ADDED_FOTO("event.attachmentlist.add.foto"),
    /** BP: User added an attachment (by file-picker), event: Position, legNo */
    ATTACHMENT_ADDED_FILE("event.attachmentlist.add.file"),
    /** BP: User opened an attachment, event: AttachmentID (Type) */
    ATTACHMENT_OPENED("event.attachment.open"),
    /** BP: User saved an attachment to cloud, event: AttachmentID(Type) */
    ATTACHMENT_SAVED_CLOUD("event.attachment.saved.cloud"),
    /** BP: User received an mail with attachment(s), event: Mode (Standard, Company-Mail, VIP, WEB) */
    ATTACHMENT_RECEIVED("event.attachment.received"),
    /** BP: User send an mail with attachment(s), event: Mode (Standard, Company-Mail, VIP, WEB) */
    ATTACHMENT_SENT("event.attachment.sent"),
    /** BP: User enabled pin lock */
    PIN_LOCK_ENABLED("event.pinlock.enabled"),
    /** BP: Attachments couldnt be loaded, eventtype: attachmentsLoadErrorType (rest), eventattributes: exception message */
    ATTACHMENT_COULDNOTBELOADED("event.attachments.error_on_loading"),
    /** BP: User selected all mails in his maillist */
    MAILLIST_SELECT_ALL("event.maillist.select_all"),
    /** BP: User deselected all mails in his maillist */
    MAILLIST_DESELECT_ALL("event.maillist.deselect_all"),
    /** BP: User mass-deleted a mail in his list, event: from drag, long touch, swipe, selection or contextmenu */
    MAILLIST_DELETE("event.maillist.delete"),
    /** BP: User answered a mail in his mail list */
    MAILLIST_REPLY("event.maillist.reply"),
    /** BP: User answered all a mail in his mail list */
    MAILLIST_REPLY_ALL("event.maillist.reply_all"),
    /** BP: User forwarded a mail in his mail list */
    MAILLIST_FORWARD("event.maillist.forward"),
    /** BP: User moved a mail by drag/selection */
    MAILLIST_MOVE("event.maillist.move"),
    /** BP: User set read/unread states of one or multiple mails in his mail list */
    MAILLIST_TOGGLE_READ("event.maillist.toggle_read"),
    /** BP: User marked a mail as spam (by list swipe or submenu), event: Maillist, ContextMenu */
    MAILLIST_MARK_AS_SPAM("event.maillist.mark_as_spam"),
    /** BP: User marked a mail as not-spam (by list swipe or submenu), event: Maillist, ContextMenu */
    MAILLIST_MARK_AS_NOT_SPAM("event.maillist.mark_as_not_spam"),
    /** BP: User jumped back from the mail-view page to the mail list */
    MAILLIST_JUMP_BACK_FROM_MAILLIST("event.jump.mailview.to.maillist"),
    /** BP: User selected the mail-tab */
    HOSTACTIVITY_TAB_SELECTED_MAIL("event.tabbar.selected.mail"),
    /** BP: User selected the news-tab */
    HOSTACTIVITY_TAB_SELECTED_NEWS("event.tabbar.selected.news"),
    /** BP: User selected the messenger-tab */
    HOSTACTIVITY_TAB_SELECTED_MSGR("event.tabbar.selected.messenger"),

    /** BP: User clicked next mail button */
    MAILVIEW_NEXT("event.mailview.next"),
    /** BP: User clicked previous mail button */
    MAILVIEW_PREVIOUS("event.mailview.previous"),
    /** BP: User clicked delete mail button */
    MAILVIEW_DELETE("event.mailview.delete"),
    /** BP: User clicked reply mail button */
    MAILVIEW_REPLY("event.mailview.reply"),
    /** BP: User clicked reply all mail button */
    MAILVIEW_REPLY_ALL("event.mailview.reply_all"),
    /** BP: User clicked forward mail button */
    MAILVIEW_FORWARD("event.mailview.forward"),
    /** BP: User clicked move mail button */
    MAILVIEW_MOVE("event.mailview.move"),
    /** BP: User clicked mark as unread mail button */
    MAILVIEW_MARK_AS_UNREAD("event.mailview.mark_as_unread"),
    /** BP: User clicked mark as spam mail button */
    MAILVIEW_MARK_AS_SPAM("event.mailview.mark_as_spam"),
    /** BP: User clicked mark as not spam mail button */
    MAILVIEW_MARK_AS_NOT_SPAM("event.mailview.mark_as_not_spam"),
    /** BP: User clicked lock app mail button */
    MAILVIEW_LOCK_APP("event.mailview.lock_app"),
    /** BP: User clicked favorite mail button */
    MAILVIEW_FAVORITE("event.mailview.favorite"),
    /** BP: User clicked print mail button */
    MAILVIEW_PRINT("event.mailview.print_mail"),

    /** BP: Error popup; getMessageUidFromId return null because of missing mail in DB */
    ERROR_CASE_GET_MESSAGE_UID_FROM_ID("event.error.message_uid_from_id"),

    /** BP: Draft synchronization should be shown on start */
    DRAFT_SYNC_DRAFT_SYNC_SHOW_MBCONFIRMATION_DIALOG("event.drafts.show_confirmation_dialog_size"),
    /** BP: Draft synchronization aborted due to exception (Quota) */
    DRAFT_SYNC_ABORTED_OVER_QUOTA("event.drafts.over_mailaccount_quota"),
    /** BP: Draft synchronization aborted due to exception (Attachment too big) */
    DRAFT_SYNC_ATTACHMENT_TOO_BIG("event.drafts.attachment_too_big"),
    /** BP: Draft synchronization uploading not existing draft */
    DRAFT_SYNC_UPLOADING_DRAFT("event.drafts.upload_upload_new_draft"),
    /** BP: Draft synchronization uploading existing draft */
    DRAFT_SYNC_MODIFY_EXISTING_DRAFT("event.drafts.upload_modify_existing_draft"),
    /** BP: Draft synchronization exception during upload (unkown error) */
    DRAFT_SYNC_EXCEPTIONON_DRAFT_SYNC_OTHER_ERROR("event.drafts.exception_on_upload_other_error"),
    /** BP: Draft synchronization exception during upload (quota exception) */
    DRAFT_SYNC_EXCEPTION_ON_DRAFT_SYNC_QUOTA("event.drafts.exception_on_upload_quota"),
    /** BP: Draft synchronization exception during sending, returned exception type returned by exception.isQuota()*/
    DRAFT_SYNC_EXCEPTION_ON_SENDING_MESSAGE_MOVED_TO_DRAFTS("event.drafts.exception_on_sending_new_draft_created"),

    // APP INTERNAL EVENTS:
    QUEUE_STUCK("event.queuestuck"),
    /**
     * Constants built from a single string have no TROP value. TropEndpoint.submitPixel therefore
     * skips them, and they carry only a BrainPixel value.
     */
    QUEUE_STUCK_READDING_COMMAND("event.queuestuck.readding_command"),
    /**
     * The value extends QUEUE_STUCK's value with a suffix. Renaming the base value without its
     * suffixed siblings splits the event family.
     */
    QUEUE_STUCK_FIXED("event.queuestuck.fixed"),
    QUEUE_STUCK_RUNTIME_EXCEPTION("event.queuestuck.runtime_exception"),

    /**
     * Login-failure events come in one variant per surface, dialog or notification. Both are
     * BrainPixel-only.
     */
    LOGIN_FAILED_DIALOG("event.login_failed.dialog"),
    LOGIN_FAILED_NOTIFICATION("event.login_failed.notification"),


    /**
     * Each quota event has a twin whose value is the base value plus ".tapped". Keep each pair in
     * step when changing a value.
     */
    OVER_QUOTA_ADDING_ATTACHMENT("event.error.quota.attachment"),
    OVER_QUOTA_ADDING_ATTACHMENT_TAPPED("event.error.quota.attachment.tapped"),
    OVER_QUOTA_MAIL_TRIED_SENDING("event.error.quota.sent"),
    OVER_QUOTA_MAIL_TRIED_SENDING_TAPPED("event.error.quota.sent.tapped"),

    /**
     * Only the string value leaves this enum through the getters, so the value need not mirror the
     * constant name.
     */
    UPSELLING_CLICK_MOBILE_NAVIGATOR("event.navigator.club"),

    // BACKGROUND PROCESSES:
    /** BP: Folder refresh started */
    FOLDER_REFRESH("pi.folderrefresh","android/mail/pi/folderrefresh"),
    /** BP: Account refresh started */
    ACCOUNT_REFRESH("event.accountrefresh"),
    /** BP: Maillist index sync started, eventtype parameter: accountMap */
    MAILLIST_REFRESH("pi.maillistrefresh","android/mail/pi/maillistrefresh"),
    /** BP: User clicked on button for endless maillist */
    LOAD_MORE_MAILS_CLICKED("event.maillist.loadmore.clicked"),
    /** BP: Loading more mails*/
    LOAD_MORE_MAILS("event.maillist.loadmore.execute"),

    // NOTIFICATION EVENTS:
    /** BP: A notification delete action was fired */
    NOTIFICATION_CLICKED_DELETE("event.notification.delete.mail.index"),
    /** BP: A notification answer action was fired */
    NOTIFICATION_CLICKED_ANSWER("event.notification.answer.mail.index"),
    /** BP: A notification was dismissed by the user */
    NOTIFICATION_DISMISSED("event.notification.dismissed.index"),
    /** BP: A notification was clicked */
    NOTIFICATION_CLICKED("event.notification.clicked.mail.index"),

    /** BP: User bought a paywall/ad/... product by a in app purchase; event: productId,price*/
    BILLING_BUY("event.billing.buy"),
    /** BP: User returned from a in app purchase; event: productId,price*/
    BILLING_RETURN_SUCCESS("event.billing.return.success"),
    /** BP: User canceled a in app purchase; event: productId,price*/
    BILLING_RETURN_CANCEL("event.billing.return.cancel"),
    /** BP: User does not support in app purchases */
    BILLING_NOT_SUPPORTED("event.billing.not_available"),
    /** BP: User started navigation to mobile navigator homepage; event: productId,price*/
    BILLING_TO_CLUPUPSELLING("event.billing.clubupselling"),
    /** BP: User started navigation to in app purchase page; event: productId,price*/
    BILLING_TO_IAP("event.billing.iap"),
    /**
     * BrainPixel-only. getTROPSection and getIOLEventType return null for it.
     */
    ADVERTISEMENT_REMOVE("event.advertisement.remove"),
    /** BP: User got paywall dialog; event: productId,price*/
    ADVERTISEMENT_SHOWN("event.advertisement.shown"),

    /** BP: A trusted maillist event was recorded */
    TRUSTED_MAILLIST("event.maillist.trusted"),
    /** BP: A trusted maildetail event was recorded */
    TRUSTED_MAILDETAIL("event.maildetail.trusted"),

    /*App update rest migration*/
    /** BP: Migration to rest successful */
    REST_MIGRATION_SUCCESS("event.rest_migration.success"),
    /** BP: Migration to rest failed */
    REST_MIGRATION_ERROR("event.rest_migration.error"),

    /** BP: Reenable push */
    REENABLE_PUSH("event.push.reenabled"),

    /** BP: Account's login.token_MD5 has changed*/
    LOGIN_TOKEN_MD5_CHANGED("event.login_login_token_md5.changed"),

    /** BP: Account's pushNotificationEnable... is true */
    PUSH_NOTIFICATION_ENABLED("event.push_notification.enabled"),
    /** BP: Account's pushNotificationEnable... is false */
    PUSH_NOTIFICATION_DISABLED("event.push_notification.disabled"),

    /** BP: Accounts login error 20 */
    LOGIN_FAIL_AUTHENTIFICATION_20("event.login_failed_authentification_20.error"),
    /** BP: Accounts login error 21 */
    LOGIN_FAIL_USER_LOCKED_21("event.login_failed_userlocked_21.error"),
    /** BP: Account login error unknown */
    LOGIN_FAIL_UNKNOWN("event.login_failed_unknown.error"),
    /** BP: Relogin of account was successful */
    RELOGIN_SUCCESS("event.relogin.success"),
    /** BP: Free Reader screen is opened */
    FREEREADER_OPEN("event.freereader.open"),

    /**
     * Error events with a BrainPixel value only, so TropEndpoint never submits them.
     */
    ERROR_WRONG_RESPONSE("event.error.wrong_response"),
    ERROR_REST_MANAGER_NULL("event.error.rest_manager_null"),
    ERROR_UNKNOWN_HOST("event.error.unknown_host"),

    /**
     * The ".ok" and ".cancel" outcomes extend the popup's value, and the QR-scan cancel extends
     * the scan value. Keep the prefixes aligned when renaming.
     */
    PGP_ACTIVATION_POPUP("event.pgp.activation_popup"),
    PGP_ACTIVATION_POPUP_OK("event.pgp.activation_popup.ok"),
    PGP_ACTIVATION_POPUP_CANCEL("event.pgp.activation_popup.cancel"),
    PGP_ACTIVATION_SCAN_QR_CODE("event.pgp.qr_scan"),
    PGP_ACTIVATION_SCAN_QR_CODE_CANCEL("event.pgp.qr_scan.cancel"),
    /** BP: User entered activation code manually*/
    PGP_ACTIVATION_ENTER_CODE("event.pgp.enter_code"),
    /** BP: User successfully finished E2EE activation*/
    PGP_ACTIVATION_FINISHED("event.pgp.activation_finished"),

    /** BP: User opened private key decryption dialog*/
    PGP_ENTER_PRIVATE_KEY_PHRASE("event.pgp.enter_private_key_passphrase"),
    /**
     * The wrong-passphrase and stored-passphrase outcomes share the
     * "event.pgp.private_key_passphrase" stem with PGP_ENTER_PRIVATE_KEY_PHRASE.
     */
    PGP_PRIVATE_KEY_PHRASE_WRONG("event.pgp.private_key_passphrase_wrong"),
    PGP_PRIVATE_KEY_PHRASE_STORED("event.pgp.private_key_passphrase_stored"),

    /** BP: PGP EMail has been decrypted and shown to the user*/
    PGP_MAIL_DECRYPTED("event.pgp.mail_view.mail_decrypted"),

    /**
     * Compose-screen PGP events all sit under "event.pgp.mail_compose". The remove and cancel
     * outcomes extend the no-public-key dialog value.
     */
    PGP_COMPOSE_PGP_TOGGLE_CLICKED("event.pgp.mail_compose.toggle_clicked"),
    PGP_COMPOSE_PGP_NO_PUBLIC_KEY("event.pgp.mail_compose.no_public_key_dialog"),
    PGP_COMPOSE_PGP_NO_PUBLIC_KEY_REMOVE("event.pgp.mail_compose.no_public_key_dialog.remove"),
    PGP_COMPOSE_PGP_NO_PUBLIC_KEY_CANCEL("event.pgp.mail_compose.no_public_key_dialog.cancel"),

    PGP_COMPOSE_PGP_MAIL_SENT("event.pgp.mail_compose.mail_sent"),


    /**
     * Key-management events share the "event.pgp.key_management" prefix.
     */
    PGP_KEY_MANAGEMENT_OPENED("event.pgp.key_management.open"),
    PGP_KEY_MANAGEMENT_IMPORT_PUBLIC_KEY("event.pgp.key_management.import"),


    /**
     * Permission results come in granted/denied pairs, one pair per permission and screen, all
     * under "event.permission.".
     */
    PERMISSION_CAMERA_GRANTED("event.permission.camera_granted"),
    PERMISSION_CAMERA_DENIED("event.permission.camera_denied"),

    PERMISSION_FILESYSTEM_MAILVIEW_GRANTED("event.permission.filesystem_mailview_granted"),
    PERMISSION_FILESYSTEM_MAILVIEW_DENIED("event.permission.filesystem_mailview_denied"),

    PERMISSION_FILESYSTEM_COMPOSE_GRANTED("event.permission.filesystem_compose_granted"),
    PERMISSION_FILESYSTEM_COMPOSE_DENIED("event.permission.filesystem_compose_denied"),

    PERMISSION_CONTACT_COMPOSE_GRANTED("event.permission.contacts_compose_granted"),
    PERMISSION_CONTACT_COMPOSE_DENIED("event.permission.contacts_compose_denied"),

    PERMISSION_CONTACT_SETTINGS_GRANTED("event.permission.contacts_settings_granted"),
    PERMISSION_CONTACT_SETTINGS_DENIED("event.permission.contacts_settings_denied"),

    PERMISSION_CONTACT_UPDATE_GRANTED("event.permission.contacts_update_granted"),
    PERMISSION_CONTACT_UPDATE_DENIED("event.permission.contacts_update_denied"),

    PERMISSION_CONTACT_LOGIN_GRANTED("event.permission.contacts_login_granted"),
    PERMISSION_CONTACT_LOGIN_DENIED("event.permission.contacts_login_denied"),

    /** BP: Registration dialog clicked, parameters:nedstatAccountType attrlocation */
    REGISTRATION_CLICKED("event.registration.clicked"),

    /** Ads Interstitial events, parameters:nedstatAccountType */
    INTERSTITIAL_SHOWN("event.interstitial.shown"),
    /**
     * The value uses "cap_hit" although the constant says CAPPING_REACHED. The string is what gets
     * sent.
     */
    INTERSTITIAL_CAPPING_REACHED("event.interstitial.cap_hit"),

    /** Brand of an account was changed */
    FIX_ACCOUNT_BRAND("event.account.brand_changed"),

    /** Cross promotion info layer, event param: clicktrack */
    INFO_LAYER_SHOWN("event.info_layer.shown"),
    /** Cross promotion info layer, event param: clicktrack */
    INFO_LAYER_ACTION("event.info_layer.action"),

    /** App widget added (small), event param: brand */
    APP_WIDGET_ADDED("event.app_widget.added"),
    /** App widget added (compact), event param: brand */
    APP_WIDGET_COMPACT_ADDED("event.app_widget_compact.added"),
    /** App widget removed, event param: brand */
    APP_WIDGET_REMOVED("event.app_widget.removed"),
    /** App widget removed (compact), event param: brand */
    APP_WIDGET_COMPACT_REMOVED("event.app_widget_compact.removed"),

    /** Messenger deep link received, event: mail_id (EventLogger)*/
    MESSENGER_DEEP_LINK_RECEIVED("event.messenger_deeplink.received")
    ;

    /**
     * These labels become the query keys in createParameters' output. Renaming them changes the
     * parameter names that are tracked.
     */
    private static final String LABEL_ACCOUNT_COUNT = "accountcount";
    private static final String LABEL_ACCOUNT_MAP = "accountmap";

    /**
     * Stays null unless a constructor sets it. Every constant declared here passes this first
     * string, so it is never null for them.
     */
    private String brainPixelValue = null;

    /**
     * Null for constants declared with one argument.
     */
    private String tropValue = null;

    /**
     * Null for constants declared with fewer than three arguments.
     */
    private IOLEventType eventType = null;

    /**
     * BrainPixel-only section. The TROP value and IOL type stay null.
     */
    private TrackerSection(String value) {
        this.brainPixelValue = value;
    }

    /**
     *
     * @param value brainpixel value
     * @param trop value
     */
    private TrackerSection(String value, String trop) {
        // Section with BrainPixel and TROP values. The IOL type stays null.
        this.brainPixelValue = value;
        this.tropValue = trop;
    }

    /**
     * The only constructor that sets an IOL event type.
     */
    private TrackerSection(String value, String trop, IOLEventType eventType) {
        this.brainPixelValue = value;
        this.tropValue = trop;
        this.eventType = eventType;
    }

    /**
     * Get the value for the BrainPixel.
     * @return Value of the Enum, that is used as BrainPixel.
     */
    public String getBrainPixelSection() {
        // Non-null for every constant declared here.
        return this.brainPixelValue;
    }

    /**
     *
     * Get the value for the TROP.
     * @return Value of the Enum, that is used as TROP.
     */
    public String getTROPSection() {
        // Returns null for one-argument constants. Callers must check for null, as
        // TropEndpoint.submitPixel does before building a URL.
        return this.tropValue;
    }

    /**
     * Returns null unless the constant was built with the three-argument constructor.
     */
    public IOLEventType getIOLEventType() { return this.eventType; }

    /**
     * Creates a nedstat-accountmap using the given accounts.
     * (one nedstat account type char per account,
     * 'r' added if the account uses Rest,
     * null if no accounts were passed in)
     *
     * @param accounts
     *            List of mail-accounts
     * @return Parameters for a nedstat-accountmap
     */
    public String createParameters(Account[] accounts) {
        // A null array yields null rather than an empty map, so callers must handle both a null
        // result and a non-null one.
        if (accounts == null) {
            return null;
        } else {
            // The output does not depend on which constant this is called on, since no instance
            // field is read.
            StringBuilder accountMap = new StringBuilder();
            // An empty array still produces the labels, giving "accountcount=0&accountmap=".
            accountMap.append(LABEL_ACCOUNT_COUNT).append('=').append(Integer.toString(accounts.length)).append('&')
                    .append(LABEL_ACCOUNT_MAP).append('=');
            // Example: two accounts with type chars 'x' and 'y', where only the second uses the
            // rest store, give "accountcount=2&accountmap=xyr".
            for (Account account : accounts) {
                // A null element in the array throws NullPointerException here.
                char appendPixel = account.getNedstatAccountType();
                accountMap.append(appendPixel);
                // The 'r' directly follows its own account's char. The map can therefore be longer
                // than accountcount, and it is read char by char rather than split evenly.
                if (account.isUsingRestStore()) {
                    accountMap.append('r');
                }
            }
            return accountMap.toString();
        }
    }
}
