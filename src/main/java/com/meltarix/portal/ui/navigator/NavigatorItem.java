/*
 * Parses one JSON object into a navigator entry: title, action URI, the active icon URI for the
 * current screen density, an optional minimum SDK version, optional install-dialog texts and a
 * free-user flag. The density is resolved once at parse time from the activity's display, so
 * iconActive keeps that choice for the item's lifetime. The action's scheme drives isActive and
 * isRunningApp; for app URIs the host is treated as a package name. The icon's cache file sits in
 * the shared navigator cache directory and is named by the MD5 of the icon URI.
 */
package com.meltarix.portal.ui.navigator;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.meltarix.portal.android.lib.util.UiStringUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A single entry of the navigator, parsed from its JSON configuration.
 */
public class NavigatorItem {
		
	private static final String JSON_KEY_TITLE = "title";
	private static final String JSON_KEY_INSTALL = "install";
	private static final String JSON_KEY_SDK_VERSION = "minimumSdkVersion";
	private static final String JSON_KEY_FREE_ONLY = "onlyForFreeUser";
	private static final String JSON_KEY_ACTION = "action";
	private static final String JSON_KEY_ICON = "icon";
	private static final String JSON_KEY_ACTIVE = "active";
	private static final String JSON_KEY_MDPI = "mdpi";
	private static final String JSON_KEY_HDPI = "hdpi";
	private static final String JSON_KEY_XHDPI = "xhdpi";
	private static final String JSON_KEY_XXHDPI = "xxhdpi";
	private static final String JSON_KEY_TEXT = "text";
	
	public static final String SCHEME_APP = "app"; 
	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_HTTPS = "https";
	public static final String SCHEME_JUMP = "jump";
	
	private Uri action;
	private Uri iconActive;
	private String installText;
	private String installTitle;
	private String title;
	private int sdkVersion;
	private boolean freeUserOnly;

	private NavigatorItem() {
	}

	/**
	 * Returns null for a null object. The title, action and icon.active.<density key> are
	 * required, so a missing one throws JSONException. For example, on a 320 dpi screen the key is
	 * xhdpi, and an icon object without xhdpi fails the whole item even if mdpi is present.
	 */
	public static NavigatorItem create(Activity activity, JSONObject aJsonObject) throws JSONException {
		final NavigatorItem result;
		if (aJsonObject == null) {
			result = null;
		} else {
			result = new NavigatorItem();
			result.title = aJsonObject.getString(JSON_KEY_TITLE);
			result.action = Uri.parse(aJsonObject.getString(JSON_KEY_ACTION));
			JSONObject iconObject = aJsonObject.getJSONObject(JSON_KEY_ICON);

			final String densityJsonKey = getDensityJsonKey(activity);

			JSONObject iconActiveObject = iconObject.getJSONObject(JSON_KEY_ACTIVE);
			result.iconActive = Uri.parse(iconActiveObject.getString(densityJsonKey));

			// An absent minimumSdkVersion is stored as 0.
			if (aJsonObject.has(JSON_KEY_SDK_VERSION)) {
				result.sdkVersion = aJsonObject.getInt(JSON_KEY_SDK_VERSION);
			} else {
				result.sdkVersion = 0;
			}
			
			// If install is present, both its title and text must exist. Without it, both dialog
			// strings stay null.
			if (aJsonObject.has(JSON_KEY_INSTALL)) {
				JSONObject installObject = aJsonObject.getJSONObject(JSON_KEY_INSTALL);
				result.installTitle = installObject.getString(JSON_KEY_TITLE);
				result.installText = installObject.getString(JSON_KEY_TEXT);
			}
			
			// A missing key short-circuits to false, so getBoolean only runs when the key exists.
			result.freeUserOnly = aJsonObject.has(JSON_KEY_FREE_ONLY) && aJsonObject.getBoolean(JSON_KEY_FREE_ONLY);
		}
		return result;
	}

	public Uri getAction() {
		return action;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public boolean isForFreeOnly() {
		return this.freeUserOnly;
	}
	
	public String getInstallDialogTitle() {
		return this.installTitle;
	}

	public String getInstallDialogText() {
		return this.installText;
	}
	
	public int getMinimumSdkVersion() {
		return this.sdkVersion;
	}

	public boolean isActive(Context context) {
		boolean result = false;
		if (this.action.getScheme().equals(SCHEME_APP)) {
			final PackageManager packageManager = context.getPackageManager();
			try {
				packageManager.getPackageInfo(this.action.getHost(), 0);
			} catch (PackageManager.NameNotFoundException exception) {
				Timber.i(exception, "Could not find app for this action");
				return result;
			} 
		}
		
		result = true;
		return result;
	}
	
	/**
	 * True only when the action is an app URI whose host equals this application's own package
	 * name.
	 */
	public boolean isRunningApp(Context context) {
		boolean result;
		if (this.action.getScheme().equals(SCHEME_APP)) {
			final String targetedAppPackageName = this.action.getHost();
			final String runningAppPackageName = context.getPackageName();
			result = runningAppPackageName.equals(targetedAppPackageName);
		} else {
			result = false;
		}
		
		return result;
	}

	
	/**
	 * Because the MD5 of the icon URI string is used as the file name, each distinct icon URI maps
	 * to its own file in the navigator cache directory.
	 */
	public File getCurrentIconFile(Context context) {
		File dir = NavigatorHelper.getCacheDirectory(context);
		Uri uri = getCurrentIconUri(context);
		return new File(dir, UiStringUtils.md5(uri.toString()));
	}

	/**
	 * Returns the URI picked for the display density when the item was parsed.
	 */
	public Uri getCurrentIconUri(Context context) {
		return this.iconActive;
	}

	/**
	 * Get the JSON key of the icon matching the screen density.
	 * 
	 * @return "mdpi", "hdpi", "xhdpi" or "xxhdpi"
	 */
	private static String getDensityJsonKey(Activity activity) {
		final String result;
		final int densityDpi = getDensityDpi(activity);
		// Only exact densities of 240, 320 and 480 dpi get their own key. Any other value, for
		// example 213 or 640, falls back to mdpi.
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			result = JSON_KEY_HDPI;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			result = JSON_KEY_XHDPI;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			result = JSON_KEY_XXHDPI;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
		case DisplayMetrics.DENSITY_LOW:
		default:
			result = JSON_KEY_MDPI;
			break;
		}

		return result;
	}

	private static int getDensityDpi(Activity activity) {
		int density;
		// When the activity has no window manager, medium density is assumed, which maps to mdpi.
		if (activity.getWindowManager() == null) {
			density = DisplayMetrics.DENSITY_MEDIUM;
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			density = metrics.densityDpi;
		}

		return density;
	}
}
