/*
 * Carries one pay request from the caller, through a pay agent and back. The request fields are
 * fixed at construction. The agent fills in the pay code, result, reason, reason code and trade id
 * through the setters before the callback receives the object. payDesc is the only request field
 * that can be replaced later.
 */
package com.lanreLio;

import android.content.Context;

/**
 * One pay request: the item asked for (payId, payPrice) and what the pay agent reports back.
 * Result codes set by the agents: 0 paid, 1 failed, 2 cancelled, -2 agent not initialised,
 * -3 no such fee item. The callback gets the params once the agent has a result.
 */
public class PayParams {

	public interface Callback {
		void onPayFinish(PayParams payParams);
	}

	private final Context context;
	private final int payId;
	private final int payPrice;
	private final String userData;
	private final Callback callback;
	private String payDesc;
	private String payCode;
	/**
	 * One of the result codes listed in the class comment; it reads 0 until an agent sets it.
	 */
	private int payResult;
	private String reason;
	private String reasonCode;
	private String tradeId;

	/**
	 * Nothing here reads userData; it travels to the callback unchanged.
	 */
	public PayParams(Context context, int payId, int payPrice, String payDesc, String userData, Callback callback) {
		this.context = context;
		this.payId = payId;
		this.payPrice = payPrice;
		this.payDesc = payDesc;
		this.userData = userData;
		this.callback = callback;
	}

	public Context getContext() {
		return context;
	}

	public int getPayId() {
		return payId;
	}

	public int getPayPrice() {
		return payPrice;
	}

	public String getUserData() {
		return userData;
	}

	public Callback getCallback() {
		return callback;
	}

	public String getPayDesc() {
		return payDesc;
	}

	public void setPayDesc(String payDesc) {
		this.payDesc = payDesc;
	}

	public String getPayCode() {
		return payCode;
	}

	public void setPayCode(String payCode) {
		this.payCode = payCode;
	}

	public int getPayResult() {
		return payResult;
	}

	public void setPayResult(int payResult) {
		this.payResult = payResult;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}
}
