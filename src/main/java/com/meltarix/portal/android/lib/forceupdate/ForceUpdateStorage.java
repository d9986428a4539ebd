/*
 * Persists one update entry and the prompt state in a private SharedPreferences file used by both
 * the controller and the activity. The entry's version range, type, title and text are kept as
 * separate keys and rebuilt into a ForceUpdateResponse only when the required keys are present.
 * The next refresh time, next soft display time and don't-show-again flag share the same file, so
 * each clearStorage call resets them along with the entry.
 */
package com.meltarix.portal.android.lib.forceupdate;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.android.lib.forceupdate.network.ForceUpdateResponse;

public class ForceUpdateStorage {

    private static final String PREFS_NAME = "forceUpdatePrefs";
    private static final String UPDATE_DONT_SHOW_AGAIN = "forceUpdateDontShowAgain";
    private static final String UPDATE_MIN_VERSION = "forceUpdateMinVersion";
    private static final String UPDATE_MAX_VERSION = "forceUpdateMaxVersion";
    private static final String UPDATE_TYPE = "forceUpdateType";
    private static final String UPDATE_TITLE = "forceUpdateTitle";
    private static final String UPDATE_TEXT = "forceUpdateText";
    private static final String UPDATE_NEXT_DISPLAY = "forceUpdateNextDisplay";
    private static final String UPDATE_NEXT_REFRESH = "forceUpdateNextRefresh";

    private SharedPreferences sharedPreferences;

    public ForceUpdateStorage(final Context context) {
        this.sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Storing null or a different entry wipes the whole file first, so a new update starts with
     * don't-show-again off and both timers at 0; an equal entry is left alone and keeps them.
     */
    public void insertNewUpdate(final ForceUpdateResponse forceUpdateResponse) {
        if (forceUpdateResponse == null) {
            clearStorage();
        } else if (!forceUpdateResponse.equals(getForceUpdateResponse())) {
            // apply updates the in-memory preferences at once, so the clear has taken effect
            // before the editor below writes the new keys.
            clearStorage();

            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(UPDATE_MIN_VERSION, forceUpdateResponse.getFrom());
            editor.putInt(UPDATE_MAX_VERSION, forceUpdateResponse.getTo());
            editor.putString(UPDATE_TYPE, forceUpdateResponse.getUpdate().getType());
            editor.putString(UPDATE_TITLE, forceUpdateResponse.getUpdate().getTitle());
            editor.putString(UPDATE_TEXT, forceUpdateResponse.getUpdate().getText());
            editor.commit();
        }
    }

    /**
     * The stored entry is returned only when matchesVersion accepts currentVersion and the flag is
     * unset; a non-matching or missing entry clears the file, both timers included.
     */
    public ForceUpdateResponse getForceUpdateResponse(final int currentVersion) {
        final ForceUpdateResponse storedUpdate = getForceUpdateResponse();

        if (storedUpdate != null && storedUpdate.matchesVersion(currentVersion)) {
            // With the flag set, null is returned but the entry is kept, so a later equal download
            // does not reset the flag.
            if (sharedPreferences.getBoolean(UPDATE_DONT_SHOW_AGAIN, false)) {
                return null;
            } else {
                return storedUpdate;
            }
        } else {
            clearStorage();
            return null;
        }
    }

    public void setDontShowAgain(final boolean dontShowAgain) {
        sharedPreferences.edit().putBoolean(UPDATE_DONT_SHOW_AGAIN, dontShowAgain).apply();
    }

    public void setNextUpdateRefreshTime(final long refreshTime) {
        sharedPreferences.edit().putLong(UPDATE_NEXT_REFRESH, refreshTime).apply();
    }

    public void setNextSoftDisplayTime(final long displayTime) {
        sharedPreferences.edit().putLong(UPDATE_NEXT_DISPLAY, displayTime).apply();
    }

    /**
     * default value is "0" meaning that the next check should take place immediately
     */
    public long getNextUpdateRefreshTime() {
        return sharedPreferences.getLong(UPDATE_NEXT_REFRESH, 0);
    }

    /**
     * default value is "0" meaning that a soft update will be displayed immediately
     */
    public long getNextSoftDisplayTime() {
        return sharedPreferences.getLong(UPDATE_NEXT_DISPLAY, 0);
    }

    /**
     * Returns null unless configExists passes, so the 0 and null defaults are never used for the
     * required keys and only the title can come back null.
     */
    private ForceUpdateResponse getForceUpdateResponse() {
        ForceUpdateResponse response = null;

        if (configExists()) {
            response = new ForceUpdateResponse();
            final ForceUpdateResponse.Update update = new ForceUpdateResponse.Update();

            response.setFrom(sharedPreferences.getInt(UPDATE_MIN_VERSION, 0));
            response.setTo(sharedPreferences.getInt(UPDATE_MAX_VERSION, 0));
            update.setType(sharedPreferences.getString(UPDATE_TYPE, null));
            update.setTitle(sharedPreferences.getString(UPDATE_TITLE, null));
            update.setText(sharedPreferences.getString(UPDATE_TEXT, null));
            response.setUpdate(update);
        }

        return response;
    }

    public void clearStorage() {
        sharedPreferences.edit().clear().apply();
    }

    // the title is optional; storing a null title removes its key
    private boolean configExists() {
        return sharedPreferences.contains(UPDATE_TYPE) &&
                sharedPreferences.contains(UPDATE_TEXT) &&
                sharedPreferences.contains(UPDATE_MIN_VERSION) &&
                sharedPreferences.contains(UPDATE_MAX_VERSION);
    }
}
