/*
 * A topic list page whose every load requests topic videos, while the paging and display of the
 * list come from TopicListPage. Its page name for tracking depends on the read mode in effect when
 * the config is built.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;

import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.AppSettings;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.topic.api.TopicApi;

import java.util.HashMap;

/**
 * Show video list.
 *
 */
public class VideoListController extends TopicListPage implements ActionListener {

    public VideoListController(Context context, Intent params, HashMap<String, Object> data) {
        super(context, params, data);
    }

    @Override
    protected int buildRequest(final int actionType,
            int offset, int maxCount,
            RequestOptions options, KTNetRequestAdapter callback) {
        // actionType is not used here. Every load calls loadTopicVideos with a fixed 0 argument.
        int requestId = TopicApi.loadTopicVideos(options, offset, maxCount, 0, callback);
        return requestId;
    }
   

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        // readMode is read once, at config time, so a later change of mode does not rename this
        // page.
        config.pageName = AppSettings.readMode == 1 ? "simple_video_list" : "topics_video";
        config.trackPageView = true;
    }

}
