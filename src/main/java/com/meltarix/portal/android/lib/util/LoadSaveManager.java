/*
 * Wraps one SharedPreferences file, either the app's default preferences or a named private file,
 * with typed reads and writes. Each write or remove commits at once through a single editor
 * created in the constructor. Reads without a default return -1, -1.0f, "" or false when the key
 * is missing. The static helpers each build a short-lived instance on the default preferences.
 */
package com.meltarix.portal.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LoadSaveManager {

	private static final long INVALID_LONG = -1;
	private static final int INVALID_INT = -1;
	private static final float INVALID_FLOAT = -1.0f;
    public static final String PREFERENCES_GLOBAL = "PREFERENCES_GLOBAL";
    public static final String PREFS_LOGINTOKEN = "token";

	private final Context context;
	private final SharedPreferences preferences;
	/**
	 * One editor is reused for every write; getEditor hands out the same instance, so edits made
	 * through it are committed by the next writeSetting or removeKey as well.
	 */
	private final SharedPreferences.Editor editor;

	public static final String USERINFO_ETAG = "userinfo_etag";
	private static final String PREFS_ROOT_ETAG = "root_resource_etag";

	public LoadSaveManager(Context context) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
	}

    public LoadSaveManager(String prefsId, Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the named file readable only by this app.
        preferences = context.getSharedPreferences(prefsId, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }
	
	public void writeSetting(String key, final String value) {
		editor.putString(key, value);
		editor.commit();
	}
	public static void storeRootResourceETag(Context context, String eTag) {
		new LoadSaveManager(context).writeSetting(PREFS_ROOT_ETAG, eTag);
	}
	
	public static String getRootResourceETag(Context context) {
		// Returns "" when no ETag has been stored.
		return new LoadSaveManager(context).readString(PREFS_ROOT_ETAG, "");
	}
	
	/**
	 * Returns the editor to save certain data.
	 * <b>Notice that you need to call <code>commit</code> on your own</b>
	 * @return
	 * 		the editor to save certain data
	 */
	protected SharedPreferences.Editor getEditor() {
		return editor;
	}
	
	public void writeSetting(final String key, final long value) {
		editor.putLong(key, value);
		editor.commit();
	}
	
	public void writeSetting(final String key, final float value) {
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public void writeSetting(final String key, final boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

    public void writeSetting(final String key, final int value) {
        editor.putInt(key, value);
        editor.commit();
    }
    public String readString(final String key) {
        return preferences.getString(key, "");
    }

	public String readString(final String key, final String defaultString) {
		return preferences.getString(key, defaultString);
	}

	public long readLong(final String key) {
		// A stored -1 cannot be told apart from a missing key; use containsKey when that matters.
		return preferences.getLong(key, INVALID_LONG);
	}

	public long readLong(final String key, final long defValue) {
		return preferences.getLong(key, defValue);
	}

	public float readFloat(final String key) {
		return preferences.getFloat(key, INVALID_FLOAT);
	}

	public boolean readBoolean(final String key) {
		return preferences.getBoolean(key, false);
	}
	
	public boolean readBoolean(final String key, final boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

    public int readInt(final String key) {
        return preferences.getInt(key, INVALID_INT);
    }

    public int readInt(final String key, final int defValue) {
        return preferences.getInt(key, defValue);
    }

	
	public boolean containsKey(String key) {
		return preferences.contains(key);
	}
	
	public void removeKey(String key) {
		editor.remove(key);
		editor.commit();
	}
	
	public void removeAllKeys(){
		// Removes every key in this instance's file, so on the default preferences it also removes
		// the root ETag and login token.
		editor.clear().commit();
	}

	public static void clearLoginToken(Context context) {
		// Removed only from the default preferences.
		new LoadSaveManager(context).removeKey(PREFS_LOGINTOKEN);
	}
}
