package com.melletix.k9.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.service.UserActionServicePriority;

import timber.log.Timber;

/**
 * Schedules the periodic mail check and (re)starts push for the accounts. The check itself runs
 * as the POLL command of the user action service.
 */
public class MailService extends Service {
    private static final String ACTION_RESET = "com.melletix.k9.service.MailService.reset";
    private static final String ACTION_RESCHEDULE_POLL = "com.melletix.k9.service.MailService.reschedulePoll";
    private static final String ACTION_RESTART_PUSHERS = "com.melletix.k9.service.MailService.restartPushers";
    private static final String LAST_CHECK_END = "MailService.lastCheckEnd";

    /**
     * Reschedules the check and restarts push. The second argument is not used.
     */
    public static void actionReset(Context context, Integer wakeLockId) {
        start(context, ACTION_RESET);
    }

    public static void actionReschedulePoll(Context context, Integer wakeLockId) {
        start(context, ACTION_RESCHEDULE_POLL);
    }

    public static void actionRestartPushers(Context context, Integer wakeLockId) {
        start(context, ACTION_RESTART_PUSHERS);
    }

    private static void start(Context context, String action) {
        context.startService(new Intent(context, MailService.class).setAction(action));
    }

    /**
     * Remembers when a mail check ended; the next one is due an interval later.
     */
    public static void saveLastCheckEnd(MailApplication app) {
        Preferences.getPreferences(app).getPreferences().edit().putLong(LAST_CHECK_END, System.currentTimeMillis()).commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? ACTION_RESET : intent.getAction();
        if (ACTION_RESET.equals(action) || ACTION_RESCHEDULE_POLL.equals(action)) {
            reschedulePoll();
        }
        if (ACTION_RESET.equals(action) || ACTION_RESTART_PUSHERS.equals(action)) {
            restartPushers();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The next check is due the shortest check interval of the accounts after the last check
     * ended; without an interval no check is scheduled.
     */
    private void reschedulePoll() {
        int shortestInterval = -1;
        for (Account account : Preferences.getPreferences(this).getAvailableAccounts()) {
            int interval = account.getAutomaticCheckIntervalMinutes();
            if (interval > 0 && (shortestInterval == -1 || interval < shortestInterval)) {
                shortestInterval = interval;
            }
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent poll = new Intent(this, UserActionServicePriority.class).putExtra(UserActionServicePriority.COMMAND, UserActionServicePriority.POLL);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, poll, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        if (shortestInterval > 0) {
            SharedPreferences prefs = Preferences.getPreferences(this).getPreferences();
            long next = Math.max(prefs.getLong(LAST_CHECK_END, 0) + shortestInterval * 60000L, System.currentTimeMillis() + 60000L);
            alarmManager.set(AlarmManager.RTC_WAKEUP, next, pendingIntent);
            Timber.i("Next mail check at %d", next);
        }
    }

    /**
     * Sets up push anew for every account that has it switched on.
     */
    private void restartPushers() {
        for (Account account : Preferences.getPreferences(this).getAvailableAccounts()) {
            boolean pushEnabled = account.isUsingRestStore() ? account.isUsingRestPush() : account.getFolderPushMode() != Account.FolderMode.NONE;
            if (pushEnabled && account.getId() > 0) {
                ServiceCommandFactory.setupFolderPushing(account.getId());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
