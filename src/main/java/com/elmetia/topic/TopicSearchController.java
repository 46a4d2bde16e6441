/*
 * Search landing page for topics: it shows hot keywords in a two-column grid and the stored search
 * history in a list with a clear-history footer, and opens a TopicSearchResultController for the
 * chosen keyword. updateStatusBarMargin fetches the hot keywords, and its success callback fills
 * both the hot grid and the history list, so history appears only after that request succeeds. The
 * keyword can come from typing, a suggestion pick, the IME search action, or a tap on a history or
 * hot item through onItemAction. Each of these paths sets keyword and calls updateCloseButton,
 * which opens the result page. History is reloaded on resume after a pause, so searches that the
 * result page added become visible.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.adapter.SearchHotAdapter;
import com.elmetia.adapter.SearchListAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.SearchHint;
import com.elmetia.model.SearchHistoryItem;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.widget.DialogBuilder;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.ActionMenu.ActionMenuListener;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicSearchController extends ListPage implements ActionListener {
    /**
     * Backs the history ListView. showFooter empties this same list in place, so the adapter built
     * in showHistory sees the change.
     */
    private ArrayList<ListItem> searchItems;
    /**
     * Starts as an empty adapter in onViewCreated; showHistory later swaps in a new adapter.
     */
    ItemAdapter  historyAdapter;
    private TextView clearButton;
    private GridView hotGrid;
    private TextView hotTitle;
    /**
     * The latest typed or chosen keyword, passed to the result page by updateCloseButton.
     */
    private String keyword;
    private TextView historyDivider;
    private TextView addButton;
    private ArrayList<SearchHistoryItem> historyItems;
    /**
     * Set by onPause and consumed by onResume, so history is reloaded only when returning to the
     * page.
     */
    private boolean pendingRefresh;
    /**
     * Set when a suggestion is picked, so that the text edit the pick makes does not start another
     * suggestion lookup.
     */
    private boolean skipSuggestion;
    /**
     * onReset starts pull-to-refresh only while this is true; showHistory clears it.
     */
    private boolean needsReload;
    
    public TopicSearchController(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
    }

    /**
     * Clears the stored search history and empties the history list.
     */
    private void showFooter() {
        // Works on the adapter already attached to the list. The in-memory items are removed
        // before the stored history is cleared, and refresh then redraws the empty list.
        ItemAdapter adapter = ItemAdapter.from(listView);
        clearItems(searchItems);
        SearchHistory.clearHistory(getContext());
        adapter.refresh();
    }
    
    /**
     * With no hot keywords, both the title and the grid are hidden instead of showing an empty
     * grid.
     */
    private void showHotWords(ArrayList<JsonParsable> items) {
     if(items.size() > 0){
         fillHotGrid(items);
     }
     else {
         hotTitle.setVisibility(View.GONE);
         hotGrid.setVisibility(View.GONE);
     } 
    }
    
    /**
     * Show hot search terms.
     */
    private void fillHotGrid(ArrayList<JsonParsable> items) {
        // Every item must be a SearchHint; its position i is passed along to the grid item.
        int count = items == null ? 0 : items.size();
        ArrayList<ListItem> hots = null;
        if (count > 0) {
            hots = new ArrayList<ListItem>();
            for (int i = 0; i < count; i++) {
                String keyword = ((SearchHint) items.get(i)).keyword;
                hots.add(new SearchHotAdapter(this, keyword, i));
            }
        }

		hotGrid.setNumColumns(2);
        ItemAdapter adapter = new ItemAdapter(getContext(), hotGrid, hots);
        hotGrid.setAdapter(adapter);
    }

    /**
     * convert search history item to list item.
     */
    private ArrayList<ListItem> toSearchItems(ArrayList<SearchHistoryItem> items) {
        // Reads the list backwards, so the last stored entry comes first. Example: stored [a, b,
        // c] is shown as c, b, a. A null list gives an empty result.
        int count = items == null ? 0 : items.size();
        ArrayList<ListItem> results = new ArrayList<ListItem>();
        for (int i = count - 1; i >= 0; i--) {
            results.add(new SearchListAdapter(this, items.get(i).keyword));
        }
        return results;
    }

    /**
     * Display search history 
     */
    private void showHistory(ArrayList<ListItem> items) {
        // Each call builds a fresh adapter on the same ListView and keeps its list in searchItems
        // for later clearing.
        needsReload = false;
        ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topic_search_listview);
        searchItems = items;
        ItemAdapter adapter = new ItemAdapter(getContext(), listView, searchItems);
        listView.setAdapter(adapter);
        adapter.refresh();
    }
    
    /**
     * Removing from the end keeps the remaining indices from shifting; a null list does nothing.
     */
    private void clearItems(ArrayList<ListItem> items){
        int count = items == null ? 0 : items.size();
        for(int i = count -1 ;i >= 0; i--){
            items.remove(i);
        }
    }
    
    /**
     * Asks for confirmation before clearing the search history.
     */
    private void createPageView(final Context context){
        // context must be an Activity. The clear action runs only when the user confirms.
        final Activity activity = (Activity)context;
        DialogBuilder builder = new DialogBuilder(activity,R.layout.lanvotec_dialog);
        builder.setMessage(activity.getString(R.string.kt_confirm_clear_search));
        builder.setNegativeButton(activity.getString(R.string.kt_cancel), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(activity.getString(R.string.kt_confirm), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showFooter();
                // INVISIBLE rather than GONE keeps the footer's height in place.
                clearButton.setVisibility(View.INVISIBLE);
            }
        });
        builder.show();
    }

    @Override
    protected void onViewCreated(final Context context, View view) {
        super.onViewCreated(context, view);
        Activity activity = (Activity) getContext();

        addButton = (TextView) view.findViewById(R.id.lanvotec_topic_addbutton);
        if (addButton != null) {
            addButton.setVisibility(View.GONE);
        }

        hotTitle = (TextView) view.findViewById(R.id.lanvotec_search_hot);

        hotGrid = (GridView) view.findViewById(R.id.lanvotec_search_hot_gridview);

        historyDivider = (TextView) view.findViewById(R.id.lanvotec_topic_search_div);
        // The divider stays hidden until it is known that history exists.
        historyDivider.setVisibility(View.INVISIBLE);

        ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topic_search_listview);

        this.listView = listView;

        // Loaded once here, and loaded again in onResume after a pause.
        historyItems = SearchHistory.loadHistory(context);

        historyAdapter = new ItemAdapter(context, listView, null);

        View footerView = activity.getLayoutInflater().inflate(R.layout.lanvotec_search_footerview, null);
        clearButton = (TextView) footerView.findViewById(R.id.lanvotec_search_clear_button);
        clearButton.setText(R.string.kt_clear_search_history);
        clearButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                TopicSearchController.this.createPageView(context);
            }
        });
        // The footer is added before setAdapter, an order that ListView required on older platform
        // versions.
        listView.addFooterView(footerView);

        // With history, the divider is shown; without it, the clear button is hidden.
        if (historyItems.size() > 0) {
            historyDivider.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }

        listView.setAdapter(historyAdapter);

        // Loading shows here, and cancelLoading ends it when the hot-keyword request finishes.
        hideLoading();
        // Starts the hot-keyword request, whose callback also fills the history list.
        updateStatusBarMargin();
    }

    @Override
    public void onItemAction(ListItem item, int action, Object data) {
        switch (action) {
        // Both actions carry the keyword as data, and either one opens the result page for it.
        case 1:
        case 2:
            keyword = data.toString();
            updateCloseButton();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_search_layout;
        config.pageName = "topic_search";
        config.trackPageView = true;

    }

    @Override
    protected View createTitleBar(final Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.showBackButton = true;        
        
        options.textWatcher = new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               
                
            }
            
            @Override
            public void afterTextChanged(final Editable s) {
                 // Non-empty input replaces keyword with its trimmed form, while empty input
                 // leaves the previous keyword in place.
                 String inputString = s.toString();
                 if(!TextUtils.isEmpty(inputString)) {
                     keyword = inputString.trim();
                 }
                 // Suggestions are looked up for the raw, untrimmed input unless this change came
                 // from a suggestion pick.
                 if (!skipSuggestion) {
                     TopicActionHelper.searchAndShowSuggestions(getTitleBar(),TopicSearchController.this,inputString, new ActionMenuListener() {

                         @Override
                         public void onMenuOpened(ActionMenu menu) {
                         }

                         @Override
                         public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                             skipSuggestion = true;
                             String title = (String) item.getTitle();
                             
                             // Replaces characters 0 to keyword.length() with the suggestion. This
                             // runs afterTextChanged again while skipSuggestion is true, and
                             // keyword is then set to the title.
                             s.replace(0, keyword.length(), title);
                             keyword = title;
                             
                             updateCloseButton();
                         }
                     });
                 }
                
                 // Reset on every call, so only the single edit right after a pick skips the
                 // lookup.
                 skipSuggestion = false;
                
            }
        };
        
        options.searchClickListener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {  
                // The search button only moves focus and hides the keyboard; it does not start a
                // search.
                v.requestFocus();
                hideKeyboard(v);
            }
        };
        
        options.editorActionListener = new OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                switch(actionId){
                // IME_NULL covers a hardware Enter key, and IME_ACTION_SEARCH covers the
                // keyboard's search key; both open the result page when the text is not blank.
                case EditorInfo.IME_NULL:
                case EditorInfo.IME_ACTION_SEARCH:{
                    String searchText = view.getText().toString().trim();
                    // 如果EditText 中没有内容不做处理，直接跳到搜索结果页面
                    if(!TextUtils.isEmpty(searchText)){
                        updateCloseButton();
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
    public void release(Context context) {
        searchItems = null;
        if(hotGrid != null) {
            // Detaching the grid's adapter on release drops the adapter's references to this
            // page's items.
            hotGrid.setAdapter(null);
            hotGrid = null;
        }
        super.release(context);
    }

    @Override
    public int[] getClickableIds() {
        return new int[] {R.id.lanvotec_topic_search_listview };
    }
    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Runs only after a pause: it reloads history, shows the clear button if entries exist,
        // and refetches hot keywords, which also rebuilds the history list.
        if(pendingRefresh) {
            pendingRefresh = false;
            historyItems = SearchHistory.loadHistory(context);
            if(historyItems != null && historyItems.size() > 0 && !clearButton.isShown()){
                clearButton.setVisibility(View.VISIBLE);
            }
            updateStatusBarMargin();
        }
    }
    
    @Override
    public void onPause(Context context) {
        super.onPause(context);
        pendingRefresh = true;
        
    }

    @Override
    public void onShow(Context context) {
        exitWithAnim(context);
    }

    /**
     * Passes keyword as the only entry of the "page-params" list. The result controller reads it
     * at index 0 and adds it to the search history.
     */
    public void updateCloseButton() {
        Intent params = new Intent();
        ArrayList<String> arr = new ArrayList<String>(); 
        arr.add(keyword);
        params.putExtra("page-params", arr);
       
        TopicSearchResultController controller = new TopicSearchResultController(AppContext.getContext(), params, null);
        
        showPageWithAnim(AppContext.getContext(), controller);
    }
   
    @Override
    protected void updateStatusBarMargin() {
        // Asks for 10 hot keywords. On success it shows hot words, then history, then the content.
        // On failure it logs the error description and forces the content view, leaving the
        // history list unfilled.
        addRequestTag(TopicApi.listHotKeywords("10", new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest req, boolean successful,
                    Object result, Object error) {
                cancelLoading();
                if (successful) {
                    Paginator items = (Paginator) result;
                    ArrayList<JsonParsable> arrayList = items.getItems();
                    showHotWords(arrayList);
                    showHistory(toSearchItems(historyItems)); 
                    showContentView();                       

                } else {
                    KTError err = (KTError) error;
                    Analytics.logError(err.description);
                    forceShowContentView();
                }
            }
        }));
        
    }

	@Override
	public void onReset() {
		super.onReset();
		// When needsReload is false, pending notifications are flushed; otherwise a
		// pull-to-refresh is started.
		if(!needsReload){
			flushPendingNotifications();
		} else {
			this.getPullRefreshView().startRefresh();
		}
	}
    
}
