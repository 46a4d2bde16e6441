/*
 * Shared base of the pay agents. Subclasses implement init, pay and the identity methods, and use
 * the protected helpers for the common steps. inited is set only by onInitFinish and cleared only
 * by destroy, so isInited tells whether an init finished since the last destroy.
 */
package com.lanreLio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.InputStream;

/**
 * Base of the pay agents. An agent reads its fee data from the assets file named by
 * getDataFileName() when it initialises, and hands every pay result to the caller's callback
 * through onPayFinish.
 */
public abstract class BasePayAgent {
	private static final String TAG = "BasePayAgent";

	protected boolean inited = false;
	protected FeeInfo feeInfo;

	public BasePayAgent() {
	}

	public abstract void pay(Activity activity, PayParams payParams);

	public abstract boolean init(Activity activity);

	public abstract int getAgentId();

	public abstract int getPayType();

	public abstract String getDataFileName();

	public boolean isInited() {
		return inited;
	}

	protected void onInitFinish() {
		inited = true;
	}

	protected void onPayFinish(PayParams payParams) {
		Log.d(TAG, getClass().getSimpleName() + " pay finish: id=" + payParams.getPayId()
				+ " result=" + payParams.getPayResult() + " reason=" + payParams.getReason());
		// A request without a callback is still logged; this check keeps it from failing.
		if (payParams.getCallback() != null) {
			payParams.getCallback().onPayFinish(payParams);
		}
	}

	/**
	 * Returns false and logs the cause when the file can't be opened or parsed; feeInfo is then
	 * left as it was. The stream is closed even when parsing throws.
	 */
	protected boolean loadFeeInfo(Context context) {
		try {
			InputStream in = context.getAssets().open(getDataFileName());
			try {
				feeInfo = FeeInfo.parse(in);
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "cannot read fee data " + getDataFileName(), e);
			return false;
		}
	}

	// After destroy the agent must be initialised again before it can pay.
	public void destroy(Activity activity) {
		inited = false;
	}

	/**
	 * This default only logs. PayManager calls it on every registered agent for every result, so
	 * an overriding agent must ignore request codes that are not its own.
	 */
	public void onActivityResult2(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.d(TAG, getClass().getSimpleName() + " leaves activity result " + requestCode + " unhandled");
	}
}
