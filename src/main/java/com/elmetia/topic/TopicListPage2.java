/*
 * Topic list for the community tab that adds a header above the list for pinned topics. The header
 * starts hidden and is shown only when the pinned-topics request, sent along with the first page,
 * reports a total above zero. Tapping the header opens ToppedTopicsPage for the current category.
 * Both first-page requests record their answer in pendingRequests, and loading is cancelled once
 * it holds two entries. Changes to read mode, pinned topics or categories mark the list for
 * reload.
 */
package com.elmetia.topic;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import android.app.Activity;
import android.view.View;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.Paginator;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.AppSettings;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.tools.Analytics;

import java.util.HashMap;
import java.util.Hashtable;

@TargetApi(5)
public class TopicListPage2 extends TopicListPage implements ActionListener {
    private View toppedHeader;

    public TopicListPage2(Context context, Intent intent, HashMap<String, Object> args) {
        super(context, intent, args);
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        // readMode 1 gives "simple_topic_list" and any other value gives "topics"; these are the
        // same names the tab page's search button uses.
        config.pageName = AppSettings.readMode == 1 ? "simple_topic_list" : "topics";
        config.trackPageView = true;
    }


    @Override
    protected int buildRequest(int categoryId, int limit, int created, RequestOptions requestOptions, KTNetRequestAdapter adapter) {
        // The pinned topics (left out of this list, exclude_topped) are asked for with the first
        // page: the list's "On top" header, shown while there are any, opens them (the part of the
        // missing TopicStickListPage this page is). Loading ends when both requests have answered.
        if (limit == 0) {
            // A new table is made for each first-page load, so answers from an earlier load are
            // not counted.
            pendingRequests = new Hashtable<String, String>();
            addRequestTag(TopicApi.listToppedTopics(categoryId, 0, 1, requestOptions, new KTNetRequestAdapter() {
                @Override
                public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
                    if (isReleased()) {
                        return;
                    }
                    // The && keeps the Paginator cast away from failed results; a failure or a
                    // total of 0 hides the header.
                    toppedHeader.setVisibility(success && ((Paginator) result).total > 0 ? View.VISIBLE : View.GONE);
                    if (pendingRequests != null) {
                        pendingRequests.put("toppedList", "toppedList");
                        // Hashtable keys are unique, so this answer alone brings the size to at
                        // most 1; reaching 2 needs one other entry under a different key.
                        if (pendingRequests.size() == 2) {
                            cancelLoading();
                            pendingRequests = null;
                        }
                    }
                }
            }));
        }
        // The main list is requested for every page, whatever the limit, and its value is returned
        // to the caller.
        return TopicApi.listTopics(categoryId, limit, created, requestOptions, adapter);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        // header before the list gets its adapter
        toppedHeader = ((Activity) context).getLayoutInflater().inflate(R.layout.lanvotec_topic_topped_header, null);
        toppedHeader.setVisibility(View.GONE);
        toppedHeader.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent();
                // categoryId is read when the header is tapped, so the page opens for the category
                // held at that moment.
                intent.putExtra("category_id", categoryId);
                showPageWithAnim(getContext(), new ToppedTopicsPage(getContext(), intent, null));
            }
        });
        listView.addHeaderView(toppedHeader);
        super.onViewCreated(context, view);
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        // a new read mode (from the tab's menu), a topic pinned or unpinned, or moved to another
        // category: the list is loaded again
        if (notification.hasName("kt.topiclistdisplaymodechange") || notification.hasName("kt.toptopicchange")
                || notification.hasName("kt.categorytopicchange")) {
            setPendingReload(true);
            flushPendingNotifications();
        }
    }

    @Override
    protected String[] getEventNames() {
        // Adds the category-change and display-mode events to the names returned by TopicListPage.
        return Analytics.mergeArrays(super.getEventNames(),new String[] {"kt.categorytopicchange", "kt.topiclistdisplaymodechange"});
    }
}
