/*
 * Connects the pay flow to Google Play in-app billing through IabHelper. init loads
 * feedata_googleplay.xml, builds the helper with the AppKey parameter and starts setup
 * asynchronously. It also registers the agent for activity results and sets inited at once; the
 * setup callback later sets inventoryReady and queries owned purchases so that a leftover one is
 * consumed. pay needs both a helper and inventoryReady, launches the purchase flow and reports
 * success only after the purchase has been consumed. destroy disposes the helper, and every
 * callback checks for that before using it.
 */
package com.lanreLio.PayAgents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanreLio.BasePayAgent;
import com.lanreLio.FeeInfo;
import com.lanreLio.PayAgents.util.IabHelper;
import com.lanreLio.PayAgents.util.IabResult;
import com.lanreLio.PayAgents.util.Purchase;
import com.lanreLio.PayAgents.util.Inventory;
import com.lanreLio.PayManager;
import com.lanreLio.PayParams;

import java.util.HashMap;

public class GooglePlayAgent extends BasePayAgent {
	private final int agentType = 112;
	private HashMap<String, PayParams> pendingPayParams = new HashMap<>();
	/**
	 * Set only by the setup callback after billing setup succeeds. Until then pay reports 1 even
	 * though inited is already true.
	 */
	private boolean inventoryReady = false;
	/**
	 * Null before init, after destroy and after a busy purchase launch. Listeners test it so they
	 * stop once the helper has been disposed.
	 */
	IabHelper helper;

	public GooglePlayAgent() {
	}

	@Override
	public void destroy(Activity activity) {
		super.destroy(activity);

		Log.d("GooglePlayAgent", "Destroying helper.");
		// Setting the field to null is what lets listeners that are still pending see that the
		// agent was torn down and return early.
		if (this.helper != null) {
			this.helper.dispose();
			this.helper = null;
		}
	}

	@Override
	public void onActivityResult2(Activity activity, int requestCode,
			int resultCode, Intent data) {
		Log.d("GooglePlayAgent", "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);

		// The helper sees the result first, because handleActivityResult is what completes a
		// launched purchase flow and fires its listener. Only results it declines go to the base
		// class, and with no helper the result is dropped.
		if (this.helper != null) {
			if (!this.helper.handleActivityResult(requestCode, resultCode, data))
				super.onActivityResult2(activity, requestCode, resultCode,
						data);
			else
				Log.d("GooglePlayAgent", "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void pay(Activity activity, final PayParams payParams) {
		// init sets inited before billing setup finishes, so the first pay triggers init and
		// reports -2 without waiting for it.
		if (!inited) {
			init(activity);
			payParams.setPayResult(-2);
			onPayFinish(payParams);
		} else {
			Context ctx = payParams.getContext();
			int customIndex = payParams.getPayId();
			int level = payParams.getPayPrice();

			final FeeInfo.FeeItem feeData = feeInfo.getFeeItem(customIndex, level);
			if (feeData != null) {
				String payCode = feeData.getPayCode();
				String itemName = feeData.getPayDesc();
				payParams.setPayCode(payCode);
				payParams.setPayDesc(itemName);
				Log.d("GooglePlayAgent", "payCode： " + payCode);

				// Setup is asynchronous, so a pay made between init returning and the setup
				// callback is reported as failed (1) rather than queued.
				if ((this.helper == null) || (!this.inventoryReady)) {
					payParams.setReason("支付失败");
					payParams.setPayResult(1);
					onPayFinish(payParams);
					return;
				}

				// A null pay code falls through to result -3, the same as a missing fee item.
				if (payCode != null)
					try {
						// The activity is taken from payParams' context, not from the activity
						// argument, so the cast throws ClassCastException if that context is not
						// an Activity. 10001 is the request code that comes back through
						// onActivityResult2.
						this.helper.launchPurchaseFlow((Activity) ctx, payCode, 10001,
								new IabHelper.OnIabPurchaseFinishedListener() {
									@Override
									public void onIabPurchaseFinished(IabResult result,
											Purchase purchase) {
										Log.d("GooglePlayAgent",
												"Purchase finished: " + result
														+ ", purchase: "
														+ purchase);
										// The helper may have been disposed while the purchase
										// screen was showing.
										if (GooglePlayAgent.this.helper == null) {
											payParams.setReason("支付失败");
											payParams
													.setPayResult(1);
											GooglePlayAgent.this.onPayFinish(payParams);
											return;
										}

										if (result.isFailure()) {
											Log.e("GooglePlayAgent",
													"Error purchasing: "
															+ result);
											payParams.setReason("支付失败");
											payParams
													.setPayResult(1);
											GooglePlayAgent.this.onPayFinish(payParams);
											return;
										}

										if (!GooglePlayAgent.this
												.verifyPurchase(purchase)) {
											Log.e("GooglePlayAgent",
													"Error purchasing. Authenticity verification failed.");
											payParams.setReason("支付失败");
											payParams
													.setPayResult(1);
											GooglePlayAgent.this.onPayFinish(payParams);

											return;
										}

										Log.d("GooglePlayAgent",
												"Purchase successful.");

										Log.d("GooglePlayAgent",
												"Purchase is our product. Starting consumption it.");
										try {
											// payParams is finished only when consumption
											// succeeds. A failed consume, a disposed helper or an
											// IabAsyncInProgressException here end the flow with a
											// log entry only.
											GooglePlayAgent.this.helper
													.consumeAsync(purchase,
															new IabHelper.OnConsumeFinishedListener() {
																@Override
																public void onConsumeFinished(
																		Purchase purchase,
																		IabResult result) {
																	Log.d("GooglePlayAgent",
																			"Consumption finished. Purchase: "
																					+ purchase
																					+ ", result: "
																					+ result);

																	if (GooglePlayAgent.this.helper == null) {
																		return;
																	}

																	if (result
																			.isSuccess()) {
																		Log.d("GooglePlayAgent",
																				"Consumption successful. Provisioning.");
																		payParams
																				.setReason("支付成功");
																		payParams
																				.setPayResult(0);
																		GooglePlayAgent.this
																				.onPayFinish(payParams);
																	} else {
																		Log.e("GooglePlayAgent",
																				"Error while consuming: "
																						+ result);
																	}
																	Log.d("GooglePlayAgent",
																			"End consumption flow.");
																}
															});
										} catch (IabHelper.IabAsyncInProgressException e) {
											Log.e("GooglePlayAgent",
													"Error consuming gas. Another async operation in progress.");
										}
									}
								}, "");
						// Returning here skips the -3 report below, because the result arrives
						// later from the listener.
						return;
					} catch (IabHelper.IabAsyncInProgressException e) {
						Log.e("GooglePlayAgent",
								"Error launching purchase flow. Another async operation in progress.");

						payParams.setReason("支付失败");
						payParams.setPayResult(1);
						onPayFinish(payParams);

						// With the helper gone, later pays take the helper == null branch and
						// report 1, and init does not rebuild it while inited stays true.
						if (this.helper != null) {
							this.helper.dispose();
							this.helper = null;
						}
						return;
					}
			}
			payParams.setPayResult(-3);
			onPayFinish(payParams);
		}
	}

	// The payload is read but not checked; every purchase is accepted.
	boolean verifyPurchase(Purchase info) {
		info.getDeveloperPayload();
		return true;
	}

	@Override
	public boolean init(Activity activity) {
		if (!inited) {

			final Context ctx = activity.getApplicationContext();
			// The fee data and the helper both use the application context rather than the
			// activity.
			if (!loadFeeInfo(ctx)) {
				return false;
			}

			feeInfo.getParam("AppId");

			String appKey;
			appKey = feeInfo.getParam("AppKey");
			Log.d("GooglePlayAgent", "appKey： " + appKey);

			// The AppKey parameter read from the fee data is passed to IabHelper as it is.
			this.helper = new IabHelper(ctx, appKey);
			this.helper.enableDebugLogging(true);

			Log.d("GooglePlayAgent", "Starting setup.");

			this.helper
					.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							Log.d("GooglePlayAgent", "Setup finished.");

							// If setup fails, inventoryReady stays false while inited is true, so
							// every pay reports 1.
							if (!result.isSuccess()) {
								Log.e("GooglePlayAgent",
										"Problem setting up in-app billing: "
												+ result);

								return;
							}

							if (GooglePlayAgent.this.helper == null) {
								return;
							}
							Log.d("GooglePlayAgent",
									"Setup successful. Querying inventory.");
							// inventoryReady is set before the inventory query runs, so pay is
							// allowed even if the query fails or is rejected as busy.
							GooglePlayAgent.this.inventoryReady = true;
							try {
								GooglePlayAgent.this.helper
										.queryInventoryAsync(GooglePlayAgent.this.inventoryListener);
							} catch (IabHelper.IabAsyncInProgressException e) {
								Log.e("GooglePlayAgent",
										"Error querying inventory. Another async operation in progress.");
							}

						}
					});

			// Registration and the inited flag happen right away, whatever the outcome of the
			// setup that is still pending.
			PayManager.getInstance().registerActivityResultAgent(this);
			inited = true;
		}

		return true;
	}

	@Override
	public int getAgentId() {
		return 112;
	}

	@Override
	public int getPayType() {
		return 0;
	}

	@Override
	public String getDataFileName() {
		return "feedata_googleplay.xml";
	}

	/**
	 * Used only for purchases found by the inventory query. No PayParams belongs to those
	 * purchases, so it only logs the outcome and never calls onPayFinish.
	 */
	IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("GooglePlayAgent", "Consumption finished. Purchase: "
					+ purchase + ", result: " + result);

			if (GooglePlayAgent.this.helper == null)
				return;

			if (result.isSuccess()) {
				Log.d("GooglePlayAgent", "Consumption successful. Provisioning.");
			} else {
				Log.e("GooglePlayAgent", "Error while consuming: " + result);
			}

			Log.d("GooglePlayAgent", "End consumption flow.");
		}
	};
	IabHelper.OnQueryInventoryFinishedListener inventoryListener = new IabHelper.OnQueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("GooglePlayAgent", "Query inventory finished.");

			if (GooglePlayAgent.this.helper == null)
				return;

			if (result.isFailure()) {
				Log.e("GooglePlayAgent", "Failed to query inventory: " + result);
				return;
			}

			Log.d("GooglePlayAgent", "Query inventory was successful.");

			Log.d("GooglePlayAgent",
					"Initial inventory query finished; enabling main UI.");

			// Consume only the first verified purchase still owned.
			for (Purchase p : inventory.getAllPurchases()) {
				if ((p == null) || (!GooglePlayAgent.this.verifyPurchase(p)))
					continue;
				Log.d("GooglePlayAgent", "We have it. Consuming it.");
				try {
					GooglePlayAgent.this.helper.consumeAsync(p,
							GooglePlayAgent.this.consumeListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.e("GooglePlayAgent",
							"Error consuming gas. Another async operation in progress.");
				}

				// Stops after the first consume attempt: a second consumeAsync while the first is
				// still running would land in the IabAsyncInProgressException catch.
				return;
			}
		}
	};
}
