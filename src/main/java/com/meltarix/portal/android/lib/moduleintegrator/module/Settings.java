package com.meltarix.portal.android.lib.moduleintegrator.module;

import android.content.Context;
import android.content.Intent;

/**
 * How the host opens a module's settings.
 */
public interface Settings {

    Intent getIntentToSettingsActivity(Context context);
}
