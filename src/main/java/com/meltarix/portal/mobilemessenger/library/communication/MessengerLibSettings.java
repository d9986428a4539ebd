/*
 * Gives the host module system an Intent that opens LibPreferencesActivity from the supplied
 * context.
 */
package com.meltarix.portal.mobilemessenger.library.communication;

import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.android.lib.moduleintegrator.module.Settings;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibPreferencesActivity;

/**
 * Leads the host to the messenger's preferences screen.
 */
public class MessengerLibSettings implements Settings {
    @Override
    public Intent getIntentToSettingsActivity(Context context) {
        // The Intent is explicit, naming the activity class, and carries no extras.
        return new Intent(context, LibPreferencesActivity.class);
    }
}
