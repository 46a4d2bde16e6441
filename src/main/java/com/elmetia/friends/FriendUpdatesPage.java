/*
 * Shows a paged feed of friends' activities, 30 entries per request, with each ActivityItem
 * wrapped in a FriendsActionAdapter row. When the view is created, the list gets empty header and
 * footer views and pull-to-refresh. updateStatusBarMargin then calls fetchUpdates, whose reply
 * passes through buildItems and showItems into the list. The items field holds the rows: a first
 * page replaces it and later pages are appended. Row taps open a user profile, a topic reply page
 * or an image preview.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.adapter.FriendsActionAdapter;
import com.elmetia.analytics.Analytics;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.topic.TopicReplyPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.s.pagination.FriendsActionPagination;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.model.ActivityItem;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Topic;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.phonebinding.UserProfilePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class FriendUpdatesPage extends ListPage implements ActionListener{
	/**
	 * Rows per request; it is multiplied by the offset to get the start index and is also passed
	 * to applyResult.
	 */
	private final int pageSize = 30;
    private ArrayList<ListItem> items;
    /**
     * Cleared on every showItems call; onReset uses it to choose between flushing notifications
     * and clearing the list.
     */
    private boolean pendingReload;

	public FriendUpdatesPage(Context context, Intent intent, HashMap<String, Object> arguments) {
		super(context, intent, arguments);

		// Shown in the overlay's page stack, like the other friends pages.
		this.setNavigator(OverlayController.getPage());
	}
	
    private ArrayList<ListItem> buildItems(ArrayList<JsonParsable> topicList) {
        int count = topicList == null ? 0 : topicList.size();
        ArrayList<ListItem> items = new ArrayList();

        for (int i = 0; i < count; i++) {
            ActivityItem activityItem = (ActivityItem) topicList.get(i);
            final FriendsActionAdapter item = new FriendsActionAdapter(this, activityItem);
            items.add(item);
        }
        return items;
    } 
    
    /**
     * Returns early when the list view is null. A first page installs a new adapter over newItems.
     * Later pages attach each new row to the existing adapter, add it to items and redraw once, so
     * they need items set by an earlier first page.
     */
    private void showItems(final ArrayList<ListItem> newItems, int offset) {
        this.pendingReload = false;

        if (this.listView == null) {
            return;
        }

        if (this.isFirstPage(offset)) {
            this.items = newItems;
            ItemAdapter listAdapter = new ItemAdapter(this.getContext(), this.listView, this.items);
            listView.setAdapter(listAdapter);
        } else {
            ItemAdapter listAdapter = ItemAdapter.from(this.listView);
            int ccount = newItems == null ? 0 : newItems.size();
            for (int i = 0; i < ccount; i++) {
                ListItem item = newItems.get(i);
                item.attachTo(listAdapter);
                this.items.add(item);
            }
            listAdapter.refresh();
        }
    }
    
    /**
     * Gives the list an adapter with no items, an empty header view and an empty footer view, and
     * sets the adapter again after the footer is added.
     */
    private void setupListHeaders(View rootView) {  
        Activity activity = (Activity) this.getContext();
        ItemAdapter listAdapter = new ItemAdapter(activity, this.listView, null);

        View stubItem = new View(AppContext.getContext());
        listView.addHeaderView(stubItem);
        listView.setAdapter(listAdapter);
        listView.removeFooterView(stubItem);
        listView.addFooterView(new View(AppContext.getContext()));
        listView.setAdapter(listAdapter);
    }
    
    /**
     * Requests one page: offset 2 asks for 30 entries starting at index 60. The analytics event is
     * logged only when paging past offset 0 with rows already shown.
     */
    private void fetchUpdates()
    {    	
	     Activity activity = (Activity) getContext();
	     final int offset = this.getOffset();
	     if(offset > 0 && items != null && ! items.isEmpty()) 
	     {
	    	 Analytics.logEvent(activity,
                 "elmetia_community_topic_more", null);
	     }
	
	     addRequestTag(FriendApi.listFriendActions(offset * pageSize, pageSize,
    		 new KTNetRequestAdapter() {
		         public void onFinish(KTNetRequest r, boolean succeeded, Object result, Object err) {
		        	 // Clears the current item adapter on a first-page response, before success or
		        	 // failure is checked.
		        	 if (FriendUpdatesPage.this.listView != null && FriendUpdatesPage.this.isFirstPage(offset)) {
		        		 ItemAdapter.from(FriendUpdatesPage.this.listView).clear();
		        	 }
		        	 cancelLoading();
	        			 
		        	 FriendsActionPagination page = null;
		        	 if (succeeded) {
		        		 page = (FriendsActionPagination) result;
		        		 if (page != null) {
		        			 ArrayList<JsonParsable> activities = page.getItems();
		        			 ArrayList<ListItem> items = buildItems(activities);
		        			 showItems(items, offset);
		        		 }
		        		 showContentView();
		        	 } else {
		        		 KTError error = (KTError) err;
		        		 Tools.showToast(error.description);
		        		 forceShowContentView();
		        	 }
		        	 // applyResult runs on both outcomes, with a null page after a failure or a
		        	 // null reply.
		        	 applyResult(page, !succeeded, FriendUpdatesPage.this.pageSize);
		         }
        }));
     }
    
 	@Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);      
				
        // listView must be set before setupListHeaders, setupPullRefresh and the first load, which
        // all use it.
        this.listView = (ListView) rootView.findViewById(R.id.lanvotec_topic_listview);        
                
        setupListHeaders(rootView);        
        setupPullRefresh(this.listView);
        hideLoading();
        updateStatusBarMargin();
    }
 	
    /**
     * Row action codes: 0 opens UserProfilePage for the UserModel in data, and 1 opens
     * TopicReplyPage for the Topic in data when it is not null. Code 50 previews the image named
     * by the string in data.
     */
    @Override
    public void onItemAction(ListItem item, int code, Object data) {
        switch (code) {
        	case 0:
                UserModel user = (UserModel)data;
                HashMap<String, Object> arguments = new HashMap();
                arguments.put("mode", user);
                UserProfilePage profilePage = new UserProfilePage(getContext(), null, arguments);
                this.showPageWithAnim(getContext(), profilePage);
                break;
            case 1:
                if (data != null) {
                    Topic topic = (Topic) data;
                	
                    HashMap<String, Object> arguments1 = new HashMap();
                    arguments1.put("mode", topic);
                    TopicReplyPage detailPage = new TopicReplyPage(AppContext.getContext(), null, arguments1);
                    this.showPageWithAnim(getContext(), detailPage);
                }
                break;
            case 50:
            	TopicActionHelper.previewImage((String) data, this.listView, this, true);
            	break;                              	
        }
    }
    
	@Override
    protected void onConfigReady(BasePage.PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_friends_action_layout;
        config.pageName = "friend_updates";
        config.trackPageView = true;       
    }

    @Override
    protected String[] getEventNames() {
        // The login-status change is the only event this page subscribes to.
        return new String[]{"kt.loginstatus.changed"};
    }
    
    @Override
    protected View createTitleBar(Context context) {
    	Activity activity = (Activity) context;
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.title = context.getString(R.string.kt_friend_updates);        
        options.showBackButton = true; 
        View view = TitleBarFactory.createTitleBar(context, this, options);
        return view;
    }
    
	@Override
	public void release(Context context) {
		// Resets ConnectionCheck flag 4 and drops the rows before the base class releases the
		// page.
		ConnectionCheck.setFlag(4, false);
		
		this.items = null;
		super.release(context);
	}
	
    @Override
    public int[] getClickableIds() {
    	return new int[] {R.id.lanvotec_topic_listview};
    }	
	
    @Override
    public void onResume(Context context) {
        super.onResume(context); 
    }    
	
    @Override
    protected void updateStatusBarMargin() {
    	fetchUpdates();
    } 
	
    @Override
    public void onReset() {
        // After the base reset, pending notifications are flushed unless pendingReload is set; in
        // that case the adapter's rows are cleared instead.
        super.onReset();
        if (!pendingReload) {
            this.flushPendingNotifications();
        } else {
            ItemAdapter.from(this.listView).clear();
        }
    }
    
    @Override
    protected int[] getFooterTexts() {
    	return new int[] { R.string.kt_no_more_update_yet, R.string.kt_no_update_yet};
    }
   
    @Override
    public void update(Observable observable, Object data) {
    	if (data != null && data instanceof Notification) {
	        Notification n = (Notification) data;
	        if ("kt.loginstatus.changed".equals(n.name)) {
	            
	        }
    	}
    }
}
