/*
 * Builds and pushes the RemoteViews for every placed instance of a mail widget, leaving the
 * layout, tracking section, list service, provider and configuration activity to subclasses. Each
 * update finds the widget ids of the subclass's provider, rebuilds each widget's views and asks
 * the host to reload the list, whose rows come from the RemoteViewsService named by
 * getRemoteViewServiceClass. buildRemoteViews chooses between a working mail list and the
 * subclass's configure prompt, based on the stored AppWidgetConfiguration and the available
 * accounts. Intents carry a per-widget content URI so each widget's adapter and PendingIntents
 * stay distinct, and removal deletes the stored configuration and sends a tracking event.
 */
package com.meltarix.portal.ui.appwidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.activity.Accounts;
import com.meltarix.portal.helper.IntentBuilder;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetConfiguration;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetController;

import javax.inject.Inject;

import timber.log.Timber;

public abstract class AbstractAppWidgetUpdater {

    /**
     * Application context, used to reach AppWidgetManager, resources and preferences and to build
     * intents; it is set by injection in the constructor.
     */
    @SuppressWarnings("WeakerAccess")
    @Inject
    protected Context context;

    /**
     * Source of per-widget configuration: read in buildRemoteViews and deleted in
     * removeWidgetConfiguration.
     */
    @SuppressWarnings("WeakerAccess")
    @Inject
    protected AppWidgetController appWidgetController;

    /**
     * Receives one tracking call for each removed widget.
     */
    @SuppressWarnings("WeakerAccess")
    @Inject
    protected Tracker trackerHelper;

    public AbstractAppWidgetUpdater(){
        // Field injection runs here, so context, controller and tracker are set before any other
        // method of the instance can run.
        ComponentProvider.getApplicationComponent().inject(this);
    }

    /**
     * Refreshes every placed instance of the subclass's provider, and does nothing when the
     * manager is unavailable or no instance exists.
     */
    public void updateWholeWidget(){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null){
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, getAppWidgetProviderClass())
            );
            if (appWidgetIds != null && appWidgetIds.length != 0) {
                updateWholeWidget(appWidgetManager, appWidgetIds);
            }
        }
    }

    public void updateWholeWidget(AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWholeWidget(appWidgetManager, appWidgetId);
        }
    }

    /**
     * Update View containing list of emails and text-content saying:
     * 'Please configure' 'Your inbox is empty'
     */
    public void updateWholeWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
        // On every SDK level except JELLY_BEAN the widget is first reset by passing null views,
        // and only then are the full views sent.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN) {
            // Clear the widget before setting the new views
            appWidgetManager.updateAppWidget(appWidgetId, null);
        }

        RemoteViews remoteViews = buildRemoteViews(appWidgetId);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        // Makes the host call onDataSetChanged on the list's RemoteViewsFactory, so the rows are
        // queried again even when the adapter intent is unchanged.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        Timber.d("#updateWholeWidget: updated appWidgets content. " + appWidgetId);
    }

    /**
     * Lighter refresh: leaves each widget's RemoteViews as they are and only asks the host to
     * reload the list rows of every instance.
     */
    public void updateListView(){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null) {
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, getAppWidgetProviderClass())
            );

            if (appWidgetIds != null && appWidgetIds.length != 0) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
            }
        }
    }

    public void removeWidgetConfiguration(int[] appWidgetIds){
        for (int appWidgetId : appWidgetIds) {
            removeWidgetConfiguration(appWidgetId);
        }
    }

    /**
     * Deletes the stored configuration of one widget and sends one removal tracking event with the
     * subclass's section, passing null as the tracker's first argument.
     */
    public void removeWidgetConfiguration(int appWidgetId) {
        appWidgetController.deleteConfig(appWidgetId);
        trackerHelper.callEnhancedTracker(null, getAppWidgetTrackerSectionRemove());
    }

    protected abstract TrackerSection getAppWidgetTrackerSectionRemove();

    protected abstract void displayShouldConfigure(RemoteViews remoteViews, int appWidgetId);

    /**
     * Starts from the subclass's layout and fills it either as a working list or as the configure
     * prompt. The list is used only when a configuration exists, at least one account is available
     * and accountIsValid accepts it; for example, a widget with a stored config but zero available
     * accounts shows the configure prompt.
     */
    protected RemoteViews buildRemoteViews(int appWidgetId){
        RemoteViews remoteViews = getRemoteViewsFromLayout();
        AppWidgetConfiguration appWidgetConfiguration = appWidgetController.getConfig(appWidgetId);
        if (appWidgetConfiguration != null && getAvailableAccountsSize() != 0  && accountIsValid(appWidgetConfiguration)){
            setUpWidget(remoteViews, appWidgetConfiguration, appWidgetId);
            Timber.d("appwidget config is valid " + appWidgetId);
        }else {
            Timber.d("appwidget no accounts or no config " + appWidgetId);
            displayShouldConfigure(remoteViews, appWidgetId);
        }
        return remoteViews;
    }

    /**
     * Unified-inbox widgets and single-folder widgets get different setup from the subclass, but
     * both share the list wiring in setRemoteViewIntent.
     */
    private void setUpWidget(RemoteViews remoteViews, AppWidgetConfiguration appWidgetConfiguration, int appWidgetId) {
        if (isUnifiedInbox(appWidgetConfiguration)) {
            setUpUnifiedFolderAppWidget(remoteViews);
        } else {
            setUpFolderSpecificAppWidget(remoteViews, appWidgetConfiguration, appWidgetId);
        }
        setRemoteViewIntent(appWidgetId, remoteViews);
    }

    protected abstract RemoteViews getRemoteViewsFromLayout();

    protected abstract void setUpFolderSpecificAppWidget(RemoteViews remoteViews,
                                                         AppWidgetConfiguration appWidgetConfiguration,
                                                         int appWidgetId);

    protected abstract void setUpUnifiedFolderAppWidget(RemoteViews remoteViews);

    /**
     * Request code 0 and no flags: widgets stay apart only because callers set a distinct data
     * URI, since intents that differ only in extras match the same PendingIntent.
     */
    protected PendingIntent convertIntentToPending(Intent intent){
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    private int getAvailableAccountsSize() {
        return Preferences.getPreferences(context).getAvailableAccounts().size();
    }

    private boolean isUnifiedInbox(AppWidgetConfiguration appWidgetConfiguration) {
        return appWidgetConfiguration.getAccountId() == AppWidgetConfiguration.UNIFIED_INBOX_ACCOUNT_ID;
    }

    private void setRemoteViewIntent(int appWidgetId, RemoteViews remoteViews) {
        // When the adapter has no rows the host shows widget_empty instead, which carries the
        // empty-list text and opens the Accounts activity when tapped.
        remoteViews.setEmptyView(R.id.widget_list, R.id.widget_empty);
        remoteViews.setTextViewText(R.id.widget_empty, context.getResources().getText(R.string.txtMailListIsEmpty));
        remoteViews.setOnClickPendingIntent(R.id.widget_empty, getDefaultPendingIntent());

        // The data URI, e.g. content:7 for widget 7, is what AbstractRemoteViewFactory parses back
        // into the widget id; it also keeps each widget's adapter intent distinct.
        Intent intent = new Intent(context, getRemoteViewServiceClass());
        intent.setData(getUniqueContent(appWidgetId));
        remoteViews.setRemoteAdapter(R.id.widget_list, intent);

        // Row clicks merge this template with the fill-in intent each row sets in
        // AbstractRemoteViewFactory.getViewAt; the task stack places the parent activities of
        // Accounts behind the opened screen.
        Intent clickIntentTemplate = new Intent(context, Accounts.class);
        PendingIntent clickPendingIntentTemplate = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(clickIntentTemplate)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.widget_list, clickPendingIntentTemplate);
    }

    protected abstract Class<? extends RemoteViewsService> getRemoteViewServiceClass();

    protected abstract Class<? extends android.appwidget.AppWidgetProvider> getAppWidgetProviderClass();

    /**
     * A unified-inbox configuration is accepted outright only with two or more available accounts;
     * in any other case the configured account id must resolve to an existing account, so a
     * unified config with one account falls back to that lookup.
     */
    private boolean accountIsValid(AppWidgetConfiguration appWidgetConfiguration) {
        return (isUnifiedInbox(appWidgetConfiguration) && getAvailableAccountsSize() >= 2) || getAccount(appWidgetConfiguration) != null;
    }

    protected Account getAccount(AppWidgetConfiguration appWidgetConfiguration){
        return Preferences.getPreferences(context).getAccount(appWidgetConfiguration.getAccountId());
    }

    /**
     * Passes -1 where the row intent passes a message id, and tags the intent with
     * content:<widget>_<folder>, e.g. content:7_3, so folder intents of different widgets and
     * folders do not collapse into one PendingIntent.
     */
    protected Intent getFolderIntent(Context context, Account account, String folder, int appWidgetId, int folderId) {
        return IntentBuilder.createIntentOpenFromIntentOrWidget(context, account, folder, -1L, false).setData(getUniqueContent(appWidgetId, folderId));
    }

    protected PendingIntent getDefaultPendingIntent() {
        return convertIntentToPending(new Intent(context, Accounts.class));
    }

    /**
     * With a null account the compose intent uses the default account from preferences.
     */
    protected PendingIntent getComposePendingIntent(Account account){
        Intent composeIntent = IntentBuilder.compose(context, getDefaultAccountIfNull(account));
        return convertIntentToPending(composeIntent);
    }

    protected Account getDefaultAccountIfNull(Account account){
        Account accountDefault;
        if (account == null) {
            accountDefault = Preferences.getPreferences(context).getDefaultAccount();
        } else {
            accountDefault = account;
        }
        return accountDefault;
    }

    /**
     * Opens the subclass's configuration activity for this widget; the id travels both as the
     * standard AppWidgetManager extra and in the data URI, and CLEAR_TOP with SINGLE_TOP reuses an
     * existing instance of that activity in the task instead of stacking a new one.
     */
    protected PendingIntent getConfigurationPendingIntent(int appWidgetId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, null, context, getConfigurationActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle extras = new Bundle();
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtras(extras);
        intent.setData(getUniqueContent(appWidgetId));
        return convertIntentToPending(intent);
    }

    protected abstract Class<? extends Activity> getConfigurationActivityClass();


    /**
     * Produces content:<id>, whose scheme-specific part is the bare id so the row factory can
     * parse it with Integer.valueOf.
     */
    private Uri getUniqueContent(int appWidgetId) {
        return Uri.fromParts("content", String.valueOf(appWidgetId), null);
    }

    private Uri getUniqueContent(int appWidgetId, int folderId) {
        return Uri.fromParts("content", appWidgetId + "_" + folderId, null);

    }

}
