package com.meltarix.portal.k9ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.android.lib.ads.AdFragment;
import com.meltarix.portal.event.MessageSentCompletedEvent;
import com.meltarix.portal.event.MessageSentEvent;
import com.meltarix.portal.event.MessageSentFailedEvent;
import com.meltarix.portal.helper.AdvertisementHelper;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.helper.UASHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.k9ui.utils.PaymailManager;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.BaseActivity;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Shows the progress and result of sending for one account. Results arrive as sticky EventBus
 * events, and sentState keeps the last result across rotation.
 */
public class MessageSentActivity extends BaseActivity implements View.OnClickListener, AdvertisementHelper.AdInterface {

    public static final String ADITION_MAILSENT_ID = "2895504";

    public static final String EXTRA_ACCOUNT = "account";
    /**
     * These codes are kept in sentState. 0, the field's default, means no result yet, and onResume
     * then leaves the sending layout as it is.
     */
    protected static final int SENDING_SUCCESSFULLY = 1;
    protected static final int SENDING_TEMPORARY_FAILED = 2;
    protected static final int SENDING_OVER_QUOTA_REST = 3;
    protected static final int SENDING_GENERIC_ERROR = 4;
    protected static final int SENDING_OVER_QUOTA_IMAP = 5;
    protected static final String SENDING_STATE_KEY = "SENT_STATE";

    /**
     * The account used to sent the email.
     */
    private Account mAccount;
    /**
     * ProgressBar belonging to the view.
     */
    private ProgressBar mProgressBar;
    private Button mRetryButton;
    private TextView mMessageView;
    private TextView txtUpsellingLink;
    /**
     * If device rotates when message is being sent we need to remember the last label that was set.
     */
    private int sentState;

    @Inject
    Tracker trackerHelper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentProvider.getApplicationComponent().inject(this);
        setContentView(R.layout.message_sent);
        Intent intent = getIntent();

        // If the extra is missing or the account unknown, mAccount stays null here and accountId
        // is not set; onResume then falls back to the default account.
        if (intent.hasExtra(EXTRA_ACCOUNT)) {
            mAccount = Preferences.getPreferences(this).getAccount(intent.getStringExtra(EXTRA_ACCOUNT));
            
            // the account may not be found
            if (mAccount != null) {
                this.accountId = mAccount.getId();
            }
        }

        mProgressBar = (ProgressBar) findViewById(R.id.MailSentProgressBar);
        Button continueButton = (Button) findViewById(R.id.ContinueButton);
        mRetryButton = (Button) findViewById(R.id.retry);
        mMessageView = (TextView) findViewById(R.id.message_being_sent);

        txtUpsellingLink = (TextView) findViewById(R.id.txtUpsellingLink);
        txtUpsellingLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String serviceId = getString(R.string.message_sent_upselling_service_id);
                String partnerdata = getString(R.string.message_sent_upselling_link);
                if (mAccount != null) {
                    UASHelper.makeUasJump(MessageSentActivity.this, null, mAccount, partnerdata, serviceId);
                    trackerHelper.callTracker(TrackerSection.OVER_QUOTA_MAIL_TRIED_SENDING_TAPPED);
                } else {
                    Timber.wtf("Account is null in MessageSent ?");
                }
            }
        });
        // The string resource holds HTML, which is rendered as styled text.
        txtUpsellingLink.setText(Html.fromHtml(getString(R.string.message_compose_attachments_over_quota_notification_upselling2)));
        initializeAds();
        continueButton.setOnClickListener(this);
        mRetryButton.setOnClickListener(this);

        /*
         * The "Continue" button is usable and focused right away.
         */
        continueButton.setEnabled(true);
        continueButton.setFocusable(true);
        continueButton.requestFocus();
        trackerHelper.callTracker(TrackerSection.MAIL_SEND);

        // Only the code is restored here; onResume rebuilds the matching UI from it.
        if (savedInstanceState!=null) {
            sentState = savedInstanceState.getInt(SENDING_STATE_KEY);
        }
    }

    /**
     * Initializes the adFragment container.
     */
    protected void initializeAds() {
        AdFragment fragment = AdFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.sent_ad_fragment_container, fragment, "Ads/AdFragment").commit();
    }

    @Override
    protected void onResume() {

        super.onResume();

        /*
         * If device rotated while the message was being send we need to restore the label we set.
         */

        /**
         * This case is when the the resume came after creating the activity (like restart),
         * then we don't have the account value set. It will get it from the preferences.
         */
        if (mAccount == null) {
            // Events are matched against mAccount, so this fallback decides which account's
            // results are shown.
            mAccount = Preferences.getPreferences(this).getDefaultAccount();
        }

        // This replays the last result after recreation. Any other value keeps the in-progress
        // layout.
        switch (sentState) {

            case SENDING_SUCCESSFULLY:
                setSendingSuccessfullyUI();
                break;
            case SENDING_TEMPORARY_FAILED:
                setTemporaryFailedUI();
                break;
            case SENDING_OVER_QUOTA_REST:
                setOverQuotaRESTUI();
                break;
            case SENDING_GENERIC_ERROR:
                setGenericErrorUI();
                break;
            case SENDING_OVER_QUOTA_IMAP:
                mMessageView.setText(getString(R.string.message_sent_failed_over_quota_imap));
                mProgressBar.setVisibility(View.INVISIBLE);
                break;
            default:
                // do nothing
        }

        // The ad is shown again on every resume, targeted with the uid of accountId.
        AdFragment adFragment = (AdFragment) getSupportFragmentManager().findFragmentByTag("Ads/AdFragment");
        if (adFragment != null) {
            String accountUid = ConversionHelper.getInstance().getAccountUid(accountId);
            final AdvertisementHelper advertisementHelper = new AdvertisementHelper(accountUid);
            adFragment.displayAd(advertisementHelper.getAdConfiguration(this, this), advertisementHelper.getAdTargeting(this,getTrackerSource()));
        }

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SENDING_STATE_KEY, sentState);
    }

    @Override
    public void onClick(final View view) {

        // Any view other than retry, including continue, closes the screen.
        if (view.getId() == mRetryButton.getId()) {
            retrySend();
        } else {
            /*
             * Dismiss activity after the user clicks continue button.
             */
            finish();
        }
    }

    /**
     * Event handler for when account has successfully sent an email.
     *
     * @param messageSentCompletedEvent
     *         Event containing account that sent the email.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MessageSentCompletedEvent messageSentCompletedEvent) {

        // consume Sticky event
        EventBus.getDefault().removeStickyEvent(messageSentCompletedEvent);

        /*
         * If the event is not relevant for the account that answered. Discard
         * the event.
         */
        if (!isEventRelevant(messageSentCompletedEvent)) {
            // The sticky event was already removed above, so an event for another account is
            // dropped for later subscribers as well, not just skipped here.
            return;
        }

        setSendingSuccessfullyUI();
    }

    protected void setSendingSuccessfullyUI() {

        // sentState is set first so that onSaveInstanceState records this result.
        sentState= SENDING_SUCCESSFULLY;
        /*
         * Update the mail sent with a done message.
         */
        mMessageView.setText(getString(R.string.message_been_sent));

        mProgressBar.setVisibility(View.INVISIBLE);
        mRetryButton.setVisibility(View.GONE);

    }

    /**
     * Event handler for when the account failed sending the mail.
     *
     * @param messageSentFailedEvent
     *         Event containing account that failed sending the email and
     *         information about the error.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MessageSentFailedEvent messageSentFailedEvent) {

        // consume Sticky event
        EventBus.getDefault().removeStickyEvent(messageSentFailedEvent);

        /*
         * If the event is not relevant for the account that failed. Discard the
         * event.
         */
        if (!isEventRelevant(messageSentFailedEvent)) {
            return;
        }

        // Order matters: a message that matches both the temporary and the over-quota check is
        // treated as temporary.
        if (isSendingFailedTemporary(messageSentFailedEvent)) {
            setTemporaryFailedUI();
        } else if (isSendingFailedWithOverQuota(messageSentFailedEvent)) {
            if(messageSentFailedEvent.account.isUsingRestTransport()) {
                setOverQuotaRESTUI();
            } else {
                // sentState is set so that onResume restores this text after recreation.
                sentState = SENDING_OVER_QUOTA_IMAP;
                mMessageView.setText(getString(R.string.message_sent_failed_over_quota_imap));
            }
        } else {
            setGenericErrorUI();
        }
        // The progress bar is hidden on every failure path, including the IMAP over-quota one.
        mProgressBar.setVisibility(View.INVISIBLE);

    }

    protected void setGenericErrorUI() {

        sentState= SENDING_GENERIC_ERROR;
        /*
         * Update with a message informing the user that the email failed to be
         * sent.
         */
        mMessageView.setText(getString(R.string.message_sent_failed));

        mProgressBar.setVisibility(View.INVISIBLE);

    }

    protected void setOverQuotaRESTUI() {

        sentState= SENDING_OVER_QUOTA_REST;

        /*
         * Show the over quota failure message.
         */
        mMessageView.setText(getString(R.string.message_sent_failed_over_quota));

        mProgressBar.setVisibility(View.INVISIBLE);

        // The upselling link and its tracking happen only when upselling is possible.
        if (isUpsellingPossible()) {
            txtUpsellingLink.setVisibility(View.VISIBLE);
            trackerHelper.callTracker(TrackerSection.OVER_QUOTA_MAIL_TRIED_SENDING);
        }

    }

    /**
     * Checks if upselling can be offered.
     */
    protected boolean isUpsellingPossible() {
        return PaymailManager.isUpsellingPossible();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }

    protected void setTemporaryFailedUI() {

        sentState= SENDING_TEMPORARY_FAILED;
        /*
         * Update the mail sent with a labeled button that allows retry.
         */
        mMessageView.setText(getString(R.string.message_defered_sent));
        mRetryButton.setVisibility(View.VISIBLE);

        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks if the event is relevant.
     *
     * @param messageSentEvent
     *         The event contains information of which account has sent it's email and the result of the sending.
     *
     * @return True if the event was dispatch by the same account as the one we
     * are handling.
     */
    protected boolean isEventRelevant(final MessageSentEvent messageSentEvent) {
        // Equality is checked with equals on the event's account, so that account must not be
        // null.
        return messageSentEvent.account.equals(mAccount);
    }

    @SuppressLint("DefaultLocale")
    protected boolean isSendingFailedWithOverQuota(final MessageSentFailedEvent messageSentFailedEvent) {

        // The match ignores case, for example "Quota Exceeded for user" counts. A null
        // failureMessage gives false.
        return messageSentFailedEvent.failureMessage != null && messageSentFailedEvent.failureMessage.toLowerCase().contains("quota exceeded");
    }

    /**
     * Checks if the failure was temporary.
     *
     * @param messageSentFailedEvent
     *         The event describing the failed sending.
     *
     * @return True if it is a temporary failure. False otherwise.
     */
    protected boolean isSendingFailedTemporary(final MessageSentFailedEvent messageSentFailedEvent) {
        // The match is case-sensitive. "login failed", or a message holding both "Connection to"
        // and "refused" (such as "Connection to host refused"), counts as temporary. A null
        // message gives false.
        return
            messageSentFailedEvent.failureMessage != null &&
          (
            messageSentFailedEvent.failureMessage.contains("login failed") ||
          (
            messageSentFailedEvent.failureMessage.contains("Connection to") &&
            messageSentFailedEvent.failureMessage.contains("refused")
          ));
    }

    /**
     * Retry to send message by dispatching ServiceCommandFactory
     * #sendPendingMessages.
     */
    public void retrySend() {
        // Show progress again
        mProgressBar.setVisibility(View.VISIBLE);
        // Hide retry button and show the sending label
        mRetryButton.setVisibility(View.GONE);
        // Retrying shows the sending state again; the new result comes through the same sticky
        // events.
        mMessageView.setText(R.string.message_being_sent);
        sentState = 0;

        // Attempt to resend all pendingMessages
        ServiceCommandFactory.sendPendingMessages(mAccount.getUuid());

    }

    public String getTrackerSource() {
        return "mailsent";
    }


    @Override
    public float getProbability() {
        // The banner probability comes from config, and is 0 when the key is missing.
        return ConfigHandler.getFloat("banner.messagesent.enabled", 0.0F);
    }

    @Override
    public String getAditionPlacementId() {
        return ADITION_MAILSENT_ID;
    }


    @Override
    public String getScreenname() {
        return "mail_sent";
    }
}
