package com.meltarix.portal.ui.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.ui.appwidget.config.AppWidgetConfigurationActivity;
import com.meltarix.portal.ui.appwidget.config.CompactAppWidgetConfigurationActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class, shadows = AppWidgetJobsTest.WidgetHost.class)
public class AppWidgetJobsTest {

    @Test
    public void widgetsShowTheConfiguredFolderAndFollowRefreshes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = MailJobs.newUser();
        MailJobs.deliver(email, "First widget mail");
        MailJobs.logIn(email);
        MailJobs.waitFor(() -> count(MailProviderClient.getInboxMailsWithoutAds()) == 1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // like a launcher, the host inflates the widget's views anew on each update (and so binds its list adapters)
        widgets.setAlwaysRecreateViewsDuringUpdate(true);

        // the launcher places both widgets: unconfigured they ask to be configured, then their configuration screens run
        int list = widgets.createWidget(AppWidgetProvider.class, R.layout.app_widget_layout);
        int compact = widgets.createWidget(CompactAppWidgetProvider.class, R.layout.app_widget_compact_layout);
        assertEquals(app.getString(R.string.app_widget_reconfigure), text(widgets.getViewFor(list), R.id.widget_empty));
        configure(AppWidgetConfigurationActivity.class, list);
        configure(CompactAppWidgetConfigurationActivity.class, compact);
        assertEquals(email, text(widgets.getViewFor(list), R.id.widget_accountname));
        assertEquals(View.VISIBLE, widgets.getViewFor(compact).findViewById(R.id.list_button).getVisibility());

        // the widget host binds each list to the service the widget names and shows its rows
        RemoteViewsService.RemoteViewsFactory listRows = rows(widgets.getViewFor(list));
        RemoteViewsService.RemoteViewsFactory compactRows = rows(widgets.getViewFor(compact));
        assertEquals("First widget mail", text(listRows.getViewAt(0).apply(app, new FrameLayout(app)), R.id.txtSubject));
        assertEquals("First widget mail", text(compactRows.getViewAt(0).apply(app, new FrameLayout(app)), R.id.txtSubject));

        WidgetHost.lists.put(list, listRows);
        WidgetHost.lists.put(compact, compactRows);

        // a new mail arrives and is pushed; the host reloads the rows it is told to
        Account account = Preferences.getPreferences(app).getAccounts()[0];
        ServerMailbox.pushed(app, account.getUuid(), () -> {
            MailJobs.deliver(email, "Second widget mail");
            return null;
        });
        assertEquals(2, listRows.getCount());
        assertEquals("Second widget mail", text(compactRows.getViewAt(0).apply(app, new FrameLayout(app)), R.id.txtSubject));

        // removing the account sends the complete refresh: both widgets ask to be configured again
        AccountHelper.removeAccount(app, account);
        MailJobs.settle();
        assertEquals(app.getString(R.string.app_widget_reconfigure), text(widgets.getViewFor(list), R.id.widget_empty));
        assertEquals(app.getString(R.string.app_widget_reconfigure), text(widgets.getViewFor(compact), R.id.widget_empty));
    }

    /**
     * The widget host: as on a device, an update with no views (which clears a widget before it is redrawn) is taken,
     * and a widget's list told its data changed reloads its rows.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        static final Map<Integer, RemoteViewsService.RemoteViewsFactory> lists = new HashMap<>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            for (int id : appWidgetIds) {
                if (viewId == R.id.widget_list && lists.containsKey(id)) {
                    lists.get(id).onDataSetChanged();
                }
            }
        }

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            if (views != null) {
                super.updateAppWidget(appWidgetId, views);
            }
        }
    }

    /** The launcher starts the widget's configuration screen; the user taps the inbox. */
    private static void configure(Class<? extends Activity> screen, int widgetId) {
        Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        MailJobs.settle();
        View inbox = find(activity.getWindow().getDecorView(), "Inbox");
        while (!(inbox.getParent() instanceof android.widget.ListView)) {
            inbox = (View) inbox.getParent();
        }
        inbox.findViewById(R.id.layFolder).performClick();
        MailJobs.settle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** What the widget host does with a list's remote adapter: binds the named service and asks it for the rows. */
    private static RemoteViewsService.RemoteViewsFactory rows(View widget) throws Exception {
        Object adapter = ReflectionHelpers.getField(widget.findViewById(R.id.widget_list), "mRemoteAdapter");
        Intent intent = ReflectionHelpers.callInstanceMethod(adapter, "getRemoteViewsServiceIntent");
        RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class), intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private static int count(android.database.Cursor cursor) {
        try {
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
