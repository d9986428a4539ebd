/*
 * Looks up the Google Play advertising id on a new background thread for each execute call and
 * hands it to the listener, or "0" when the lookup throws.
 */
package com.meltarix.portal.android.lib.ads;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import timber.log.Timber;

public class AdvertisingIdGetter {

	private OnAdvertisingIdRetrieved onIdRetrievedListener;

	public AdvertisingIdGetter(OnAdvertisingIdRetrieved listener) {
		this.onIdRetrievedListener = listener;
	}

	public void execute(final Context context) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// This is a blocking call, hence the separate thread. The listener therefore
					// runs on that background thread, not on the UI thread.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					String id = adInfo.getId();
					if(onIdRetrievedListener != null) {
						onIdRetrievedListener.onAdvertisingIdRetrieved(id);
					}

				} catch (Exception e) {
					Timber.w(e, "Was not able to retrieve the Advertising Id");
					if(onIdRetrievedListener != null) {
						onIdRetrievedListener.onAdvertisingIdRetrieved("0");
					}
				}
			}
		});
		thread.start();
	}

	public interface OnAdvertisingIdRetrieved {

		public void onAdvertisingIdRetrieved(String advertisingId);

	}


}
