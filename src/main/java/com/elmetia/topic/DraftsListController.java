/*
 * Shows the local draft list. Posts still waiting in the publish queue come first, followed by the
 * drafts whose status is 0. updateCloseButton rebuilds the rows and the footer text each time, and
 * updateStatusBarMargin clears the old adapter before calling it. The list is rebuilt on
 * queued-task success or failure notifications, after submitting or deleting a draft, and when the
 * page stops. Row actions can open a draft for editing or replying, submit it, delete it after a
 * confirmation dialog, preview an image, or forward an action back to the row.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkConfig.FeatureFlags;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.draft.DraftManager;
import com.elmetia.draft.TopicDraft;
import com.elmetia.draft.TopicPublishController;
import com.elmetia.topic.adapter.DraftAdapter;
import com.elmetia.topic2.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Show the draft topic list,
 *
 */
public class DraftsListController extends BasePage implements ActionListener {
    
    /**
     * Inflated once in onViewCreated and attached to the list on the first rebuild only.
     */
    private View footerView;
    private TextView footerText;
    private ListView listView;

    public DraftsListController(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        ConnectionCheck.setFlag(512, false);
        PageConfig config = obtainPageConfig();
        config.statusBarPadding = true;
    }

   
    /**
     * Rebuilds all rows. For example, 2 queued uploads plus drafts with statuses 0, 1 and 0 give 4
     * rows and the "no more drafts" footer. No rows give the "no draft yet" footer. It relies on
     * listView, footerView and footerText, so it can only run after onViewCreated.
     */
    private void updateCloseButton() {
        final List<TopicDraft> drafts = DraftManager.getDrafts();
        final ArrayList<ListItem> rt = new ArrayList<ListItem>();
        // the posts still waiting in the upload queue come first, with their progress and cancel
        rt.addAll(TopicPublishController.getInstance().createItems(listView));

        for (TopicDraft draft : drafts) {
            // Drafts with any status other than 0 are left out of the list.
            if(draft.status == 0){
                rt.add(new DraftAdapter(this,draft));	
            }	 
        }
        
        // Checking the footer count keeps repeated rebuilds from stacking a second footer.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView);
        }

        // rt is never null here, so the size alone picks the footer text.
        if (rt != null && rt.size() > 0) {
            footerText.setText(R.string.kt_no_more_drafts);
        } else {
            footerText.setText(R.string.kt_no_draft_yet);
        }
        
        ItemAdapter adapter = new ItemAdapter(this.getContext(),listView, rt);
        listView.setAdapter(adapter);
    }
    
    
    /**
     * Clears the current adapter's rows, if an adapter is bound, and then rebuilds. It is safe to
     * call before the list has an adapter.
     */
    private void updateStatusBarMargin() {
        if (null != listView) {
            ItemAdapter adapter = ItemAdapter.from(listView);
            if(adapter != null) {
                adapter.clear();
            }
        }
        
        updateCloseButton();
    }

    @Override
    protected void onViewCreated(Context context, View parent) {
        super.onViewCreated(context, parent);
        listView = (ListView)parent.findViewById(R.id.kt_list);
        // The page context is cast to Activity to get its inflater, so this page must be built
        // with an Activity context.
        footerView = ((Activity)this.getContext()).getLayoutInflater().inflate(R.layout.lanvotec_adapterview_footer, null);
        footerText = (TextView) footerView.findViewById(R.id.lanvotec_footerview_text);
        
        // The first build runs before the content view is shown.
        updateCloseButton();
        showContentView();
    }
    
    
    
    
    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        
        // These names must match getEventNames, or the page will not receive these notifications.
        if(notification.hasName("kt.queuedtask.failed")||notification.hasName("kt.queuedtask.succes")) {
            updateCloseButton();
        }
    }
    

    @Override
    public void onItemAction(final ListItem source, int action, final Object data) {
        Context context = this.getContext();
        switch (action) {
        
        // Action 3 opens the draft in the topic editor, tagged with "draft" as its source.
        case 3:
            TopicDraft draft = (TopicDraft)data;
            HashMap<String, Object> pageData = new HashMap<String, Object>();
            pageData.put("draft", draft);
            pageData.put("source", "draft");
            CreateTopicPage controller = new CreateTopicPage(context, null, pageData);
            showPageWithAnim(context, controller);
            break;

        // Action 6 reopens a reply draft. The topic it replied to goes in as "mode" and the draft
        // itself as "source_draft".
        case 6:
            draft = (TopicDraft)data;
            pageData = new HashMap<String, Object>();
            pageData.put("mode", draft.originalTopic);
            pageData.put("source_draft", draft);
            TopicReplyPage page = new TopicReplyPage(context, null, pageData);
            showPageWithAnim(context, page);
            break;
            
        case 5:
            
            draft = (TopicDraft)data;
            // A video draft is not submitted while video is disabled. A toast is shown, and the
            // row stays in place.
            if(null!=draft.video){ 
               if(!FeatureFlags.isVideoEnabled()) {
                  Analytics.showToast(R.string.kt_can_not_video);
                  break;
               }
            }
            // After submitting, the row is removed at once and the list is rebuilt, so the draft
            // can reappear as a queued item.
            TopicActionHelper.submitDraft(draft);
            ItemAdapter adapter = ItemAdapter.from(listView);
            adapter.removeItem(source);        
            updateStatusBarMargin();
            break;
            
        case 4:
            
            // The draft is deleted only on the positive button. Any other button leaves the list
            // unchanged.
            DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:                        
                        final TopicDraft dataDraft = (TopicDraft)data;
                		DraftManager.removeDraft(getContext(), dataDraft.id);
                        ItemAdapter adapter = ItemAdapter.from(listView);
                        adapter.removeItem(source);
                        updateStatusBarMargin();
                        break;
                    default:
                        break;
                }
                }
            };
            
            // The final true argument is passed straight to DialogUtils.showDialog.
            DialogUtils.showDialog(getContext(), null, getContext().getString(R.string.kt_warning_delete_content), R.string.kt_confirm, R.string.kt_cancel, dialogOnClickListener, true);
           
            break;
            
        case 50:
        	// Action 50 expects data to be an image string.
        	TopicActionHelper.previewImage((String)data, listView, this, false);
        	break;
        	
        case 11:
            // Action 11 sends action 4 back to the row itself, together with the view that
            // currently shows it.
            source.onAction(4, 0, PageUtils.findViewForItem(listView, source));
            break;
      }
    }
    
    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);

        config.layoutRes = R.layout.kt_draft;
        config.pageName = "drafts";
        config.trackPageView = true;
    }

    @Override
    protected String[] getEventNames() {
    	 // The list of subscribed events, which handleNotification checks by the same names.
    	 return new String[] { "kt.queuedtask.failed", "kt.queuedtask.succes"};
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.showBackButton = true;
        options.title = AppContext.getContext().getResources().getString(R.string.kt_drafts);
        return TitleBarFactory.createTitleBar(getContext(), this, options);
    }
    
    @Override
    public void release(Context context) {
        // The shared publish controller is detached before the page is released, since
        // updateCloseButton gave it this list view.
        TopicPublishController.getInstance().onDetach();
        super.release(context);
    }

    @Override
    public int[] getClickableIds() {
        return new int[] {R.id.kt_list};
    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
        // The rows are rebuilt after the base stop handling, so a returning user sees the current
        // drafts and queue.
        updateStatusBarMargin();
    }
}
