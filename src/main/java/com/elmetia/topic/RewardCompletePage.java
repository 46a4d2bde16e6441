/*
 * Confirmation page shown after a reward claim: its config sets the layout, the tracked page name
 * and one clickable id, and its title bar shows the reward title without setting the back-button
 * option. Tapping the action view calls transitionToPage with a null intent and null params.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class RewardCompletePage extends BasePage {
	public RewardCompletePage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		showContentView();
	}

	@Override
	public void onClickedView(View view) {
		int id = view.getId();
		// kt_action is the only id listed in clickableIds, so it is the only view whose clicks are
		// handled here.
		if(id == R.id.kt_action) {
			transitionToPage(getContext(), null, null);
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.kt_snsshare_reward_complete;
		config.pageName = "topicshare_reward_claimed";
		config.trackPageView = true;
		config.clickableIds = new int[]{
				R.id.kt_action
		};
	}

	@Override
	protected View createTitleBar(Context context)
	{
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.title = context.getString(R.string.kt_reward);
		return TitleBarFactory.createTitleBar(context, this, options);
	}
}
