/*
 * Shows the items of a GameReward passed in under the "model" key and lets the user claim them.
 * Once the view exists, the page looks up its list and mask views, hides the mask and fills the
 * list with one RewardItem per reward. The claim goes through RewardClaim with the reward's msgId,
 * started either by the action button or by a login notification, because the page subscribes to
 * "kt.login". A successful claim that returns before release opens RewardCompletePage.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.adapter.RewardItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameReward;
import com.elmetia.model.JsonParsable;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage;
import com.elmetia.reward.RewardClaim;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 请求一组奖励物品
 */
public class RewardListPage extends BasePage {
	private ListView listView;
	private ImageView alphaMask;
	private GameReward rewardModel;

	public RewardListPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// Subscribing to this key lets login notifications reach handleNotification, which starts
		// the claim.
		addSubscribedKey("kt.login");

		// The constructor reads params directly, so params must be non-null and must hold a
		// GameReward under "model"; any other type fails the cast.
		rewardModel = (GameReward) params.get("model");
	}

	/**
	 * Every entry is cast to KTRewardItem, so the list may contain only that type; an empty list
	 * gives an empty adapter.
	 */
	private ArrayList<ListItem> buildRewardItems(List<JsonParsable> list) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (JsonParsable model : list) {
			items.add(new RewardItem((KTRewardItem) model));
		}
		return items;
	}

	private void setItems(ArrayList<ListItem> items) {
		// A fresh adapter replaces any earlier one instead of adding items to it.
		ItemAdapter newAdapter = new ItemAdapter(getContext(), listView, items);
		listView.setAdapter(newAdapter);
		newAdapter.refresh();
	}

	private void flushPendingNotifications() {
		// findViews must run first, because the next calls read alphaMask and listView.
		findViews();
		updateCloseButton();
		updateStatusBarMargin();
		setItems(buildRewardItems((List) rewardModel.rewards));
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		flushPendingNotifications();
		showContentView();
	}

	@Override
	public void onClickedView(View view) {
		Context context = getContext();
		int id = view.getId();
		if (id == R.id.kt_action) {
			getNavigator();
		}
	}

	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// A login notification starts the same claim that the action button starts.
		if (LoginManager.isLoginEvent(notification)) { // 登陆成功
			getNavigator();
		} else if ("kt.loginregister.finish".equals(notification.name)) {
		}
	}

	private void getNavigator() {
		RewardClaim.start(this, rewardModel.msgId, false, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean success, Object data, Object error) {
				// A failed claim, or a response that arrives after the page is released, is
				// ignored, so no page is opened from a released page.
				if (!success || isReleased()) {
					return;
				}
				Context currentContext = getContext();
				// The completion page gets a null intent and null params, which its constructor
				// passes on unchanged.
				RewardCompletePage completePage = new RewardCompletePage(currentContext, null, null);
				showPageWithAnim(currentContext, completePage);
				transitionToPage(getContext(), null, null);

			}
		});
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.kt_snssahre_reward;
		config.pageName = "topicshare_success";
		config.trackPageView = true;
		config.clickableIds = new int[] {
				R.id.kt_action
		};
	}

	@Override
	protected String[] getEventNames() {
		return new String[] {
				"kt.loginregister.finish",
				"kt.login"
		};
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.showBackButton = true;
		options.title = context.getString(R.string.kt_reward);
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	public void release(Context context) {
		listView = null;
		super.release(context);
	}

	@Override
	public void onStop(Context context) {
		super.onStop(context);
	}

	public void updateCloseButton() {
		alphaMask.setVisibility(View.GONE);
	}

	public void updateStatusBarMargin() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		int action = msg.what;

		return super.handleMessage(msg);
	}

	public void findViews() {
		// Both lookups need getView() to return the inflated view, so this only works from
		// onViewCreated onward.
		listView = (ListView) getView().findViewById(R.id.kt_list);
		alphaMask = (ImageView) getView().findViewById(R.id.lanvotec_redemption_listview_alpha);
	}
}
