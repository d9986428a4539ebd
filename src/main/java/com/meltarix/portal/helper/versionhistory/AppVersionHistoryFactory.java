package com.meltarix.portal.helper.versionhistory;

import android.content.Context;

/**
 * Gives the version history of the app, with the running version as the latest entry.
 */
public interface AppVersionHistoryFactory {

    AppVersionHistory appVersionHistoryInfo(Context context);
}
