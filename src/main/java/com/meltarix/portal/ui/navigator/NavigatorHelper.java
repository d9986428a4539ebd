package com.meltarix.portal.ui.navigator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import timber.log.Timber;

/**
 * Static helpers for store intents, the icon cache folder, and fetching and writing bytes.
 */
public final class NavigatorHelper {

	private NavigatorHelper() {
	}

	/**
	 * Get the update intent for a given package. It is tried to open an already
	 * installed android market first. If this does not work, the vendor app store
	 * is tried, first by its URI scheme, then by its launch intent. If all of
	 * this fails the google play store website is opened.
	 * 
	 * Launch-Mode for activity: none
	 * 
	 * @return The intent to open the market of your choice
	 */
	public static Intent getUpdateIntent(Context aContext, String aPackageName) {
		// Fallback order: market scheme, vendor store URI, vendor store launch intent, then the
		// store website. A step is kept only if some activity resolves it.
		Intent intent;
		try {
			Intent marketIntent = getUpdateIntentAndroidMarket(aPackageName);
			intent = marketIntent;
			PackageManager packageManager = aContext.getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
			if (list.size() == 0) {
				// try the vendor app store
				intent = getUpdateIntent1und1MarketPrimary(aPackageName);
				if (intent != null) {
					list = packageManager.queryIntentActivities(intent, 0);
				}
				if (list.size() == 0) {
					// try secondary market intent
					intent = getUpdateIntent1und1MarketSecondary(aContext, aPackageName);
					// getLaunchIntentForPackage returns null when the store app is missing. The
					// list stays empty and the website is chosen.
					if (intent != null) {
						list = packageManager.queryIntentActivities(intent, 0);
					}
					if (list.size() == 0) {
						// if all tries fail, take android market website
						intent = getShowAndroidMarketWebsite(aContext, aPackageName);
					}
				}
			}

		} catch (Exception e) {
			// Any failure while querying ends in the website intent.
			Timber.e(e, "Cannot query if Example market is installed. Cannot update via market. Showing website");
			return getShowAndroidMarketWebsite(aContext, aPackageName);
		}

		return intent;
	}

	/**
	 * Open the installed android market application with given package id
	 * 
	 * @param aPackageName
	 *            of the application that should be installed
	 * @return intent
	 */
	public static Intent getUpdateIntentAndroidMarket(String aPackageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + aPackageName));
		// NEW_TASK lets this intent be started from a non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Open android market website in browser with given package id (if package
	 * has not a website in the android market nothing will be shown)
	 * 
	 * @param aPackageName
	 *            of the application that should be installed
	 * @return intent
	 */
	public static Intent getShowAndroidMarketWebsite(Context aContext, String aPackageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + aPackageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Open the vendor app store application with given package id
	 * 
	 * @param aPackageName
	 *            of the application that should be installed
	 * @return intent
	 */
	public static Intent getUpdateIntent1und1MarketPrimary(String aPackageName) {
		Uri marketUri = Uri.parse("appcenter://package/" + aPackageName);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return marketIntent;
	}

	/**
	 * Launch the vendor app store application
	 * 
	 * @param aPackageName
	 *            of the application that should be installed
	 * @return intent or null
	 */
	private static Intent getUpdateIntent1und1MarketSecondary(Context aContext, String aPackageName) {
		Intent intent = null;
		try {
			intent = aContext.getPackageManager().getLaunchIntentForPackage("de.einsundeins.store");
		} catch (Exception e) {
			Timber.e(e, "Cannot get intent to start Example market for package " + aPackageName);
		}
		return intent;
	}

	/**
	 * Get the file system context for the application cache. This is really
	 * tricky, should usually work across all smartphones if possible.
	 * 
	 */
	public static File getCacheDirectory(Context aContext) {

		File cacheDir;
		try {
			// getExternalCacheDir is looked up by reflection. If the lookup or the call throws,
			// the path is built by hand under external storage.
			Class<? extends Object> contextClass = aContext.getClass();
			Method getExternalCacheDirMethod = contextClass.getMethod("getExternalCacheDir");
			File externalCacheDir = (File) getExternalCacheDirMethod.invoke(aContext);
			cacheDir = new File(externalCacheDir, "/navigator/");

		} catch (Exception exception) {
			// reflection failed, fall back to the default external cache path
			Timber.e(exception, "Reflection failed, trying a fallback for getting the cache directory");
			File externalDir = Environment.getExternalStorageDirectory();
			// For example, package com.example.app gives
			// <external>/Android/data/com.example.app/cache/navigator/.
			cacheDir = new File(externalDir, "/Android/data/" + aContext.getPackageName() + "/cache/navigator/"); 
		}

		return cacheDir;
	}
	
    
	public static InputStream openConnection(Context context, Uri sourceUri) throws IOException {
		final String scheme = sourceUri.getScheme();
		InputStream result;
		if (scheme.equals("assets")) {
			result = context.getAssets().open(sourceUri.getPath().substring(1));
		} else {
			URL url = new URL(sourceUri.toString());
			URLConnection urlConnection = url.openConnection();
			
			if (scheme.equals("http") || scheme.equals("https")) {
				// Only http and https get a 10 second connect timeout. The read timeout stays at
				// the URLConnection default.
				urlConnection.setConnectTimeout(10000);
			}
			
			urlConnection.connect();
			result = urlConnection.getInputStream();
		}
	
		return result;
	}

	/**
	 * Retrieve all bytes from given URL
	 * 
	 * @return array of bytes
	 */
	public static byte[] retrieveBytes(Context context, Uri sourceUri) throws IOException {
		InputStream is = openConnection(context, sourceUri);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		BufferedInputStream bis = null;
		try {

			bis = new BufferedInputStream(is);

			byte[] byteChunk = new byte[4096];
			int n;

			// Copies in 4096-byte chunks until read returns -1. Closing the buffered wrapper also
			// closes the connection stream.
			while ((n = bis.read(byteChunk)) > 0) {
				baos.write(byteChunk, 0, n);
			}
		} finally {
			if (bis != null) {
				bis.close();
			}
		}

		return baos.toByteArray();
	}

	
    /**
     * Synchronized on the class so concurrent tasks do not interleave delete, create and write.
     * Every failure before writing logs and throws an IOException, as stream errors do.
     */
    public static synchronized void saveToFile(File aFile, byte[] aImage) throws IOException {
    	
    	//delete the file if it already exists to get a fresh version 
    	if (aFile.exists()) {
    		boolean success = aFile.delete();
    		if (!success) {
    			Timber.w("Could not delete old cache file: " + aFile.toString());
    			throw new IOException("Could not delete old cache file: " + aFile.toString());
    		}
    	}
    	// create the folder if it doesn't exist
    	final File dir = aFile.getParentFile();
    	// mkdirs creates every missing parent of the cache folder.
    	if (!dir.exists() && !dir.mkdirs()) {
    		Timber.w("Could not create folder for cache files: " + dir.toString());
    		throw new IOException("Could not create folder for cache files: " + dir.toString());
    	} 
    		
    	boolean successCreate = aFile.createNewFile();
    	if (!successCreate) {
    		Timber.w("Could not create cache file: " + aFile.toString());
    		throw new IOException("Could not create cache file: " + aFile.toString());
    	}
    	
    	// permission denied or read only
    	if (!aFile.canWrite()) {
    		Timber.w("Cache file " + aFile.toString() + " is not writeable");
    		throw new IOException("Cache file " + aFile.toString() + " is not writeable");
    	}
    	
    	FileOutputStream fileOutputStream = null;
    	try {
	    	fileOutputStream = new FileOutputStream(aFile);
	    	fileOutputStream.write(aImage);
    	} finally {
    		if (fileOutputStream != null) {
    			fileOutputStream.close();
    		}
    	}
  }
}
