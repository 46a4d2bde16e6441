/*
 * Community screen with a tab strip above an ExpressionPanel that shows one sub-page at a time.
 * The first tab shows a TopicListPage2 for the current category, the second a
 * RecommendedTopicPage, and the third a VideoListController; the third is titled only when video
 * is enabled. The start tab, category and page source come from intent extras. Selecting a tab
 * pushes a new page into the panel, while clicking the first tab opens a category filter that
 * changes categoryId and reloads the list. The title bar holds search, whose source depends on the
 * tab, and a read-mode menu that saves the choice and posts "kt.topiclistdisplaymodechange".
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KeyboardUtils;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.AppSettings;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.KTBaseInfo.TopicCategory;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTTabView;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class TopicTabPage extends BasePage {
    private KTTabView tabView;
    /**
     * 0 means all topics: the filter's first item has id 0 and the "all topics" title.
     */
    private int categoryId = 0;
    /**
     * Index of the current tab, taken from the "tabview_position" extra and updated on each
     * selection; the search button reads it to pick its page source.
     */
    private int tabPosition = 0;

    private ViewGroup contentContainer;
    private ExpressionPanel flipper;
    /**
     * Created on the first category change and cleared on later ones.
     */
    private Hashtable<String, String> topicCache;
    private String pageSource;

    /**
     * Static, so every instance shares one list; each constructor clears and refills it with two
     * titles, or three when video is enabled.
     */
    private static ArrayList<String> tabTitles = new ArrayList<String>();

    @Override
    protected View createView(Context context) {
        return super.createView(context);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    public TopicTabPage(Context context, Intent intent, HashMap<String, Object> args) {
        super(context, intent, args);
        if (intent != null) {
            pageSource = intent.getStringExtra("pageSource");
            tabPosition = intent.getIntExtra("tabview_position", 0);
            // Only the first entry is used, as the category id. Missing or empty text keeps 0, and
            // text that is not a number makes Integer.parseInt throw NumberFormatException.
            ArrayList<String> params = intent.getStringArrayListExtra("page-params");
            if (params != null && params.size() > 0 && !TextUtils.isEmpty(params.get(0))) {
                categoryId = Integer.parseInt(params.get(0));
            }
        }
        if (tabTitles.size() != 0) {
            tabTitles.clear();
        }
        tabTitles.add(AppContext.getContext().getResources().getString(R.string.kt_all_topics));
        tabTitles.add(AppContext.getContext().getResources().getString(R.string.kt_recommended_topics));
        if (SdkConfig.FeatureFlags.isVideoEnabled()) {
            tabTitles.add(AppContext.getContext().getResources().getString(R.string.kt_video));
        }
        // This panel is replaced in onViewCreated by one built on the layout's ViewFlipper, and
        // setSubNavigator is then called again with the new panel.
        flipper = new ExpressionPanel(context);
        setSubNavigator(flipper);
    }

    /**
     * clearCache true marks the source as "navigation", while false passes on the source the tab
     * page was opened with, if any. So the first load in onViewCreated keeps the caller's source,
     * and loads from tab selection and from the category filter report "navigation".
     */
    private void loadTopicList(boolean clearCache) {
        Intent intent = new Intent();
        if (clearCache) {
            intent.putExtra("pageSource", "navigation");
        } else {
            if (!TextUtils.isEmpty(pageSource)) {
                intent.putExtra("pageSource", pageSource);
            }
        }
        intent.putExtra("category_id", categoryId);
        TopicListPage2 topicListPage = new TopicListPage2(AppContext.getContext(), intent, null);
        // Each call pushes a new list page carrying the categoryId current at that moment.
        flipper.push(getContext(), topicListPage, null, null);
    }

    /**
     * Builds the tab strip: an adapter over tabTitles, the starting selection, and the selection
     * and click listeners. It must run after tabView has been found in onViewCreated.
     */
    private void flushPendingNotifications() {
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return tabTitles.size();
            }

            @Override
            public Object getItem(int position) {
                return tabTitles.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Views are filled only when first inflated; a recycled convertView is returned as
                // it is, so its title and image stay from the position it was made for.
                if (convertView == null) {
                    // The app context must be an Activity here, or the cast throws
                    // ClassCastException.
                    Activity activity = (Activity) AppContext.getContext();
                    convertView = activity.getLayoutInflater().inflate(R.layout.lanvotec_topic_tab_button, null);
                    TextView tv = (TextView) convertView.findViewById(R.id.lanvotec_topic_textview);
                    ImageView image = (ImageView) convertView.findViewById(R.id.lanvotec_topic_imageview);
                    // -1 is MATCH_PARENT for both width and height, so each tab fills its cell and
                    // is centred.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                    params.gravity = Gravity.CENTER;
                    convertView.setLayoutParams(params);
                    // Only the first tab, the one that opens the category filter, shows its image.
                    if (position == 0) {
                        image.setVisibility(View.VISIBLE);
                    } else {
                        image.setVisibility(View.GONE);
                    }
                    String title = (String) getItem(position);
                    tv.setText(title);
                }
                return convertView;
            }
        };
        tabView.setAdapter(adapter);
        tabView.setSelection(tabPosition);
        tabView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored first so the search button uses the new tab's source. Each case then
                // pushes a fresh page: 0 reloads the list with source "navigation", 1 pushes the
                // recommended page and 2 the video page.
                tabPosition = position;
                switch (position) {
                    case 0:
                        loadTopicList(true);
                        break;
                    case 1:
                        showAddButton();
                        break;
                    case 2: {
                        getNavigator();
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        tabView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click differs from a selection only on the first tab, where it opens the
                // category filter instead of reloading the list.
                switch (position) {
                    case 0:
                        showCategoryFilter(view);
                        break;
                    case 1:
                        showAddButton();
                        break;
                    case 2: {
                        getNavigator();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Hides the keyboard first, then pushes a new VideoListController with source "navigation".
     */
    private void getNavigator() {
        KeyboardUtils.hideKeyboard(getView());
        Intent intent = new Intent();
        intent.putExtra("pageSource", "navigation");
        VideoListController page = new VideoListController(getContext(), intent, null);
        flipper.push(getContext(), page, null, null);
    }

    private void showAddButton() {
        KeyboardUtils.hideKeyboard(getView());
        RecommendedTopicPage page = createCategoryPage();
        flipper.push(getContext(), page, null, null);
    }

    /**
     * Builds a RecommendedTopicPage for the current categoryId with source "navigation";
     * showAddButton hides the keyboard and pushes it.
     */
    private RecommendedTopicPage createCategoryPage() {
        Intent intent = new Intent();
        intent.putExtra("category_id", categoryId);
        intent.putExtra("pageSource", "navigation");
        RecommendedTopicPage page = new RecommendedTopicPage(getContext(), intent, null);
        return page;
    }

    /**
     * 切换帖子显示摸索摘要/完整模式
     */
    private void showReadModeMenu() {
        PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
        options.anchorView = getTitleBar();
        options.offsetX = options.anchorView.getWidth();
        options.gravity = Gravity.RIGHT | Gravity.TOP;
        options.layoutType = 0;
        options.menu = new PopupMenu(getContext());
        Activity pageActivity = (Activity) getContext();
        MenuInflater inflater = pageActivity.getMenuInflater();
        inflater.inflate(R.menu.lanvotec_menu_community, options.menu);

        // The item for the mode already active is removed, so the menu offers only the other one.
        // readMode 1 drops summary, 0 drops full text, and any other value keeps both.
        if (AppSettings.readMode == 1) {
            options.menu.removeItem(R.id.kt_menu_summary);
        } else if (AppSettings.readMode == 0) {
            options.menu.removeItem(R.id.kt_menu_full_text);
        }

        options.itemStyle = new ActionMenu.ActionMenuListener() {
            @Override
            public void onMenuOpened(ActionMenu menu) {
            }

            @Override
            public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                int id = item.getItemId();
                // The choice is written both to preferences under "kt_community_read_model" and to
                // AppSettings.readMode, which TopicListPage2 and the search button read.
                SharedPreferences.Editor editor = PreferenceHelper.getEditor(TopicTabPage.this.getContext());
                if (id == R.id.kt_menu_summary) {
                    editor.putInt("kt_community_read_model", 1);
                    AppSettings.readMode = 1;
                } else if (id == R.id.kt_menu_full_text) {
                    editor.putInt("kt_community_read_model", 0);
                    AppSettings.readMode = 0;
                }
                PreferenceHelper.commit(editor);
                // Posted after every item click, even when neither id matched; TopicListPage2
                // reloads its list on it.
                NotificationCenter.post(new Notification("kt.topiclistdisplaymodechange"));
            }
        };
        Activity activity = (Activity) AppContext.getContext();
        prepareShareRect(options);
        PopupMenuHelper.showMenu(activity, options);
    }

    /**
     * Ignored while the page is loading. An unchanged id leaves topicCache as it is, and a new id
     * clears the cache or creates it.
     */
    void setCategory(int categoryId, String categoryName) {
        if (isLoading()) {
            return;
        }
        if (this.categoryId != categoryId) {
            this.categoryId = categoryId;
            if (topicCache != null) {
                topicCache.clear();
            } else {
                topicCache = new Hashtable<String, String>();
            }
        }
    }

    @Override
    protected void onViewCreated(final Context context, View rootView) {
        super.onViewCreated(context, rootView);
        // tabView is needed by flushPendingNotifications a few lines below, so it is found first.
        tabView = (KTTabView) rootView.findViewById(R.id.lanvotec_topic_tabview);
        tabView.setVisibility(View.VISIBLE);
        tabView.setAutoFit(true);
        flushPendingNotifications();
        contentContainer = (ViewGroup) rootView.findViewById(R.id.kt_sub_controller_content);
        // The panel is rebuilt on the layout's ViewFlipper before the starting page is pushed, so
        // that page lands in the content area.
        flipper = new ExpressionPanel(context, (ViewFlipper) contentContainer);
        // Pushes the starting page for tabPosition; loadTopicList(false) keeps the incoming
        // pageSource, and any position other than 0, 1 or 2 pushes nothing.
        switch (tabPosition) {
            case 0: {
                loadTopicList(false);
                break;
            }
            case 1: {
                showAddButton();
                break;
            }
            case 2: {
                getNavigator();
                break;
            }
        }
        setSubNavigator(flipper);
        showContentView();
        // For a category passed in page-params, its name from KTBaseInfo.categories is written
        // into the first lanvotec_topic_textview under the root view; an id with no match leaves
        // the text unchanged.
        if (categoryId > 0) {
            for (TopicCategory category : KTBaseInfo.categories) {
                if (category.id == categoryId) {
                    TextView tv = (TextView) rootView.findViewById(R.id.lanvotec_topic_textview);
                    tv.setText(category.name);
                }
            }
        }
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.hasName("kt.scrolltop")) {

        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_groups_topic_layout;
        config.statusBarPadding = true;
        config.actionIconRes = -1;
    }

    @Override
    public String[] getEventNames() {
        // Only "kt.scrolltop" is listed; the base class's names are not added.
        return new String[]{"kt.scrolltop"};
    }

    @Override
    protected View createTitleBar(final Context context) {
        Activity activity = (Activity) context;
        TitleBarOptions options = new TitleBarOptions();
        options.title = getContext().getResources().getString(R.string.kt_community);

        //search button
        options.addButton(R.drawable.lanvotec_icon_search, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Activity activity = (Activity) context;
                Intent intent = new Intent();
                String source;
                // Picks the source for each tab, for example "simple_topic_list" for tab 0 with
                // readMode 1 and "topics_recommended" for tab 1. An unknown position falls back to
                // "topics", and the search page then replaces this page.
                switch (tabPosition) {
                    case 0: {
                        if (AppSettings.readMode == 1) {
                            source = "simple_topic_list";
                        } else {
                            source = "topics";
                        }
                        break;
                    }
                    case 1: {
                        source = "topics_recommended";
                        break;
                    }
                    case 2: {
                        source = "topics_video";
                        break;
                    }
                    default: {
                        source = "topics";
                    }
                }
                intent.putExtra("pageSource", source);
                TopicSearchController topicSearchController = new TopicSearchController(activity, intent, null);
                replacePage(activity, topicSearchController);
            }
        });

        //manage settings
        options.addButton(R.drawable.lanvotec_icon_manage, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showReadModeMenu();
            }
        });

        return TitleBarFactory.createTitleBar(context, this, options);
    }

    /**
     * The menu holds the "all topics" item with id 0, then one item per category using the
     * category id. checkedIndex counts menu positions, so the first category is at 1. For example,
     * categories with ids 5 and 9 and categoryId 9 give checkedIndex 2, while categoryId 0 or an
     * id not in the list leaves it at 0.
     */
    void showCategoryFilter(View view) {
        Context context = getContext();
        PopupMenu menu = new PopupMenu(context);
        int checkedIndex = 0;
        ArrayList<TopicCategory> categories = KTBaseInfo.categories;
        PopupMenuItem item = new PopupMenuItem(context);
        item.setItemId(0);
        item.setTitle(R.string.kt_all_topics);
        menu.addItem(item);
        int i = 1;
        for (TopicCategory category : categories) {
            item = new PopupMenuItem(context);
            item.setItemId(category.id);
            item.setTitle(category.name);
            menu.addItem(item);

            if (category.id == categoryId) {
                checkedIndex = i;
            }
            i++;
        }
        PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
        options.menu = menu;
        options.anchorView = getTitleBar();
        options.checkedIndex = checkedIndex;
        options.itemStyle = new ActionMenu.ActionMenuListener() {
            @Override
            public void onMenuOpened(ActionMenu menu) {
            }

            @Override
            public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                int id = item.getItemId();
                setCategory(id, (String) item.getTitle());
                // view is the clicked tab cell, so the chosen title replaces that tab's text; the
                // list is then reloaded with source "navigation".
                TextView tv = (TextView) view.findViewById(R.id.lanvotec_topic_textview);
                tv.setText(item.getTitle());
                loadTopicList(true);
            }
        };
        showPopupMenu(options);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Added on resume and removed on pause, so "kt.scrolltop" reaches this page only between
        // the two.
        NotificationCenter.addObserver(this, "kt.scrolltop");
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        NotificationCenter.removeObserver(this, "kt.scrolltop");
    }

    /**
     * Returns the current panel, which is the one rebuilt in onViewCreated once the view exists.
     */
    public ExpressionPanel updateCloseButton() {
        return flipper;
    }
}
