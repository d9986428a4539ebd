/*
 * Holds the settings for one ad placement: the chance of showing it, the network that renders it,
 * optional in and out animations, the callback the network reports to, and the product id offered
 * for removing ads. AdFragment.displayAd reads the probability and the product id, installs itself
 * as the callback, and hands this object to the network.
 */
package com.meltarix.portal.android.lib.ads;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.meltarix.portal.android.lib.ads.network.Network;
import com.meltarix.portal.android.lib.ads.network.NetworkCallback;

/**
 * Contains the configuration for an ad
 */
public class AdConfiguration {
	/**
	 * AdFragment also uses this value as both the start delay and the length of the remove-ads
	 * button fade.
	 */
	public static final int DEFAULT_IN_ANIMATION_DURATION = 800;
	public static final int DEFAULT_OUT_ANIMATION_DURATION = 500;
	/**
	 * Moves the view down by its own height, with Y going from 0 to 1.0 relative to itself, and
	 * SLIDE_IN_ANIMATION below does the reverse. Each is one static instance shared by every
	 * configuration that uses it.
	 */
	public static final Animation SLIDE_OUT_ANIMATION = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 1.0f);
	public static final Animation SLIDE_IN_ANIMATION = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f);
	private float probability;
	private Network network;
	private Animation animationIn;
	private Animation animationOut;
	private NetworkCallback callback;
	private String removeAdProductId;

	static {
		// The shared slide animations get their durations once, when the class loads: 800 ms in
		// and 500 ms out.
		SLIDE_IN_ANIMATION.setDuration(DEFAULT_IN_ANIMATION_DURATION);
		SLIDE_OUT_ANIMATION.setDuration(DEFAULT_OUT_ANIMATION_DURATION);
	}

	public float getProbability() {
		return probability;
	}

	/**
	 * Accepts 0 to 1 inclusive. With the default 0, AdFragment never shows the ad; with 1 it
	 * always passes the random check.
	 */
	public void setProbability(float probability) {
		if (probability < 0.0f || probability > 1.0f) {
			throw new IllegalArgumentException("Probability has to be in the range [0, 1].");
		}
		this.probability = probability;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public Network getAdNetwork() {
		return network;
	}

	public void setAnimationIn(Animation animationIn) {
		this.animationIn = animationIn;
	}

	public void setAnimationOut(Animation animationOut) {
		this.animationOut = animationOut;
	}

	public Animation getAnimationIn() {
		return animationIn;
	}

	public Animation getAnimationOut() {
		return animationOut;
	}

	public boolean hasAnimationIn() {
		return animationIn != null;
	}

	public boolean hasAnimationOut() {
		return animationOut != null;
	}

	public void setCallback(NetworkCallback callback) {
		this.callback = callback;
	}

	public NetworkCallback getCallback() {
		return callback;
	}

	public String getRemoveAdProductId() {
		return removeAdProductId;
	}

	public void setRemoveAdProductId(String removeAdProductId) {
		this.removeAdProductId = removeAdProductId;
	}
}
