/*
 * Shows one user's content as a paged list. The intent's "type" selects the kind of content: 1 for
 * topics, 4 for videos, 2 for sent notifications and 3 for user notifications.
 * updateStatusBarMargin sends the request for the current offset and page size, and
 * newListCallback builds the handler for the response. For type 1, a second request fetches topic
 * summaries and merges them into the topics before the rows are set. Reply-related notifications
 * reset the list. Row actions open topics, replies, answers or user pages depending on the type
 * and the data.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.Notification;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.login.LoginManager;
import com.elmetia.model.FeedItem2;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.Reply;
import com.elmetia.model.ReplyAnswer;
import com.elmetia.model.Topic;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.topic.adapter.TopicData;
import com.elmetia.topic.adapter.UserTopicAdapter;
import com.elmetia.topic.api.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Show the topic list of specified user,
 * the topic detail can be accessed by this list.
 *
 */
public class UserContentController extends ListPage implements ActionListener {

    /**
     * Comes from the "type" extra and defaults to 1. It stays 0 when params is null, and 0 matches
     * none of the type branches in this class.
     */
    private int listType;

    /**
     * it is my profile mode or not.
     */
    private boolean isMyProfile;

    /**
     * The user whose content is listed. It is taken from data's "mode", or else the logged-in user
     * on my profile, or else a new model holding only a user id.
     */
    private UserModel pageMode;



    public UserContentController(Context context, Intent params, HashMap<String, Object> data) {
        super(context, params, data);
        
        // data is read directly, so the constructor requires a non-null map.
        pageMode = (UserModel) data.get("mode");
        isMyProfile = (params != null && params.getBooleanExtra("is_myprofile", false));

        //check whether this page has data object else build it by userId
        if (pageMode == null) {
            if (isMyProfile) {
                pageMode = LoginManager.getLoginUser();
            } else {
                // Without a "mode" and outside my profile, params must carry "page-params", and
                // its first entry is taken as the user id.
                ArrayList<String> result = params.getStringArrayListExtra("page-params");
                String userId = result.get(0);
                UserModel user = new UserModel();
                user.userId = userId;
                pageMode = user;
            }
        }
        
        if (null != params) {
            listType = params.getIntExtra("type", 1);
        }
    }
    /**
     * OnFinish callback for a page of the list,
     * for the topic list it fetches the summaries of the topics
     * and combines them with the original data.
     *
     */
    private KTNetRequestListener newListCallback(final int offset, final int pageSize) {
        KTNetRequestAdapter listener = new KTNetRequestAdapter() {
    		
    		@Override
    		public void onFinish(KTNetRequest req, boolean success, Object result, Object userData) {
    			
    			Paginator page = null;
    			cancelLoading();
    			if (success) {
    			    page = (Paginator) result;
    				// Only topic lists are enriched with summaries. The other types are shown as
    				// returned.
    				if (listType == 1) {
                        final ArrayList<JsonParsable> list = page.getItems();
    				    if ( null != list && list.size() > 0) {
        				    int length = list.size();
        				    StringBuilder sb = new StringBuilder();
        				    for (int i = 0; i < length; i++) {
        				        // Only Topic entries contribute ids. For example, topics 12 and 40
        				        // give "12,40" once the trailing comma is removed.
        				        if (list.get(i) instanceof Topic) {
        				            sb.append(((Topic)list.get(i)).topicId).append(",");
                                }
        				    }
        				    sb.deleteCharAt(sb.length()-1);
        				    // This summary request runs after the outer callback returns. The
        				    // outer callback still calls applyResult right away, but the rows are
        				    // set only in this inner callback.
        				    int requestId = TopicApi.fetchTopicSummaries(sb.toString(), null, new KTNetRequestAdapter() {
        				        
        				        @Override
        				        public void onFinish(KTNetRequest req, boolean success, Object result, Object userData) {
        				            cancelLoading();
        				            if (success) {
        				                final Paginator sumPage = (Paginator) result;
        				                if (sumPage != null && sumPage.getItems() != null) {
        				                    final ArrayList<JsonParsable> sumList = sumPage.getItems();
        				                    int sumLen = sumList.size();
        				                    for (int j = 0; j < sumLen; j++) {
        				                        Topic.TopicDetail summary = (Topic.TopicDetail) sumList.get(j);
        				                        for (int k = 0; k < list.size(); k++) {
        				                            JsonParsable t = list.get(k);
        				                            // Each summary is applied to the first Topic with an
        				                            // equal topicId. A summary with no matching topic is
        				                            // ignored.
        				                            if (t instanceof Topic && ((Topic)t).topicId == summary.topicId) {
        				                                summary.applyTo((Topic)t);
        				                                break;
        				                            }
                                                }
        
        				                    }
        				                    // The rows are set from the same list, whose Topic
        				                    // objects were updated in place.
        				                    setItems(list, offset);
        				                }
        				                showContentView();
        				            } else {
        				                KTError error = (KTError) userData;
        				                // If the summary request fails, only a toast is shown, and
        				                // the fetched topics are never set as rows.
        				                Analytics.showToast(error.description);
        				            }
        				        }
        				    });
        				    addRequestTag(requestId);
    				    } else {
    				        // An empty or null item list skips the summary request and is set
    				        // directly.
    				        setItems(page.getItems(), offset);
    				        showContentView();
    				    }
    				    
    				        
        				} else {
                            setItems(page.getItems(), offset);
                            showContentView();
        				}
    			} else {
    				PageUtils.showErrorToast(userData);
    				forceShowContentView();
    				// With page null and the error flag true, applyResult is told the load failed.
    				page = null;
    			}
    			
    			// Runs for both outcomes, and for type 1 it runs before the summaries arrive.
    			applyResult(page, !success, pageSize);
    	        getPullRefreshView().onRefreshComplete(); 
    		}
    	};
    	
    	return listener;
    }



    /**
     * Only empties the bound adapter's rows. onStop uses this, and the next load refills them.
     */
    private void updateCloseButton() {
        if (null != listView) {
            ItemAdapter adapter = ItemAdapter.from(listView);
            if(adapter != null) {
                adapter.clear();
            }
        }
    }
    
    @Override
    protected ListItem wrapItem(Object obj) {
       
       // Every loaded object is cast to TopicData. listType is passed on so the row can render for
       // its content type.
       return new UserTopicAdapter(this, (TopicData)obj, listType);
    }

    @Override
    protected void onViewCreated(Context context, View parent) {
        super.onViewCreated(context, parent);
        listView = (ListView)parent.findViewById(R.id.kt_list);
        // Pull-to-refresh is attached to the list before pending notifications are flushed.
        setupPullRefresh(listView);
        flushPendingNotifications();
        
        // Type 4 clears connection flag 1024 and type 3 clears flag 8. Types 1 and 2 leave the
        // flags as they are.
        if (4 == listType) {
            ConnectionCheck.setFlag(1024, false);
        } else if (3 == listType) {
            ConnectionCheck.setFlag(8, false);
        }
    }
    
    @Override
    public void handleNotification(Notification notification) {
    	super.handleNotification(notification);
        
        if (notification.hasName("kt.deletedreply")
                || notification.hasName("kt.deletedsubreply")
                || notification.hasName("kt.createdreply")
                || notification.hasName("kt.createsubreply")) {
            // Any of these four reply events reloads the list from the start.
            onReset();
        }
    }
    
    @Override
    public void onItemAction(ListItem source, int action, Object data) {
        switch (action) {
        case 1:
            // For type 1, data goes straight to the topic detail page. Types 2 and 3 treat data as
            // a FeedItem2, and type 4 does nothing.
            if (1 == listType) {
                PageUtils.openTopicDetail(this.getContext(), this, data);
            } else if (3 == listType || 2 == listType) {
                FeedItem2 item = (FeedItem2) data;
                if (item.type == 0) {
                    HashMap<String, Object> pageData = new HashMap<String, Object>(1);
                    Reply r = item.reply; 
                    if (null != r) {
                        // The reply is modified in place, clearing extraTime and targetUser,
                        // before it is handed to the sub-reply page.
                        r.extraTime = 0;
                        r.targetUser = null;
                        pageData.put("mode", r);
                        SubReplyPage page = new SubReplyPage(getContext(), null, pageData);
                        showPageWithAnim(getContext(), page);
                    }
                } else if (item.type == 1) {
                    // Answer items open the answer page from their replyAnswerId alone.
                    if (null != item.replyAnswer) {
                        HashMap<String, Object> pageData = new HashMap<String, Object>(1);
                        pageData.put("replyAnswerId", item.replyAnswer.replyAnswerId);
                        com.elmetia.phonebinding.SubReplyPage page = new com.elmetia.phonebinding.SubReplyPage(getContext(), null, pageData);
                        showPageWithAnim(getContext(), page);
                    }
                }
            }
            break;
        case 2:
        	// Action 2 opens what the item belongs to. A Reply opens the sub-reply page, a Topic
        	// opens the topic detail, and a ReplyAnswer opens the answer page. Any other parent
        	// does nothing.
        	FeedItem2 item = (FeedItem2) data;
        	TopicData topic = item.getParent();
            if (topic instanceof Reply) {
                HashMap<String, Object> pageData = new HashMap<String, Object>(1);
                Reply r = (Reply) topic;
                r.extraTime = 0;
                r.targetUser = null;
                pageData.put("mode", r);
                SubReplyPage page = new SubReplyPage(getContext(), null, pageData);
                showPageWithAnim(getContext(), page);
            } else if(topic instanceof Topic) {
            	PageUtils.openTopicDetail(this.getContext(), this, topic);
            } else if(topic instanceof ReplyAnswer) {
            	HashMap<String, Object> pageData = new HashMap<String, Object>(1);
            	// The targeted answer's id is preferred, and the item's own answer is used when
            	// there is no target.
            	if (null != item.targetReplyAnswer) {
                    pageData.put("replyAnswerId", item.targetReplyAnswer.replyAnswerId);
                } else {
                    pageData.put("replyAnswerId", item.replyAnswer.replyAnswerId);
                }
            	com.elmetia.phonebinding.SubReplyPage page = new com.elmetia.phonebinding.SubReplyPage(getContext(), null, pageData);
                showPageWithAnim(getContext(), page);
            }
            break;
        case 3:
            // Action 3 opens the page of the user who wrote the row's content.
            TopicData tdata = (TopicData)data;
            PageUtils.openUserPage(this, tdata.getUser());
            break;

        case 50:
            TopicActionHelper.previewImage((String) data, listView, this, true);
            break;
        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);

        config.layoutRes = R.layout.kt_user_topics;
        // 20 is the default page size, and getPageSize supplies it to each request.
        config.defaultCount = 20;
        config.titleStyle = 1;
        
        // Each type gets its own page name for view tracking. A type outside 1 to 4 gets none.
        if (1 == listType) {
            config.pageName = isMyProfile ? "my_topics" : "user_topics";
            config.trackPageView = true;
        } else if (4 == listType) {
            config.pageName = "my_inreview_topics";
            config.trackPageView = true;
        } else if (2 == listType) {
            config.pageName = isMyProfile ?  "my_replies" : "user_replies" ;
            config.trackPageView = true;
        } else if (3 == listType) {
            config.pageName = "my_notifacations";
            config.trackPageView = true;
        }

    };

    @Override
    protected String[] getEventNames() {
    	 return new String[] { "kt.deletedreply",
                 "kt.deletedsubreply",
                 "kt.createdreply", "kt.createsubreply"};
    }
    
    @Override
    protected View createTitleBar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.showBackButton = true;
        
        // A type outside 1 to 4 leaves titleId at 0.
        int titleId = 0;
        switch (listType) {
        case 1:
            titleId = R.string.kt_topics;
            break;
        case 2:
            titleId = R.string.kt_profile_reply;
            break;
        case 3:
            titleId = R.string.kt_reply_notify;
            break;
        case 4:
            titleId = R.string.kt_in_review;
            break;
        }
        
        options.title = AppContext.getContext().getResources().getString(titleId);
        return TitleBarFactory.createTitleBar(getContext(), this, options);
    }
    
    @Override
    public void release(Context context) {
        super.release(context);

    }

    @Override
    public int[] getClickableIds() {
        return new int[] {R.id.kt_list};
    }
    
    @Override
    public void onStop(Context context) {
        super.onStop(context);
        updateCloseButton();
    }
    
    @Override
    protected void updateStatusBarMargin() {

        // Both values are read once, so the request and its callback use the same offset and page
        // size.
        final int pageSize = getPageSize();
        final int offset = getOffset();        
        // Shows the loading view as the request is sent. Each callback then calls
        // cancelLoading when the response arrives.
        hideLoading();
        
        // Types 1 and 4 also send the paging cursor. Notification lists are paged by offset alone.
        if (1 == listType) {
            addRequestTag(TopicApi.listUserTopics(pageMode.userId,offset, pageSize,getCursor(), 
                    newListCallback(offset, pageSize)));
        } else if (4 == listType) {
            addRequestTag(TopicApi.listUserVideos(pageMode.userId,offset, pageSize,getCursor(), 
                    newListCallback(offset, pageSize)));
        } else if (2 == listType) {
            addRequestTag(TopicApi.listSentNotifications(pageMode.userId, offset, pageSize,
                    newListCallback(offset, pageSize)));
        } else if (3 == listType) {
            addRequestTag(TopicApi.listUserNotifications(pageMode.userId, offset, pageSize,
            		newListCallback(offset, pageSize)));
        }

    }

    @Override
    public void onReset() {
        // The cursor is reset before pending notifications are flushed. The base reset is not
        // called here.
        resetCursor();
        flushPendingNotifications();
    }


    /**
     * Each pair is the text for "no more items" followed by the text for "nothing yet". A type
     * outside 1 to 4 returns null.
     */
    @Override
    protected int[] getFooterTexts() {
        int[] footerTxtIds = null;
        switch (listType) {
        case 1:
            footerTxtIds = new int[] { R.string.kt_no_more_topic, R.string.kt_no_topic_yet };
            break;
        case 2:
            footerTxtIds = new int[] { R.string.kt_no_more_reply, R.string.kt_no_reply_yet };
            break;
        case 3:
            footerTxtIds = new int[] { R.string.kt_no_more_reply, R.string.kt_no_reply_yet };
            break;
        case 4:
            footerTxtIds = new int[] { R.string.kt_no_more_topic, R.string.kt_no_topic_yet };
            break;
        }
        return footerTxtIds;
    }

}
