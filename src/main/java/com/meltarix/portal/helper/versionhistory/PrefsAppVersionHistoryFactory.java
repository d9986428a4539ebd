package com.meltarix.portal.helper.versionhistory;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.BuildConfig;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.iterables.CsvIterable;

/**
 * An {@link AppVersionHistoryFactory} that stores the history of version number in the app's shared preferences under
 * the key `version_history`.
 *
 */
public final class PrefsAppVersionHistoryFactory implements AppVersionHistoryFactory {

    private final int MAX_VERSIONS = 10;

    private final char SEPARATOR = ',';

    private final String KEY_VERSIONS = "version_history";

    @Override
    public AppVersionHistory appVersionHistoryInfo(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("app_versions", Context.MODE_PRIVATE);
        // With nothing stored, the default "0" parses to [0]. On first run the history becomes [0,
        // current], so previousVersion() returns 0.
        final String versionsString = prefs.getString(KEY_VERSIONS, "0");

        // parse current version history
        final List<Integer> history = new ArrayList<>(MAX_VERSIONS);
        for (String versionString : new CsvIterable(versionsString, SEPARATOR)) {
            // Dropping the oldest entry before each add keeps at most MAX_VERSIONS entries, even
            // if more were stored.
            if (history.size() == MAX_VERSIONS) {
                // make space
                history.remove(0);
            }
            try {
                history.add(Integer.parseInt(versionString));
            }
            catch (NumberFormatException e) {
                // A stored entry that is not an integer fails the whole call instead of being
                // skipped.
                throw new RuntimeException("Illegal number in version history.", e);
            }
        }

        // append current version number to history, if it isn't already there
        final int currentVersion = BuildConfig.VERSION_CODE;
        // Relaunching the same version neither appends nor rewrites the stored string.
        if (history.size() == 0 || history.get(history.size() - 1) != currentVersion) {
            if (history.size() == MAX_VERSIONS) {
                history.remove(0);
            }
            history.add(currentVersion);

            // update history
            final StringBuilder sb = new StringBuilder(history.size() * 7);

            // use separator only between elements; okay not very efficient but not critical either
            boolean first = true;
            for (Integer version : history) {
                if (first) {
                    first = false;
                }
                else {
                    sb.append(SEPARATOR);
                }
                sb.append(version.toString());
            }
            // apply() writes asynchronously. The returned history comes from the in-memory list,
            // not from the preferences.
            prefs.edit().putString(KEY_VERSIONS, sb.toString()).apply();
        }

        return new BasicAppVersionHistory(history);
    }

}
