/*
 * Lists highlighted topics using the list behaviour of TopicListPage, replacing only the request
 * and the page config.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;

import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.AppSettings;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.page.BasePage.PageConfig;

import java.util.HashMap;

public class RecommendedTopicPage extends TopicListPage implements ActionListener {

	public RecommendedTopicPage(Context context, Intent intent,
			HashMap<String, Object> data) {
		super(context, intent,  data);
	}

	@Override
	protected int buildRequest(int category, int page, int paging, RequestOptions options, KTNetRequestAdapter l) {
		// The category argument is not used: 0 is passed as the category on every call.
		return TopicApi.listHighlightedTopics(0, page, paging, options, l);
	}


	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		// Tracked page name depends on AppSettings.readMode, where 1 gives the simple list name.
		config.pageName = AppSettings.readMode == 1 ? "simple_recommended_list" : "topics_recommended";
		config.trackPageView = true;
	}

}
