/*
 * Result page for a topic keyword search, built on TopicListPage's paged loading: buildRequest
 * issues the search for the current keyword, and onRequestDone shows the total match count in a
 * list header. The keyword arrives as the first entry of the intent's "page-params" list and is
 * saved to search history during construction. Editing the search box and then choosing a
 * suggestion or pressing the IME search key records the new keyword and reloads, using resetCursor
 * followed by updateStatusBarMargin. Suggestion picks set searchPending so that the text change
 * they make does not trigger another suggestion lookup.
 */
package com.elmetia.topic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.model.Paginator;
import com.elmetia.model.SearchHistoryItem;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.ActionMenu.ActionMenuListener;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(5)
public class TopicSearchResultController extends TopicListPage implements ActionListener {
    private TextView countView;

    /**
     * Current search term. It is set from the intent, then replaced by every text change, and
     * becomes an empty string when the box is empty.
     */
    private String keyword;
    /**
     * True only during the edit that a suggestion pick makes; it is cleared at the end of
     * afterTextChanged.
     */
    private boolean searchPending;
    public static int instanceCount = 0;
    

    public TopicSearchResultController(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        // The intent must carry a non-empty "page-params" list; only its first entry is used.
        ArrayList<String> args = intent.getStringArrayListExtra("page-params");
        keyword = args.get(0);

        SearchHistoryItem item = new SearchHistoryItem();
        item.keyword = keyword;
        // Every time a result page is created, its keyword goes into history, which the landing
        // page shows after it resumes.
        SearchHistory.addHistory(context, item);
    }

    @Override
    protected int buildRequest(int max, int pageSize, int offset, RequestOptions options,
            KTNetRequestAdapter adapter) {
        // With an empty keyword, no search is sent: a pull-to-refresh is started and 0 is returned
        // instead of searchTopics's result.
        if(TextUtils.isEmpty(keyword)) {
            this.getPullRefreshView().startRefresh();
            return 0;
        }
        // getCursor supplies the paging position; keyword changes call resetCursor before
        // reloading.
        return TopicApi.searchTopics(
                max,
                keyword,
                pageSize, 
                offset, 
                getCursor(), 
                adapter);
    }

    @Override
    protected View createView(Context context) {
        Activity activity = (Activity) getContext();
        View view = super.createView(context);
        ListView listView = (ListView) view.findViewById(R.id.lanvotec_topic_listview);
        // Stored in the inherited listView field so that the base page works with this list.
        this.listView = listView;

        View headerView = activity.getLayoutInflater().inflate(R.layout.lanvotec_topic_search_layout, null);

        countView = (TextView) headerView.findViewById(R.id.lanvotec_search_topic_count);

        // The header holds the match-count view that onRequestDone updates.
        listView.addHeaderView(headerView);

        PageUtils.installScrollListener(listView);

        return view;

    }

    @Override
    protected void onRequestDone(KTNetRequest request, boolean successful, Object result, Object error) {
        // The count shows only when the page has items, using items.total in the kt_topic_count
        // text. An empty page or a failed request hides it, and a null result leaves it as it was.
        if (successful) {
            Paginator items = (Paginator) result;
            if(null != items){
                if(!items.getItems().isEmpty()){
                    countView.setVisibility(View.VISIBLE);
                    String text = getContext().getString(R.string.kt_topic_count);
                    countView.setText(Analytics.format(text,items.total));     
                }  
                else {
                    countView.setVisibility(View.GONE);
                }
            }
        }
        else{
            countView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_topic_layout;
        config.titleStyle = 0;
        config.pageName = "topic_search_result";
        config.trackPageView = true;
        config.pageName = "topic_search_result";
        config.trackPageView = true;
    }
   
    
    @Override
    protected View createTitleBar(final Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.showBackButton = true;
        // The search box hint shows the keyword this page was opened with.
        options.searchHint = keyword;
        
        options.textWatcher = new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(final Editable s) {
                String search = s.toString();
                if(!TextUtils.isEmpty(search)) {
                    keyword = search.trim();
                }else {
                    // Clearing the box empties keyword, so the IME search action and the
                    // suggestion path both skip reloading.
                    keyword = "";
                }
                
                if (!searchPending) {
                     TopicActionHelper.searchAndShowSuggestions(getTitleBar(),TopicSearchResultController.this,search, new ActionMenuListener() {

                         @Override
                         public void onMenuOpened(ActionMenu menu) {
                         }

                         @Override
                         public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                             searchPending = true;
                             String title = (String) item.getTitle();
                             
                             // Replaces characters 0 to keyword.length() with the suggestion. This
                             // runs afterTextChanged again while searchPending is true, and
                             // keyword is then set to the title.
                             s.replace(0, keyword.length(), title);
                             keyword = title;
                             
                             // Same reload as the IME search action: adjust the layout, hide
                             // loading, record history, reset the cursor and request again.
                             if(!TextUtils.isEmpty(keyword)) {
                                 adjustLayout();
                                 hideLoading();
                                
                                 SearchHistoryItem historyItem = new SearchHistoryItem();
                                 historyItem.keyword = keyword;
                                 SearchHistory.addHistory(context, historyItem);
                                 resetCursor();
                                 updateStatusBarMargin();
                               
                             }
                         }
                     });
                 }
                
                 // Reset on every call, so only the single edit right after a pick skips the
                 // lookup.
                 searchPending = false;
               
                
            }
        };
        
        options.searchClickListener = new ThrottledClickListener() {
            // The search button does nothing on this page; searches start from the keyboard or a
            // suggestion.
            @Override
            public void onThrottledClick(View v) {
                
            }
        };
        
        options.editorActionListener = new OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                switch(actionId){
                // Only the IME search action is handled here; a hardware Enter (IME_NULL) does not
                // trigger a search, unlike the landing page.
                case EditorInfo.IME_ACTION_SEARCH:{
                    KTLog.debug("KTTopicSearchController", "aa searchResult strSearch===="+ keyword);
                    if(!TextUtils.isEmpty(keyword)) {
                        adjustLayout();
                        hideLoading();
                        SearchHistoryItem item = new SearchHistoryItem();
                        item.keyword = keyword;
                        SearchHistory.addHistory(context, item);
                        resetCursor();
                        updateStatusBarMargin();
                    }
                    break;
                }
                }
                // Returning false lets the default editor handling run as well.
                return false;
            }
        };
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

}
