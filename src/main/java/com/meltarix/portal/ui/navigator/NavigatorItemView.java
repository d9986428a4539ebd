package com.meltarix.portal.ui.navigator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.k9.R;

import java.io.File;

import timber.log.Timber;

/**
 * One navigator row: shows the title and a cached or downloaded icon, and runs the item's action
 * on click. The context must be a FragmentActivity implementing NavigatorActionInterface for
 * install dialogs, http and jump actions.
 */
public class NavigatorItemView extends FrameLayout implements View.OnClickListener {

	private Context context;
	private NavigatorItem item;
	private ImageView imageView;
	private TextView textView;
	private IconDownloadTask iconDownloadTask;
	private BitmapDrawable bitmapDrawable;

	public NavigatorItemView(Context aContext) {
		super(aContext);
	}

	public NavigatorItemView(Context aContext, NavigatorItem aItem) {
		super(aContext);
		this.context = aContext;
		this.item = aItem;
		LayoutInflater.from(this.context).inflate(R.layout.row_folder_list, this, true);
		imageView = (ImageView) findViewById(R.id.imgFolder);
		textView = (TextView) findViewById(R.id.txtFolderName);
		
		setOnClickListener(this);
		
		textView.setText(item.getTitle());
		setBackgroundDrawable(null);
	}

	protected void setContext(Context aContext) {
		this.context = aContext;
	}
	
	@Override
	public void onClick(View view) {
		Uri action = this.item.getAction();
		String scheme = action.getScheme();
		
		if (scheme.equals(NavigatorItem.SCHEME_APP)) {
			if (item.isActive(context)) {
				final PackageManager packageManager = context.getPackageManager();
				Intent launchIntent = packageManager.getLaunchIntentForPackage(action.getHost());
				if (launchIntent == null) {
					Timber.w("No launch intent for package " + action.getHost());
					return;
				}
				// NEW_TASK is needed because context need not be an activity.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(launchIntent);
			} else {
				showInstallationDialog(view.getContext(), item);
			}
		} else if (scheme.equals(NavigatorItem.SCHEME_HTTP) || scheme.equals(NavigatorItem.SCHEME_HTTPS)) {
			((NavigatorActionInterface) this.context).openBrowser(action);
		} else if (scheme.equals(NavigatorItem.SCHEME_JUMP)) {
			//handled by application
			
			try {
				
				// format: jump://<partner data>:::<service id>
				String data[] = action.toString().split(":::");
				String partnerData = data[0].substring(NavigatorItem.SCHEME_JUMP.length() + 3);
				String serviceId = data[1];
				
				NavigatorActionInterface jumpInterface = (NavigatorActionInterface) context;
				jumpInterface.jump(partnerData, serviceId, NavigatorActionInterface.TO_UPSELLING_CLUB_ACCOUNT);
				
				
			} catch (Exception e) {
				Timber.e(e, "NavigatorItem.SCHEME_JUMP");
			}

		} else {
			// Unknown schemes go to ACTION_VIEW. With no matching activity only the warning is
			// logged.
			Timber.w("No action defined for scheme " + scheme + ". Trying to open via intent.");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(action);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException exception) {
				Timber.w(exception, "No activity found for fallback");
			}
		}
	}

	/**
	 * Load the icon from cache or start downloading it
	 */
	private Drawable loadIcon() {
		// Returns the cached icon, or null while a download runs or when a broken file could not
		// be deleted.
		File file = item.getCurrentIconFile(context);
		BitmapDrawable result = null;

		if (file != null) {

			// no icon on file system - start an asynchronous task to retrieve
			// it
			if (!file.exists()) {
				dispatchDownloadTask();
			} else {
				// file exists but seems to be corrupted
				Bitmap bitmap = BitmapFactory.decodeFile(file.toString());

				// An undecodable file is deleted and fetched again. If deletion fails, no download
				// starts and the row shows no icon.
				if (bitmap == null) {
					// re-try and start a download task
					if (file.delete()) {
						// dispatch a download task with fallback in
						// onPostExcecute for icons
						dispatchDownloadTask();

					}

				} else {

					// density is set on bitmap because according to the android
					// documentation reading it from file
					// overwrites the given density from BitmapFactory.Options
					// because the source density is read
					// from file. There was a problem with drawing 9patches
					// properly on hdpi-resolution devices

					bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
					// This drawable is not stored in bitmapDrawable, so onDetachedFromWindow
					// recycles only bitmaps passed to setDrawable.
					result = new BitmapDrawable(this.context.getResources(), bitmap);
				}
			}
		}

		return result;
	}

	private void dispatchDownloadTask() {
		iconDownloadTask = new IconDownloadTask(context, item, this);
		iconDownloadTask.execute();
	}

	
	
	/**
	 * Ask the user to install the app of the given item
	 */
	private void showInstallationDialog(Context context, NavigatorItem item) {

		DialogFragment dialog = InstallationDialogFragment.newInstance(item);
		FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();

		dialog.show(manager, InstallationDialogFragment.TAG);
	}

	/**
	 * Callback from {@link IconDownloadTask}.
	 */
	public void setDrawable(Drawable aDrawable) {
		// Guards iconDownloadTask together with the check in onDetachedFromWindow.
		synchronized (this) {
			if (aDrawable instanceof BitmapDrawable) {
				bitmapDrawable = (BitmapDrawable) aDrawable;
			}
			imageView.setImageDrawable(aDrawable);
			// remove the reference to the task to free memory of ex. task after
			// its on post execution
			iconDownloadTask = null;
		}
	}
	
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The icon is loaded on every attach because detaching clears the image and may recycle
        // its bitmap.
        loadAndSetIcon();
    }
    
    @Override
	protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	
    	synchronized (this) {
        	// A running task is cancelled so onPostExecute is not delivered to a detached view.
        	// AsyncTask skips onPostExecute after cancel.
        	if (iconDownloadTask != null && iconDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
        		iconDownloadTask.cancel(true);
        		iconDownloadTask = null;
        	}
    	}
		// The image is cleared before recycling so the view never draws a recycled bitmap.
		imageView.setImageDrawable(null);
		if (bitmapDrawable != null) {
			if (bitmapDrawable.getBitmap() != null) {
				bitmapDrawable.getBitmap().recycle();
			}
			bitmapDrawable = null;
		}
    	
    }
    
    /**
     * Do not use this view from the background thread.
     */
    private void loadAndSetIcon() {    	
    	//do not set default icon - if Downloadtask loads icon onPostExec will handle error if no icon is found
    	Drawable localDrawable = loadIcon();
        if (localDrawable != null) {
        	imageView.setImageDrawable(localDrawable);
        }
    }

    
    /**
	 * Dialog fragment for asking user for the installation of an app that is not
	 * available.
	 */
	public static class InstallationDialogFragment extends DialogFragment {

		public static final String TAG = "InstallationDialogFragment";

		public static final String EXTRA_TITLE = "title";
		public static final String EXTRA_TEXT = "text";
		public static final String EXTRA_ACTION_URI = "actionUri";

		String title;
		String text;
		Uri actionUri;

		/**
		 * The install texts are null when the item's JSON has no install object. The dialog then
		 * shows no title or message.
		 */
		public static InstallationDialogFragment newInstance(NavigatorItem anItem) {
			Bundle bundle = new Bundle();
			bundle.putString(EXTRA_TITLE, anItem.getInstallDialogTitle());
			bundle.putString(EXTRA_TEXT, anItem.getInstallDialogText());
			bundle.putParcelable(EXTRA_ACTION_URI, anItem.getAction());

			InstallationDialogFragment fragment = new InstallationDialogFragment();
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (getArguments() != null) {
				title = getArguments().getString(EXTRA_TITLE);
				text = getArguments().getString(EXTRA_TEXT);
				actionUri = getArguments().getParcelable(EXTRA_ACTION_URI);
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title).setMessage(text).setCancelable(false).setPositiveButton(R.string.navigator_install_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent install = NavigatorHelper.getUpdateIntent(getActivity(), actionUri.getHost());
					startActivity(install);
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			return builder.create();
		}
	}


	

}
