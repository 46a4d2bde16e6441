/*
 * Lists topped topics through TopicListPage, fetching them with TopicApi.listToppedTopics. Each
 * call that wraps items saves their topic IDs as one comma-joined string under
 * "kt_readed_topic_topped_ids" and posts "kt.toppedtopics.read", then hands the items to the base
 * wrapping. The page shows a titled title bar with a back button and is not full screen.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.model.FeedItem;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Topic;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 置顶帖子列表
 */
public class ToppedTopicsPage extends TopicListPage implements ActionListener {

	public ToppedTopicsPage(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
	}

	@Override
	protected int buildRequest(int tag, int offset, int count,
			RequestOptions options, KTNetRequestAdapter reqAdapter) {
		return TopicApi.listToppedTopics(tag, offset, count, options,
				reqAdapter);
	}

	@Override
	protected ArrayList<ListItem> wrapItems(ArrayList<JsonParsable> items) {
		// A null list skips the ID bookkeeping, and an empty one stores an empty string. topic
		// keeps its value across iterations, so an item that is neither Topic nor FeedItem appends
		// the previous item's ID again.
		if (items != null) {
			// 记录每条置顶帖子ID
			Topic topic = null;
			StringBuilder builder = new StringBuilder();
			for (JsonParsable item : items) {
				if (item instanceof Topic) {
					topic = (Topic) item;
				} else if (item instanceof FeedItem) {
					topic = (Topic) ((FeedItem) item).item;
				}

				if (topic != null) {
					// The comma goes only between entries; e.g. IDs 12 and 34 give "12,34".
					if (builder.length() > 0) {
						builder.append(',');
					}
					builder.append(topic.topicId);
				}
			}

			// Each call replaces the previously stored string rather than adding to it.
			SharedPreferences.Editor editor = PreferenceHelper.getEditor(getContext());
			editor.putString("kt_readed_topic_topped_ids", builder.toString());
			PreferenceHelper.commit(editor);
			NotificationCenter.post(new Notification("kt.toppedtopics.read"));
		}
		return super.wrapItems(items);
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		// Names the page "topics_topped" and turns on page-view tracking.
		config.pageName = "topics_topped";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.showBackButton = true;
		options.title = context.getString(R.string.kt_on_top);
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	protected boolean isFullScreen() {
		return false;
	}
}
