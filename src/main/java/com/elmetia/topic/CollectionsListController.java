/*
 * Loads the topic collections from the server and shows them in a list, one row per collection,
 * with a fixed footer saying there are no more. createView binds the list and adds the footer,
 * then calls updateStatusBarMargin, which sends the request through updateCloseButton. The request
 * callback converts the returned page into rows and binds a new adapter. Tapping a row with action
 * 1 opens the details page for that collection.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.elmetia.adapter.CollectionItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.TopicCollection;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.topic.api.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectionsListController extends ListPage implements ActionListener {
    
    /**
     * Rows currently bound to the list. They are replaced on each successful load and dropped in
     * release.
     */
    private ArrayList<ListItem> items;

    public CollectionsListController(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        setNavigator(OverlayController.getPage());
    }
    
    /**
     * Wraps each received element as a CollectionItem. A null input gives an empty list. Every
     * element is cast to TopicCollection, so any other type throws ClassCastException.
     */
    private ArrayList<ListItem> toItems(ArrayList<JsonParsable> receives) {
        int len = (null == receives) ? 0 : receives.size();
        
        ArrayList<ListItem> objects = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            objects.add(new CollectionItem(this, (TopicCollection) receives.get(i)));
        }
        
        return objects;
    }
    
    /**
     * A new ItemAdapter is built on each call rather than updating the old one, so the list always
     * shows exactly the rows passed in.
     */
    private void showItems(ArrayList<ListItem> items) {
        this.items = items;
        ItemAdapter adapter = new ItemAdapter(getContext(), listView, this.items);
        listView.setAdapter(adapter);
    }
    
    /**
     * Sends the collections request and handles its result. On success, a non-null page replaces
     * the rows, and the content view is shown even if the page is null. On failure, the error is
     * logged and toasted and the content view is forced visible.
     */
    private void updateCloseButton() {
        Context context = this.getContext();
        KTNetRequestAdapter adapter = new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean success, Object data, Object userData) {
                // The pull-to-refresh spinner is stopped first, so it ends whether the request
                // succeeded or failed.
                getPullRefreshView().onRefreshComplete();
                if (success) {
                    final Paginator page = (Paginator) data;               
                    if (page != null) {
                        showItems(toItems(page.getItems()));
                    }
                    showContentView();
                } else {
                    // On failure the callback expects userData to be a KTError, and it reads that
                    // error's code and description.
                    KTError error = (KTError) userData;
                    KTLog.error("KTCollectionsListController", "postRequestTopicData failed, errorCode = " + error.code);
                    Analytics.showToast(error.description);
                    forceShowContentView();
                }
            }
        };
        int requestId = TopicApi.listCollections(adapter);
        // Tagging the request id ties the pending request to this page.
        addRequestTag(requestId);
    }

    @Override
    protected View createView(Context context) {
        View view = super.createView(context);
        // listView must be assigned here, before updateStatusBarMargin starts the request, because
        // the callback binds its adapter to this view.
        listView = (ListView) view.findViewById(R.id.lanvotec_topic_listview);

        final LayoutInflater inflater = ((Activity) AppContext.getContext()).getLayoutInflater();
        View footerView = inflater.inflate(R.layout.lanvotec_adapterview_footer, null);
        footerView.setVisibility(View.VISIBLE);
        footerView.setOnClickListener(null);

        TextView footerText = (TextView) footerView.findViewById(R.id.lanvotec_footerview_text);
        footerText.setVisibility(View.VISIBLE);
        // The footer text is fixed and is visible whether or not the list has rows.
        footerText.setText(R.string.kt_no_more_collections);

        listView.addFooterView(footerView);

        // Starts the first load of the collections as part of building the view.
        updateStatusBarMargin();
        return view;
    }

    @Override
    protected void onViewCreated(Context context, View parent) {
        super.onViewCreated(context, parent);
    }
    
    @Override
    public void onItemAction(ListItem source, int action, Object data) {
        HashMap<String, Object> pageData = new HashMap<String, Object>();
        switch (action) {
        // Action 1 passes the item's data as "mode" and marks the source as the collection list.
        case 1:
            pageData.put("mode", data);
            pageData.put("source", "collection_list");
            CollectionDetailsController controller = new CollectionDetailsController(this.getContext(), null, pageData);
            showPageWithAnim(this.getContext(), controller);
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);

        // The layout must contain lanvotec_topic_listview, which createView looks up.
        config.layoutRes = R.layout.lanvotec_collections_layout;
        config.titleStyle = 1;
        
        config.pageName = "collections";
        config.trackPageView = true;
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.showBackButton = true;
        options.title = context.getString(R.string.kt_more_collections);
        return TitleBarFactory.createTitleBar(context, this, options);
    }
    
    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    public void release(Context context) {
        // The rows are cleared before the base class releases the page.
        items = null;
        super.release(context);
    }

    @Override
    public int[] getClickableIds() {
        return new int[] { R.id.lanvotec_topic_listview };
    }


    @Override
    public void onStop(Context context) {
        super.onStop(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }
    
    /**
     * The base class's status-bar-margin hook is routed to the collections request, so each time
     * the base class calls it, the list reloads.
     */
    @Override
    protected void updateStatusBarMargin() {
        updateCloseButton();
    }

    @Override
    public void onReset() {
        super.onReset();
        // The reset flushes pending notifications after the base reset.
        flushPendingNotifications();
    }
}
