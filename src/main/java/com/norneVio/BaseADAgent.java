/*
 * Common base for ad agents: it stores the Activity given to init and an inited flag, and leaves
 * every ad operation and lifecycle hook abstract. init stores the Activity and returns true at
 * once; isInited stays false until a subclass calls onInitFinish, so the two mark different
 * moments.
 */
package com.norneVio;

import android.app.Activity;

/**
 * Base of the AD agents (one ad network each): video, splash, interstitial, banner and offer
 * wall ads, each driven through its ADParam. init keeps the game's Activity.
 */
public abstract class BaseADAgent {
	/**
	 * Null until init runs; subclasses read it directly.
	 */
	protected Activity mActivity;
	/**
	 * Set only by onInitFinish; nothing here sets it back to false.
	 */
	private boolean inited = false;

	public BaseADAgent() {
	}

	/**
	 * A subclass that overrides this should call super so mActivity is set.
	 */
	public boolean init(Activity activity) {
		mActivity = activity;
		return true;
	}

	protected void onInitFinish() {
		inited = true;
	}

	public boolean isInited() {
		return inited;
	}

	public abstract String getAgentName();

	public abstract void loadAdSource(ADSourceParam param);

	public abstract void loadVideo(ADParam param);

	public abstract void openVideo(ADParam param);

	public abstract void closeVideo(ADParam param);

	public abstract void loadSplash(ADParam param);

	public abstract void openSplash(ADParam param);

	/**
	 * The Intersitial spelling is part of these method names; overrides must match it exactly.
	 */
	public abstract void loadIntersitial(ADParam param);

	public abstract void openIntersitial(ADParam param);

	public abstract void closeIntersitial(ADParam param);

	public abstract void loadBanner(ADParam param);

	public abstract void openBanner(ADParam param);

	public abstract void closeBanner(ADParam param);

	public abstract void loadOfferWall(ADParam param);

	public abstract void openOfferWall(ADParam param);

	public abstract void onPause(Activity activity);

	public abstract void onResume(Activity activity);

	public abstract void onDestroy(Activity activity);
}
