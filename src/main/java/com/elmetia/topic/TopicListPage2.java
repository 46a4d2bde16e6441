package com.elmetia.topic;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.AppSettings;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.tools.Analytics;

import java.util.HashMap;

@TargetApi(5)
public class TopicListPage2 extends TopicListPage implements ActionListener {
    public TopicListPage2(Context context, Intent intent, HashMap<String, Object> args) {
        super(context, intent, args);
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        // The page name follows the read mode when the config is built. Changing the mode later
        // does not rename an existing page.
        config.pageName = AppSettings.readMode == 1 ? "simple_topic_list" : "topics";
        config.trackPageView = true;
    }


    @Override
    protected int buildRequest(int categoryId, int limit, int created, RequestOptions requestOptions, KTNetRequestAdapter adapter) {
        // Only the request differs from TopicStickListPage: this lists topics by category.
        return TopicApi.listTopics(categoryId, limit, created, requestOptions, adapter);
    }

    @Override
    protected String[] getEventNames() {
        return Analytics.mergeArrays(super.getEventNames(),new String[] {"kt.categorytopicchange"});
    }
}
