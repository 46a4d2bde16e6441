/*
 * Routes payments through the com.google.purchase Purchase singleton using pay codes from
 * feedata_qpay.xml. init loads the fee data, requires a non-empty app id and key, passes them to
 * Purchase and relies on its init callback to call onInitFinish. pay resolves the fee item and
 * keeps a description the caller already set. It then places an order with the value from
 * Utils.get_imsi as cpparam and maps the billing status code to a result before calling
 * onPayFinish.
 */
package com.lanreLio.PayAgents;

import android.app.Activity;
import android.util.Log;

import com.google.dmservice.Util;
import com.google.extra.platform.Utils;
import com.google.purchase.Purchase;
import com.google.purchase.PurchaseCallback;
import com.lanreLio.BasePayAgent;
import com.lanreLio.FeeInfo;
import com.lanreLio.PayParams;

import java.util.HashMap;

public class QPAgent extends BasePayAgent {
	public QPAgent() {
	}

	@Override
	public void pay(Activity activity, final PayParams payParams) {
		// Unlike the other agents, an uninitialized pay does not call init. It only reports -2.
		if (!isInited()) {
			payParams.setPayResult(-2);
			onPayFinish(payParams);
		} else {
			int customIndex = payParams.getPayId();
			int level = payParams.getPayPrice();
			FeeInfo.FeeItem feeData = feeInfo.getFeeItem(customIndex, level);
			if (feeData != null) {
				String payCode = feeData.getPayCode();
				payParams.setPayCode(payCode);

				// A non-empty description already on payParams takes priority over the fee item's
				// description.
				String itemName = payParams.getPayDesc();
				if ((itemName == null) || (itemName.length() <= 0))
					itemName = feeData.getPayDesc();
				payParams.setPayDesc(itemName);

				// A null or empty pay code skips ordering and ends in the -3 report below.
				if ((payCode != null) && (payCode.length() > 0)) {
					try {
						Util.prepare();
						String cpparam = Utils.get_imsi();
						Purchase.getInstance().order(
								activity,
								payCode,
								cpparam,
								new PurchaseCallback() {
									@Override
									public void onBillingFinish(int statusCode,
											HashMap<String, String> info) {
										Log.d("QPAgent",
												"billing finish, status code = "
														+ statusCode);

										String payCode = (String) info
												.get("Paycode");
										String tradeId = (String) info
												.get("TradeID");
										String payMode = (String) info
												.get("Paymode");

										// Only the TradeID entry is stored. The status is kept
										// both as text from Purchase.getReason and as a string
										// reason code, so status 401 gives reason code "401".
										payParams.setTradeId(tradeId);
										payParams.setReason(Purchase
												.getReason(statusCode));
										payParams.setReasonCode("" + statusCode);

										// Status 102 or 104 counts as success (0), 401 as cancel
										// (2), and every other code as failure (1).
										if ((statusCode == 102)
												|| (statusCode == 104)) {
											payParams.setPayResult(0);
										}
										else if (statusCode == 401)
											payParams.setPayResult(2);
										else {
											payParams.setPayResult(1);
										}
										QPAgent.this.onPayFinish(payParams);
									}

									@Override
									public void onInitFinish(int payCode) {
									}

									@Override
									public void onAfterApply() {
									}
								});
						// Returning here skips the -3 report, because the result arrives in
						// onBillingFinish.
						return;
					} catch (Exception ex) {
						// reported below as an unsupported fee
					}

				}

			}
			payParams.setPayResult(-3);
			onPayFinish(payParams);
		}
	}

	@Override
	public boolean init(Activity activity) {
		if (!isInited()) {

			if (!loadFeeInfo(activity)) {
				return false;
			}

			String spId = feeInfo.getAppId();
			String paykey = feeInfo.getAppKey();
			// A missing or empty app id or key fails init before Purchase is touched, so the agent
			// stays uninitialized.
			if ((spId == null) || (paykey == null) || (spId.isEmpty())
					|| (paykey.isEmpty())) {
				return false;
			}
			try {
				Purchase purchase = Purchase.getInstance();
				purchase.setAppInfo(spId, paykey);

				purchase.init(activity, new PurchaseCallback() {
					@Override
					public void onBillingFinish(int code, HashMap<String, String> data) {
					}

					@Override
					public void onInitFinish(int errCode) {
						// Called for any errCode; the code never inspects it.
						QPAgent.this.onInitFinish();
					}

					@Override
					public void onAfterApply() {
					}
				});
				// true is returned before onInitFinish has run, so it means only that the init
				// call was made.
				return true;
			} catch (Exception ex) {
			}
			return false;
		}
		return true;
	}

	@Override
	public int getAgentId() {
		return 1;
	}

	@Override
	public int getPayType() {
		return 0;
	}

	@Override
	public String getDataFileName() {
		return "feedata_qpay.xml";
	}
}
