/*
 * Shows an ad from a configured network inside a container and, when allowed, fades in a button
 * that lets the user buy ad removal. The host calls displayAd after the view exists; it rolls
 * against the configuration's probability, registers this fragment as the network callback and
 * asks the network to render into the container. The network reports back through onSetupFinished,
 * which notifies an activity implementing AdFragmentCallback and starts the button fade. A tap on
 * the button clears the ad and passes the product id to the activity.
 */
package com.meltarix.portal.android.lib.ads;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.meltarix.portal.android.android.lib.R;
import com.meltarix.portal.android.lib.ads.network.Network;
import com.meltarix.portal.android.lib.ads.network.NetworkCallback;
import com.meltarix.portal.android.lib.ads.network.adition.AditionNetwork;
import com.meltarix.portal.android.lib.feature.Feature;
import com.meltarix.portal.android.lib.feature.FeatureFlags;

import java.util.Random;

/**
 * Displays ads of the configured network and an optional button to remove them.
 */
public class AdFragment extends Fragment implements View.OnClickListener, NetworkCallback {

	public static final String TAG = "Ads/AdFragment";
	protected LinearLayout container;
	protected View buyOutView;
	protected AdConfiguration configuration;
	private AdTargeting targeting;
	/**
	 * Set in displayAd and read only when the network reports success.
	 */
	boolean buyOutVisible = false;

	private final Random random = new Random();
	private Network network;

	/**
	 * Create a new instance of this fragment.
	 *
	 * @return A new instance of {@link AdFragment}.
	 */
	public static AdFragment newInstance() {
		return new AdFragment();
	}

	/**
	 * Returns a value in [0, 1) from Random.nextFloat. It is protected so the roll in displayAd
	 * can be replaced.
	 */
	protected float generateRandomValue() {
		return random.nextFloat();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.ad_container, null);
		this.container = (LinearLayout) view.findViewById(R.id.container);
		this.buyOutView = view.findViewById(R.id.removeAds);
		if (this.buyOutView != null) {
			this.buyOutView.setOnClickListener(this);
		}

		return view;
	}

	public void displayAd(AdConfiguration configuration, AdTargeting targeting) {
		// The ad is skipped when probability <= roll. Probability 0.3 with roll 0.5 skips, and
		// roll 0.2 shows. Probability 0 always skips and 1 never does, since the roll stays below
		// 1.
		if (targeting.isPayingCustomer() || configuration.getProbability() <= generateRandomValue()) {
			return;
		}

		// The network reports back to this fragment through the callback stored in the
		// configuration.
		configuration.setCallback(this);
		this.buyOutVisible = !TextUtils.isEmpty(configuration.getRemoveAdProductId())
				&& isInAppPurchaseActivated();
		this.configuration = configuration;
		this.targeting = targeting;
		// Cleared so that a setup stopped for lack of an activity leaves no earlier network for
		// hideAd or isInterstitial.
		network = null;
		setupNetwork();
	}

	protected boolean isInAppPurchaseActivated() {
		return FeatureFlags.hasFeature(Feature.INAPP_PURCHASES);
	}

	public void hideAd() {
		if (this.network != null) {
			this.network.hideAd(this.configuration);
		}

		if (buyOutView != null) {
			buyOutView.setVisibility(View.GONE);
		}
	}

	public boolean isInterstitial() {
		return this.network != null && this.network instanceof AditionNetwork
				&& ((AditionNetwork) this.network).getPlacementId().equals(AditionNetwork.ADITION_MAILLIST_INTERSTITIAL_ID);
	}

	/**
	 * Needs displayAd to have set the configuration and onCreateView to have set the container. It
	 * returns quietly while the fragment has no activity.
	 */
	public void setupNetwork() {
		final Activity currentActivity = getActivity();
		if (currentActivity == null) {
			return;
		}
		// Remove all views from the layout
		container.removeAllViews();
		network = this.configuration.getAdNetwork();
		if (network != null) {
			this.network.displayAd(container, this.configuration, this.targeting);
		}
	}

	@Override
	public void onDestroy() {
		if (network != null) {
			network.destroyAd();
		}
		if (container != null) {
			container.removeAllViews();
		}
		if (buyOutView != null) {
			buyOutView.setVisibility(View.GONE);
		}
		super.onDestroy();
	}

	@Override
	public void onSetupFinished(Network network, boolean isDisplayingAds) {
		// Only show ad if there are ads
		if (isDisplayingAds) {
			final Activity currentActivity = getActivity();
			if (currentActivity instanceof AdFragmentCallback) {
				AdFragmentCallback callback = (AdFragmentCallback) currentActivity;
				callback.onAdDisplayed(network);
			}
			if (buyOutVisible && buyOutView != null) {
				// Fade in the remove ad button after 800ms with 800ms duration
				final AlphaAnimation animation = new AlphaAnimation(0, 1);
				// Uses the 800 ms in-animation duration as both the delay and the length of the
				// fade.
				animation.setStartOffset(AdConfiguration.DEFAULT_IN_ANIMATION_DURATION);
				animation.setDuration(AdConfiguration.DEFAULT_IN_ANIMATION_DURATION);

				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// The button becomes visible only once the fade starts, after the delay.
						buyOutView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				buyOutView.startAnimation(animation);
			}
			// Stored on success, so hideAd and onDestroy act on the network that is showing the
			// ad.
			this.network = network;
			Log.d(TAG, "Network <" + network.getClass().getSimpleName() + "> is displaying ads.");
		} else {
			Log.d(TAG, "Network <" + network.getClass().getSimpleName() + "> does not display ads.");
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.removeAds) {
			final Activity currentActivity = getActivity();
			// The tap is ignored, and the ad stays, unless all three conditions hold.
			if (currentActivity != null && currentActivity instanceof AdFragmentCallback && configuration != null) {
				if (!TextUtils.isEmpty(configuration.getRemoveAdProductId())) {
					container.removeAllViews();
					buyOutView.setVisibility(View.GONE);

					AdFragmentCallback callback = (AdFragmentCallback) currentActivity;
					callback.onAdsRemoveClicked(configuration.getRemoveAdProductId());
				}
			}
		}
	}

	public interface AdFragmentCallback {
		void onAdDisplayed(Network network);

		void onAdsRemoveClicked(String productKey);
	}

}
