/*
 * Supplies application-wide objects that are built from one stored application context:
 * preferences, display metrics, a command factory and a force-update controller. Each provider is
 * marked @Singleton, and the context-taking providers receive the context as a parameter rather
 * than reading the field.
 */
package com.meltarix.portal.injection.modules;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.android.lib.forceupdate.ForceUpdateController;
import com.meltarix.portal.commands.mail.CommandFactory;

import javax.inject.Singleton;

public class ApplicationModule {

    private final Context applicationContext;

    public ApplicationModule(Context context) {
        // Keeps the application context, not the context passed in, so an Activity handed to the
        // constructor is not retained for the module's lifetime.
        applicationContext = context.getApplicationContext();
    }

    @Singleton
    Context provideApplicationContext() {
        return applicationContext;
    }

    @Singleton
    Preferences providePreferences(Context context) {
        return Preferences.getPreferences(context);
    }

    @Singleton
    DisplayMetrics provideDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    @Singleton
    CommandFactory provideCommandFactory() {
        return new CommandFactory();
    }

    @Singleton
    ForceUpdateController provideForceUpdateController(Context context) {
        String updateUrl = context.getResources().getString(R.string.forceUpdateUrl);
        long delayPeriod = DateUtils.DAY_IN_MILLIS;
        // The controller gets a one-day delay of 86,400,000 ms and a refresh period of 6 ×
        // 3,600,000 = 21,600,000 ms.
        long refreshPeriod = DateUtils.HOUR_IN_MILLIS * 6;
        return new ForceUpdateController(context, updateUrl, 402016, delayPeriod, refreshPeriod);
    }
}
