/*
 * Builds the list of mail ids that backs the pager, then shows one MailViewFragment per id through
 * a state-keeping pager adapter. The ids come from the folder's mails when there is no search
 * query; the clicked mail alone is shown when it is not among them. The account comes from the
 * clicked mail's row and is used for key import, private key password handling and SmartDrive
 * uploads. Page changes are tracked as next or previous and forwarded to the newly shown fragment.
 * getCurrentFragment finds the shown page's fragment by matching its mail id, and several
 * callbacks use it to act on that page only.
 */
package com.meltarix.portal.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.android.pgp.openpgp.PGPKeyRingCollectionWrapper;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.event.PublicKeyAttachmentEvent;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.model.Query;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.mailview.MailViewFragment;
import com.meltarix.portal.ui.pgp.PrivateKeyPasswordHandler;
import com.meltarix.portal.ui.pgp.PublicKeyImportDialogFragment;
import com.meltarix.portal.ui.smartdrive.SmartDriveDialogFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Shows the mails of a folder one per page, starting with the clicked one (extras
 * "MailViewActivity.pagerSelectionFolderId", "MailViewActivity.ClickedMailId",
 * "MailViewActivity.Query"). With a search query only the clicked mail is shown.
 */
public class MailViewActivity extends BaseActivity
        implements SmartDriveDialogFragment.FileSelectActivityInterface, PrivateKeyPasswordHandler {

    static final String EXTRA_FOLDER_ID = "MailViewActivity.pagerSelectionFolderId";
    static final String EXTRA_MAIL_ID = "MailViewActivity.ClickedMailId";
    static final String EXTRA_QUERY = "MailViewActivity.Query";

    /**
     * Injected in onCreate before any tracking call.
     */
    @Inject
    Tracker trackerHelper;

    private ViewPager pager;
    private MailPagerAdapter adapter;
    /**
     * Page order equals list order; the adapter reads this list for its count and for each page's
     * mail id.
     */
    private final List<Long> mailIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the tracker is used below.
        ComponentProvider.getApplicationComponent().inject(this);
        setContentView(R.layout.mail_view_activity);

        // -1 is used when the extra is missing; the list check below then makes it the only page.
        long clickedMailId = getIntent().getLongExtra(EXTRA_MAIL_ID, -1);
        folderId = getIntent().getLongExtra(EXTRA_FOLDER_ID, FolderHelper.FOLDER_ID_INVALID);
        Query query = getIntent().getParcelableExtra(EXTRA_QUERY);
        // With a non-empty query the list stays empty here, which the next check turns into a
        // single page.
        if (query == null || query.isQueryEmpty()) {
            loadMailIds();
        }
        // Example: folder ids [7, 9, 12] and clicked id 9 keep all three pages; clicked id 20
        // gives the single page [20].
        if (!mailIds.contains(clickedMailId)) {
            mailIds.clear();
            mailIds.add(clickedMailId);
        }
        // The account is read from the mail row, not derived from the folder.
        accountId = findAccountId(clickedMailId);

        pager = (ViewPager) findViewById(R.id.mail_view_pager);
        adapter = new MailPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Never -1, because the clicked id is in the list after the check above.
        final int start = mailIds.indexOf(clickedMailId);
        // false jumps straight to the start page without a scroll animation.
        pager.setCurrentItem(start, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Starting from the initial page makes the first swipe compare against the right
            // position.
            private int lastPosition = start;

            @Override
            public void onPageSelected(int position) {
                // Example: from page 3 to 4 reports next, from 3 to 2 reports previous.
                trackerHelper.callTracker(position > lastPosition ? TrackerSection.MAILVIEW_NEXT : TrackerSection.MAILVIEW_PREVIOUS);
                lastPosition = position;
                // The page may not be created yet, in which case the fragment is not told.
                MailViewFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onPageSelected();
                }
            }
        });
        // Runs in every onCreate, so recreating the activity reports the view again.
        trackerHelper.callTracker(TrackerSection.MESSAGEVIEW);
    }

    private void loadMailIds() {
        Cursor mails = MailProviderClient.getAllMails(folderId, true, false, new String[] { "_id" });
        try {
            // A null cursor leaves the list empty.
            while (mails != null && mails.moveToNext()) {
                mailIds.add(mails.getLong(mails.getColumnIndex("_id")));
            }
        } finally {
            Io.closeQuietly(mails);
        }
    }

    private long findAccountId(long mailId) {
        Cursor mail = MailProviderClient.getMail(mailId, new String[] { "account_id" });
        try {
            // A missing cursor or no row gives the invalid account id.
            return mail != null && mail.moveToFirst() ? mail.getLong(mail.getColumnIndex("account_id")) : AccountHelper.ACCOUNT_ID_INVALID;
        } finally {
            Io.closeQuietly(mail);
        }
    }

    /**
     * The fragment of the page shown, or null before the pager has made it.
     */
    public MailViewFragment getCurrentFragment() {
        // Null until onCreate has set up the pager and adapter.
        if (pager == null || adapter == null) {
            return null;
        }
        // The adapter searches the added fragments instead of relying on a position index.
        return (MailViewFragment) adapter.instantiateItemIfPresent(pager.getCurrentItem());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * A tapped attachment holds a public key: its import is offered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PublicKeyAttachmentEvent event) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(event.getUri());
            // Only the first key ring is offered for import; an empty result shows nothing.
            List<PGPKeyRingWrapper> keyRings = PGPKeyRingCollectionWrapper.read(in).getKeyRings();
            if (!keyRings.isEmpty()) {
                PublicKeyImportDialogFragment.newInstance(accountId, keyRings.get(0))
                        .show(getSupportFragmentManager(), PublicKeyImportDialogFragment.TAG);
            }
        } catch (IOException e) {
            Timber.i(e, "Could not read the public key");
        } finally {
            Io.closeQuietly(in);
        }
    }

    @Override
    public void onPrivateKeyPasswordEntered(String password, boolean shouldSavePassword, boolean requestFeedback) {
        // The account delegate handles the password first, then only the page on screen is
        // decrypted.
        getPrivateKeyPasswordDelegate(accountId).onPrivateKeyPasswordEntered(password, shouldSavePassword, requestFeedback);
        MailViewFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.decrypt(password);
        }
    }

    @Override
    public void onNoPrivateKeyPasswordEntered(boolean requestFeedback) {
        // No page is decrypted when no password was given.
        getPrivateKeyPasswordDelegate(accountId).onNoPrivateKeyPasswordEntered(requestFeedback);
    }

    /**
     * A SmartDrive folder was chosen for an attachment: it is uploaded there.
     */
    @Override
    public void containerSelected(String containerUri, String fileBaseName, @Nullable String tempUri) {
        Account account = Preferences.getPreferences(this).getAccount(accountId);
        String baseUri = "";
        try {
            if (account != null && account.getRemoteStore() instanceof RESTStore) {
                PersonalAgentContext pacs = ((RESTStore) account.getRemoteStore()).getLoginLogic().getPacs();
                // The base stays empty for a null tempUri, one starting with http, or when no
                // login context exists; otherwise it is the mail service base plus a trailing
                // slash.
                if (pacs != null && tempUri != null && !tempUri.startsWith("http")) {
                    baseUri = pacs.getMailServiceBaseURI() + "/";
                }
            }
        } catch (MessagingException e) {
            Timber.w(e, "No mail service for the SmartDrive upload");
        }
        // The upload request goes to the user action performer with the account of the clicked
        // mail.
        getUserActionPerformer().pathSelected(this, containerUri, tempUri, baseUri, fileBaseName, accountId);
    }

    @Override
    public void fileSelected(String resourceKey, String name, long size) {
        // files are only picked from SmartDrive while writing a mail
    }

    @Override
    public String getScreenname() {
        return "mail_view";
    }

    /**
     * The state adapter removes off-screen fragments and keeps only their state, so the page on
     * screen is looked up by mail id.
     */
    private class MailPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Kept so instantiateItemIfPresent can search the manager's fragments.
         */
        private final FragmentManager fragmentManager;

        MailPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragmentManager = fragmentManager;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment for the mail id at that position.
            return MailViewFragment.newInstance(mailIds.get(position));
        }

        @Override
        public int getCount() {
            return mailIds.size();
        }

        /**
         * Neighbouring pages are added too, so the match is by mail id rather than by being the
         * first MailViewFragment; null when the page is not added.
         */
        Fragment instantiateItemIfPresent(int position) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof MailViewFragment && fragment.isAdded()
                        && ((MailViewFragment) fragment).getMailId() == mailIds.get(position)) {
                    return fragment;
                }
            }
            return null;
        }
    }
}
