package com.meltarix.portal.ui.navigator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.io.IOException;

import timber.log.Timber;

/**
 * Downloads an item's icon into its cache file in the background, then passes a drawable to the
 * view on the main thread. False means the download or the save threw.
 */
public class IconDownloadTask extends AsyncTask<Void, Void, Boolean> {
	
	private final Context context;
	private final NavigatorItem item;
	private final NavigatorItemView view;

@Override
protected Boolean doInBackground(Void... params) {
	Boolean result;
	try {
		
		Uri remoteIcon = item.getCurrentIconUri(context);
		byte[] bytes = NavigatorHelper.retrieveBytes(context, remoteIcon);
		// saveToFile throws when it cannot write the cache file, so onPostExecute shows the fallback.
		NavigatorHelper.saveToFile(item.getCurrentIconFile(context), bytes);
		result = true;
	} catch (IOException exception) {
		Timber.e(exception, "Icon download failed");
		result = false;
	}
	
	return result;
}

	public IconDownloadTask(Context aContext, NavigatorItem aItem, NavigatorItemView aView) {
		this.context = aContext;
		this.item = aItem;
		this.view = aView;
	}

	@Override
	protected void onPostExecute(Boolean downloadSuccessful) {
		if (downloadSuccessful) {
			// The icon is read back from the cache file, not from the downloaded bytes. A null
			// decode sets nothing.
			Bitmap bitmap = BitmapFactory.decodeFile(item.getCurrentIconFile(context).toString());
			if (bitmap != null) {
				// density is set on bitmap because according to the android
				// documentation reading it from file
				// overwrites the given density from BitmapFactory.Options
				// because the source density is read
				// from file. There was a problem with drawing 9patches properly
				// on hdpi-resolution devices
				bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
				BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
				this.view.setDrawable(drawable);
			}
		}
		else {
			//use this apps icon as fallback
			try {
				// The fallback is this app's own launcher icon.
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				Drawable image = context.getPackageManager().getActivityIcon(intent);
				this.view.setDrawable(image);
			} catch (PackageManager.NameNotFoundException exception) {
				Timber.d(exception, "Name not found during fallback icon");
			}
		} 
	}

}
