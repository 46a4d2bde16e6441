/*
 * Connects the base pay flow to AliPayLoader. init loads the fee data from feedata_ali.xml and
 * starts the loader. pay looks up the fee item for the requested id and price and copies its code
 * and description into payParams. It then reports the loader's success, fail and cancel callbacks
 * as results 0, 1 and 2, and a missing fee item as -3. A pay made before init has completed starts
 * init but still reports -2 at once, so the caller has to pay again.
 */
package com.lanreLio.PayAgents;

import android.app.Activity;

import com.lanreLio.BasePayAgent;
import com.lanreLio.FeeInfo;
import com.lanreLio.PayAgents.AliPay.AliPayLoader;
import com.lanreLio.PayAgents.AliPay.AliPayCallback;
import com.lanreLio.PayParams;

public class AliPayAgent extends BasePayAgent {

	public AliPayAgent() {
		super();
	}

	@Override
	public void pay(Activity activity, final PayParams payParams) {

		if (!isInited()) {
			init(activity);
			payParams.setPayResult(-2);
			onPayFinish(payParams);
		}
		else {
			int customIndex = payParams.getPayId();
			int level = payParams.getPayPrice();
			final FeeInfo.FeeItem feeData = feeInfo.getFeeItem(customIndex, level);
			if (feeData != null) {
				String payCode = feeData.getPayCode();
				String itemName = feeData.getPayDesc();
				payParams.setPayCode(payCode);
				payParams.setPayDesc(itemName);
				AliPayLoader.pay(activity, customIndex, level, itemName, itemName,
						payParams.getUserData(), new AliPayCallback() {
							@Override
							public void onSuccess(String orderId) {
								payParams.setReason(orderId);
								payParams.setPayResult(0);
								AliPayAgent.this.onPayFinish(payParams);
							}

							@Override
							public void onFail(String errMsg) {
								payParams.setReason(errMsg);
								payParams.setPayResult(1);
								AliPayAgent.this.onPayFinish(payParams);
							}

							@Override
							public void onCancel(String orderId) {
								payParams.setReason(orderId);
								payParams.setPayResult(2);
								AliPayAgent.this.onPayFinish(payParams);
							}
						});
			}
			else {
				payParams.setPayResult(-3);
				onPayFinish(payParams);
			}

		}

	}

	@Override
	public boolean init(Activity activity) {
		if (!isInited()) {
			// Both steps must succeed. If the loader fails after the fee data loaded, onInitFinish
			// is not called, so the next init or pay retries both.
			if(loadFeeInfo(activity) && AliPayLoader.init(activity)){
				onInitFinish();
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public int getAgentId() {
		return 10;
	}

	@Override
	public int getPayType() {
		return 2;
	}

	@Override
	public String getDataFileName() {
		return "feedata_ali.xml";
	}

}
