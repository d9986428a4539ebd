/*
 * Runs the shared flow that sets up a home screen widget for one folder of a mail account or for
 * the unified inbox. onCreate reads the widget id, then onPostCreate shows the account list or the
 * folder list, and those fragments report back through the listener interfaces. A folder or
 * unified inbox choice leads to finishConfiguration, which stores the configuration, redraws the
 * widget, records tracking and returns RESULT_OK to the widget host. Subclasses supply the stored
 * configuration, the tracking section and the redraw.
 */
package com.meltarix.portal.ui.appwidget.config;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.activity.Accounts;
import com.meltarix.portal.helper.MailboxRefreshHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetConfiguration;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetController;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.util.Collection;

import javax.inject.Inject;

import timber.log.Timber;

public abstract class AbstractAppWidgetConfigurationActivity extends BaseActivity
        implements AppWidgetAccountConfigFragment.OnAccountSelectedListener,
        AppWidgetFolderConfigFragment.OnFolderSelectedListener,
        AppWidgetFolderConfigFragment.AppConfigActivityInterface {

    /**
     * These are the bundle keys that onSaveInstanceState uses to keep the selection, so a
     * recreated activity resumes at the same step.
     */
    public static final String ACCOUNT_ID_KEY = "account_id";
    public static final String FOLDER_ID_KEY = "folder_id";
    public static final String APP_WIDGET_ID_KEY = "appWidget_id";

    @Inject
    Tracker trackerHelper;

    /**
     * Stays 0, the platform's invalid widget id, when neither the intent extras nor saved state
     * supply one.
     */
    protected int appWidgetId;

    /**
     * 0 means no account has been chosen yet; onPostCreate uses this to pick the account step.
     */
    protected long accountId = 0;

    protected long folderId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentProvider.getApplicationComponent().inject(this);

        setContentView(R.layout.app_widget_config_activity);
        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        // Saved state overrides the intent values, so the chosen account, folder and widget
        // survive rotation.
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getLong(ACCOUNT_ID_KEY);
            folderId = savedInstanceState.getLong(FOLDER_ID_KEY);
            appWidgetId = savedInstanceState.getInt(APP_WIDGET_ID_KEY);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // With no accounts there is nothing to configure, so the account setup screen opens and
        // this activity ends without setting a result.
        Collection<Account> accounts = Preferences.getPreferences(this).getAvailableAccounts();
        if (accounts.size() == 0) {
            Intent intent = new Intent(this, Accounts.class);
            startActivity(intent);
            finish();
        } else {

            /*
             * If only a single account exists, go to folder selection
             * right away.
             */
            if (accounts.size() == 1) {
                // The loop runs once and takes the only account's id: a sole account with id 7
                // sets accountId to 7, and the folder list opens directly.
                for (Account currentAccount : accounts) {
                    accountId = currentAccount.getId();
                }
            }

            /*
             * If no account is selected, display account selection screen. Otherwise, display folder
             * selection screen.
             */
            if (accountId == 0) {
                // This also runs after recreation, so a restored non-zero accountId reopens the
                // folder step rather than the account step.
                startAccountSelection();
            } else {
                startFolderSelection();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(ACCOUNT_ID_KEY, accountId);
        outState.putLong(FOLDER_ID_KEY, folderId);
        outState.putInt(APP_WIDGET_ID_KEY, appWidgetId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        ActionBar actionBar = getSupportActionBar();
        // Home and up are turned off, so the screen can only be left with the abort button, back,
        // or a finished choice.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        getToolbar().setBackgroundColor(getResources().getColor(R.color.appWidgetToolbarColor));
    }

    void setToolbarTitle(String string) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(string);
        }
    }

    /**
     * The folder fragment's loader reads this to limit its folder query to the chosen account.
     */
    @Override
    public long getSelectedAccountId() {
        return accountId;
    }

    private void startAccountSelection() {
        setToolbarTitle(getResources().getString(R.string.app_widget_select_account));

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, AppWidgetAccountConfigFragment.newInstance(),
                        AppWidgetAccountConfigFragment.TAG)
                .commit();
    }

    private void startFolderSelection() {
        setToolbarTitle(getResources().getString(R.string.choose_folder_title));

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, AppWidgetFolderConfigFragment.newInstance(),
                        AppWidgetFolderConfigFragment.TAG)
                .commit();
    }

    /**
     * Stores the configuration before asking the subclass to redraw the widget, then records the
     * tracking event and hands the result back.
     */
    private void finishConfiguration() {
        saveAppWidgetConfiguration();
        updateAppWidget();
        trackerHelper.callEnhancedTracker(getScreenname(), accountId, getAppWidgetTrackerSectionAdded());
        finishActivity();
    }

    private void saveAppWidgetConfiguration() {
        AppWidgetController appWidgetController = new AppWidgetController();
        AppWidgetConfiguration appWidgetConfiguration = buildAppWidgetConfiguration(
                appWidgetId, (int) accountId, (int) folderId
        );
        appWidgetController.saveConfig(appWidgetConfiguration);
    }

    private void finishActivity() {
        // A RESULT_OK result carrying EXTRA_APPWIDGET_ID tells the widget host to keep the widget;
        // without it, the host treats the setup as cancelled.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @OnClick(R.id.abortButton)
    public void abortWidgetSetup(View view) {
        onBackPressed();
    }

    @Override
    public void onAccountSelected(long accountId) {
        Timber.d("onAccountSelected: " + accountId);
        this.accountId = accountId;
        startFolderSelection();
    }

    @Override
    public void onUnifiedInboxSelected() {
        // account id used for the unified inbox
        accountId = AppWidgetConfiguration.UNIFIED_INBOX_ACCOUNT_ID;
        // The folder step is skipped; folderId keeps its current value, which is 0 unless saved
        // state restored one.
        finishConfiguration();
    }

    @Override
    public void onFolderSelected(long folderId) {
        Timber.d("onFolderSelected: " + folderId);
        this.folderId = folderId;

        // Starts a refresh of the chosen folder; when a refresh actually starts, the provider
        // marks the folder as refreshing.
        boolean isRefreshing = MailboxRefreshHelper.refreshMailBox(getApplicationContext(), accountId, folderId, false, true, false);
        if (isRefreshing) {
            MailProviderClient.updateFolderCurrentlyRefreshing(folderId, true);
        }

        finishConfiguration();
    }

    protected abstract AppWidgetConfiguration buildAppWidgetConfiguration(int appWidgetId, int accountId, int folderId);

    protected abstract TrackerSection getAppWidgetTrackerSectionAdded();

    protected abstract void updateAppWidget();

}
