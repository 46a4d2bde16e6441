/*
 * Builds an overlay page from a PageConfig and runs it through the container lifecycle. createView
 * wraps the content in a FrameLayout with a hidden click-blocking view and, when a title bar is
 * supplied, stacks both in a vertical LinearLayout. onInit, onResume, onPause and onDestroy
 * subscribe to NotificationCenter, bind and unbind click listeners, pause or release item adapters
 * and cancel tracked network requests. Notifications that arrive while the page is paused are
 * queued and replayed at the end of onResume, unless their name was added with addSubscribedKey.
 * The loading indicator is driven by messages 1001 (show, delayed) and 1002 (hide) on a
 * main-looper Handler. Stay time and per-name visit counts are recorded and sent as a bucketed
 * page-view event on destroy.
 */
package com.elmetia.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtils;
import com.lanvotec.util.LayoutUtils;
import com.lanvotec.util.SysUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.StatusBarHelper;
import com.elmetia.core.ui.BaseDialog;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.net.NetRequests;
import com.elmetia.sdk.R;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTContainer;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Acts as its own Handler.Callback for the loading messages, as the NotificationCenter observer
 * through update, and as the refresh listener of its PullRefreshView.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public abstract class BasePage extends KTContainer implements Handler.Callback, PullRefreshView.OnRefreshListener, Observer {

    /**
     * the page configuration, adjusted by child pages
     */
    public static class PageConfig implements Cloneable {
        // The page name.
        public String pageName;

        // The layout id of page.
        public int layoutRes;

        // The view IDs that will receive click event.
        public int[] clickableIds;

        // If true, the close button is hidden.
        public boolean hideCloseButton = false;

        // whether page views are reported
        public boolean trackPageView;

        // the resource id of an icon for the quick action button
        public int actionIconRes;

        // whether a page should take care of the status bar height
        public boolean statusBarPadding = false;

        public int titleStyle = 0;

        public int defaultCount = 20;

    }

    // the context of the application environment
    private Context context;
    // the view that contains the page content
    protected View rootView;

    // Name of the page this one was opened from; reported with page views.
    protected String sourcePage;

    // Whether the page was started in standalone mode.
    public boolean standalone;

    // the mask view id, used to block clicks while loading
    private int maskViewId;

    /**
     * Shared by all pages: the icon last put on the quick action button, so updateQuickAction
     * skips replaying the show animation when the next page uses the same icon.
     */
    private static int lastIconRes;

    /**
     * handler on the main looper for progress messages
     */
    private Handler handler;

    /**
     * while the page is loading
     */
    private boolean progressShowing;

    /**
     * notifications received while paused, handled on resume
     */
    private Vector<Notification> pendingNotifications;

    /**
     * notification names that are handled immediately even while paused
     */
    protected ArrayList<String> subscribedKeys;

    /**
     * Network request tags registered with addRequestTag; onDestroy passes each one to
     * NetRequests.cancel while holding the page's monitor.
     */
    private ArrayList<Integer> requestTags;

    /**
     * Ids that already carry a click listener, so repeated bindClickListeners calls never stack
     * listeners on the same id; it is set to null in onDestroy.
     */
    private SparseBooleanArray boundClicks = new SparseBooleanArray();

    private static int pageCounter = 0;

    /**
     * Visit counts keyed by page name and shared across all instances, so pages with the same name
     * share one counter; the map is synchronized because pages may touch it from different
     * threads.
     */
    private static Map<String, Integer> pageVisitCounts = Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Wall-clock milliseconds of the last resume; reportPageView resets it to 0, which onPause
     * treats as "no open interval".
     */
    private long resumeTime;// while the page resumed

    /**
     * Milliseconds accumulated over resume/pause intervals until reportPageView sends and clears
     * it.
     */
    private long stayDuration;// the time stay in a page

    /**
     * Upper bounds in seconds of the stay-time buckets; reportPageView picks the first bound the
     * stay is below.
     */
    private static final int[] durationBounds = {
        5, 20, 60, 300, 1200
    };

    /**
     * One label more than durationBounds: index i labels stays below durationBounds[i], and the
     * last label covers stays at or above the final bound, e.g. 1500 s gives index 5, ">20m".
     */
    private static final String[] durationLabels = {
            "0-5s", "5-20s", "20-60s", "1-5m", "5-20m", ">20m"
    };

    public BasePage(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * @param context the context of the view of the page
     * @param intent the intent to init the page
     * @param param the HashMap object to init the page
     */
    public BasePage(Context context, Intent intent, HashMap<String, Object> param) {
        this(context);
        // A null intent leaves sourcePage null and standalone false; recordPageEnter later fills
        // sourcePage from the previous page on the navigator.
        if (intent != null) {
            sourcePage = intent.getStringExtra("pageSource");
        }
        if (intent != null) {
            standalone = intent.getBooleanExtra("standalone-mode", false);
        }
    }

    /**
     * obtain the page configuration, creating it on first use
     * 
     * @return the page configuration
     */
    public synchronized PageConfig getPageConfig() {
        // Lazy creation under the page lock, so concurrent first callers get the same instance and
        // subclass edits made in onConfigReady are kept.
        if (pageConfig == null) {
            pageConfig = new PageConfig();
        }
        return pageConfig;
    }

    /**
     * ids of the adapter views of the page, overridden by child pages
     * 
     * @return the ids, or null
     */
    public int[] getClickableIds() {
        // onPause and onDestroy cast each view found under these ids to AdapterView, so every id
        // returned here must name an AdapterView or be absent from the layout.
        return null;
    }

    /**
     * creates the title bar, overridden by child pages
     * 
     * @return the title bar, or null
     */
    protected View createTitleBar(Context context) {
        return null;
    }

    /**
     * called when the quick action button is clicked
     */
    protected void onPageAction() {}

    @Override
    protected View createView(Context context) {
        // The config is obtained and handed to onConfigReady before anything else, so subclasses
        // can set layoutRes, clickableIds or other fields before createPageView and
        // bindClickListeners read them.
        PageConfig pageConfig = obtainPageConfig();
        onConfigReady(pageConfig);
        // ScreenLayout.hasNavBar must be set from isFullScreen before ScreenLayout.layout runs,
        // and the framed-title branches below read it too.
        ScreenLayout.hasNavBar = isFullScreen();
        ScreenLayout.layout(getContext());
        View title = createTitleBar(context);
        rootView = new FrameLayout(context);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(Color.TRANSPARENT);
        // Inflates layoutRes, or falls back to createDefaultView when it is 0; a subclass must
        // supply one of the two for addView below to receive a view.
        View target = createPageView(context);
        // for block
        View blockView = new View(context);
        blockView.setVisibility(View.GONE);
        blockView.setClickable(true);
        // The block view's id is the absolute value of the truncated current time; handleMessage
        // looks the block view up again by this value.
        maskViewId = Math.abs((int) System.currentTimeMillis());
        blockView.setId(maskViewId);
        blockView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        
        int orientation = context.getResources().getConfiguration().orientation;

        ViewGroup group = (ViewGroup) rootView;
        group.addView(target);
        // Added after the content, the block view sits on top of it; once handleMessage makes it
        // visible, being clickable lets it absorb touches meant for the page.
        group.addView(blockView);

        View window = null;
        if (title != null) {
            // Fixed id 1000 is what getTitleBar and replaceTitleBar search for.
            title.setId(1000);
            if (SdkConfig.framed) {
                // Portrait always uses the standard framed background; landscape uses the land
                // variant only when hasNavBar is set.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    title.setBackgroundResource(R.drawable.lanvotec_frame_titlebar_background);
                } else {
                    if (ScreenLayout.hasNavBar) {
                        title.setBackgroundResource(R.drawable.lanvotec_frame_titlebar_background_land);
                    } else {
                        title.setBackgroundResource(R.drawable.lanvotec_frame_titlebar_background);
                    }
                }
            }
            LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(title);
            if (SdkConfig.framed) {
                // In framed mode only portrait with a nav bar adds the content plainly; every
                // other case gets a bottom margin of the round-corner border size and 3 dp of
                // bottom padding on the content view.
                if (orientation == Configuration.ORIENTATION_PORTRAIT && ScreenLayout.hasNavBar) {
                    layout.addView(rootView);
                } else {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    SysUtils.dipToPx(context, 10.0F);
                    layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.kt_round_corner_border_size);
                    target.setPadding(0,0,0,SysUtils.dipToPx(context, 3.0F));
                    layout.addView(rootView, layoutParams);
                }
            } else {
                layout.addView(rootView);
            }
            window = layout;
        } else {
            window = rootView;
        }
        // Content stays invisible until showContentView or forceShowContentView reveals it.
        rootView.setVisibility(View.INVISIBLE);
        // The returned outer view gets fixed id 2000 whether it is the LinearLayout or rootView
        // itself.
        window.setId(2000);
        return window;
    }

    /**
     * pushes the given page with the overlay animations
     * 
     * @param page the page that will be pushed
     */
    public void showPageWithAnim(Context context, KTContainer page) {

        // A null page is ignored; otherwise the page is pushed on this page's navigator with the
        // overlay show and hide animations.
        if (!hasTarget(page)) {
            return;
        }

        this.getNavigator().push(context, page, OverlayController.getShowAnimation(), OverlayController.getHideAnimation());
    }

    /**
     * pushes the given page with the overlay animations
     * 
     * @param page the page that will be pushed
     */
    public void pushPageWithAnim(Context context, KTContainer page) {
        if (hasTarget(page)) {
            getNavigator().push(context, page, OverlayController.getShowAnimation(), OverlayController.getHideAnimation());
        }
    }

    private boolean hasTarget(KTContainer page) {
        return page != null;
    }

    /**
     * takes this page off its navigator (popped when on top); an emptied overlay opens tab 1000
     * 
     * @param transitIn the animation transition in
     * @param transitOut the animation transition out
     */
    public void transitionToPage(Context context, Animation transitIn, Animation transitOut) {
        ExpressionPanel n = getDefaultNavigator();
        if (n != null) {
            // The top page is popped; a page further down is removed from the middle of the stack.
            if (n.getTopPage() == this) {
                n.popPage(context);
            } else {
                n.remove(context, this);
            }
            
            // an emptied main panel shows its tab's first page again, unless the notifications that
            // emptied it have filled it by then
            if (n == OverlayController.getPage() && n.getPageCount() == 0) {
                final ExpressionPanel emptied = n;
                // Posted to the main-looper handler so the check runs after the current work; run
                // re-checks both conditions because notifications handled meanwhile may have
                // pushed a page.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (emptied == OverlayController.getPage() && emptied.getPageCount() == 0) {
                            OverlayController.sendEvent(OverlayController.getSelectedTabId(), "community_notification");
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onViewCreated(Context context, View window) {
        super.onViewCreated(context, window);
        // Hides the keyboard, hooks pull-to-refresh to onRefresh, then binds click listeners, all
        // after the window view exists so findViewById can succeed.
        adjustLayout();
        PullRefreshView t = getPullRefreshView();
        if (t != null) {
            t.setOnPullRefreshViewListener(this);
        }
        bindClickListeners(window);
    }

    /**
     * called with the page configuration before the views are created
     */
    protected void onConfigReady(PageConfig pageConfig) {

    }

    /**
     * add a page for navigator
     * 
     * @param page the page view that will push to view stack
     */
    public void pushPage(KTContainer page) {
        if (hasTarget(page)) {
            getNavigator().push(getContext(), page, null, null);
        }
    }

    /**
     * called when one of the configured clickable views is clicked
     */
    public void onClickedView(View v) {}

    /**
     * goes back to the given page: takes the pages above it off the navigator (its callers return
     * to the page a flow started from)
     */
    public void removePage(KTContainer page) {
        ExpressionPanel n = getNavigator();
        // Pops until the given page is on top, only one page remains, or page is null; e.g. with
        // stack A, B, C, removePage(A) pops C then B, while a page not on the stack pops down to
        // the bottom page.
        while (page != null && n.getPageCount() > 1 && n.getTopPage() != page) {
            n.popPage(getContext());
        }
    }

    /**
     * the navigator set on this page, or the default one
     */
    private ExpressionPanel getNavigator() {
        // A navigator set through setNavigator takes precedence over the container's default one.
        return navigator != null ? navigator : getDefaultNavigator();
    }

    public void adjustLayout() {
        KeyboardUtils.hideKeyboard(getView());
    }

    /**
     * gets the event names
     * 
     * @return an array of strings for event names
     */
    protected String[] getEventNames() {
        return null;
    }

    /**
     * binds click listeners to the configured clickable views
     * 
     * @param root the view that contains the clickable views
     */
    protected void bindClickListeners(final View root) {
        int[] clkIds = getPageConfig().clickableIds;
        if (clkIds != null) {

            // Ids whose view is missing from root are skipped without being marked, so a later
            // call can still bind them.
            for (int i = 0, n = clkIds.length; i < n; ++i) {
                int id = clkIds[i];
                View view = root.findViewById(clkIds[i]);
                if (view != null && !boundClicks.get(id)) {
                    // Each click goes through ThrottledClickListener to onClickedView.
                    view.setOnClickListener(new ThrottledClickListener() {

                        @Override
                        public void onThrottledClick(View v) {
                            onClickedView(v);
                        }
                    });
                    boundClicks.put(id, true);
                    // Every bound view also gets a TouchListener unless its id is listed by
                    // getTouchExcludedIds.
                    List<Integer> excluded = getTouchExcludedIds();
                    if (null == excluded || !excluded.contains(clkIds[i])) {
                        view.setOnTouchListener(new TouchListener());
                    }
                }
            }
        }
    }

    // creates the page view when no layout resource is configured
    protected View createDefaultView(Context context) {
        return null;
    }

    @Override
    public void onDestroy(Context context) {
        int i;
        int n;
        PageConfig pageConfig;
        // The page view is reported first, while resumeTime and stayDuration still describe this
        // visit; then observers are removed and any pending indicator is hidden.
        reportPageView();
        NotificationCenter.removeObserver(this);
        cancelLoading();

        adjustLayout();
        PullRefreshView t = getPullRefreshView();
        if (t != null) {
            t.setOnPullRefreshViewListener(null);
        }
        pageConfig = getPageConfig();
        int[] clickableArray = pageConfig.clickableIds;
        if (clickableArray != null) {
            // Detaches the click and touch listeners set by bindClickListeners so the views no
            // longer call back into this page.
            for (i = 0, n = clickableArray.length; i < n; ++i) {
                View view = getView().findViewById(clickableArray[i]);
                if (view != null) {
                    view.setOnClickListener(null);
                    view.setOnTouchListener(null);
                }

            }
        }
        
        View title = getTitleBar();
        if(title != null) {
            // The title bar's left and tip buttons are detached as well.
            View itemView = title.findViewById(R.id.lanvotec_simpletitlebar_left);
            if(itemView != null) {
                itemView.setOnTouchListener(null);
                itemView.setOnClickListener(null);
            }
            
            itemView = title.findViewById(R.id.lanvotec_simpletitlebar_tip);
            if(itemView != null) {
                itemView.setOnTouchListener(null);
                itemView.setOnClickListener(null);
            }
        }

        int[] clickIds = getClickableIds();
        if (clickIds != null) {
            int count = clickIds.length;
            for (int x = 0; x < count; ++x) {
                // Each adapter view listed by getClickableIds has its ItemAdapter released and is
                // then emptied with setAdapter(null).
                AdapterView<?> adapterView = (AdapterView<?>) getView().findViewById(clickIds[x]);
                if (adapterView != null) {
                    ItemAdapter adapter = ItemAdapter.from(adapterView);
                    if (adapter != null) {
                        adapter.release();
                    }
                    adapterView.setAdapter(null);
                }
            }
        }

        // Queued notifications are dropped; they are never replayed after destroy.
        if (pendingNotifications != null) {
            pendingNotifications.clear();
            pendingNotifications = null;
        }

        if (requestTags != null) {
            // This page is locked here, the same monitor addRequestTag uses, so tags added from
            // other threads are not lost during the loop.
            synchronized (this) {
                for (int tag : requestTags) {
                    NetRequests.cancel(tag);
                    // The debug line is built only when logging is enabled, avoiding string work
                    // per tag.
                    if (KTLog.isEnabled()) {
                        KTLog.debug(getClass().getSimpleName(), "KTNet-CancelFromController(tag=" + tag + ",thread="
                                + Thread.currentThread().getName() + ")");
                    }
                }
            }
        }
        boundClicks = null;
        // The base container is destroyed last, after all listeners and requests of this page are
        // cleaned up.
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Visit bookkeeping runs first so resumeTime marks the start of this interval before any
        // other work.
        recordPageEnter();
        updateCloseButton();
        updateQuickAction();
        if (getTitleBar() != null) {
            StatusBarHelper.setStatusBarPadding(getPageConfig().statusBarPadding);
        }
        // Only pages with statusBarPadding listen for status bar show/hide, and their top margin
        // is applied once immediately.
        if (getPageConfig().statusBarPadding) {
            NotificationCenter.addObserver(this, "kt.queuedtask.statusbar.hide");
            NotificationCenter.addObserver(this, "kt.queuedtask.statusbar.show");
            updateStatusBarMargin();
        }

        PageUtils.doNothing();

        ExpressionPanel n = getDefaultNavigator();
        // Only when this page lives on the main overlay panel do the tab indicator and nav bar
        // layout follow isFullScreen.
        if (n == OverlayController.getPage()) {

            OverlayController.setTabIndicatorVisible(isFullScreen());
            ScreenLayout.hasNavBar = isFullScreen();
            ScreenLayout.layout(getContext());
        }
        AudioFocusManager.setState(1);
        NotificationCenter.postByName("kt.useraction");
        // Queued notifications are replayed last, after layout and status bar state are current.
        flushPendingNotifications();
    }

    protected void recordPageEnter() {
        // sourcePage is filled only once; the previous page on the navigator must be a BasePage or
        // null for the cast to hold.
        if (TextUtils.isEmpty(sourcePage)) {
            BasePage page = (BasePage) getNavigator().getPrevious(this);
            if (page != null) {
                sourcePage = page.getPageConfig().pageName;
            }
        }

        resumeTime = System.currentTimeMillis();
        String pageName = getPageConfig().pageName;
        // The counter for this page name goes null to 1 on the first resume, then up by one on
        // each later resume.
        Integer counter = pageVisitCounts.get(pageName);
        if (counter == null) {
            counter = 0;
        }
        counter++;
        pageVisitCounts.put(pageName, counter);
    }

    /**
     * accumulates the stay duration and pauses the adapters
     */
    @Override
    public void onPause(Context context) {
        // resumeTime is 0 before the first resume and after reporting, so no interval is added
        // then.
        if (resumeTime > 0) {
            stayDuration += (System.currentTimeMillis() - resumeTime);
        }
        adjustLayout();
        // Pauses the ItemAdapter of each adapter view listed by getClickableIds.
        int[] adapterIds = getClickableIds();
        if (adapterIds != null) {
            int length = adapterIds.length;
            for (int idx = 0; idx < length; ++idx) {
                final AdapterView<?> adapterView = (AdapterView<?>) getView().findViewById(adapterIds[idx]);
                if (adapterView != null) {
                    final ItemAdapter adapter = ItemAdapter.from(adapterView);
                    if (adapter != null) {
                        adapter.pause();
                    }
                }
            }
        }
        super.onPause(context);
    }

    /**
     * hide the key board
     * 
     * @param target the view that holds the keyboard
     */
    public void hideKeyboard(View target) {
        KeyboardUtils.hideKeyboard(target);
    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);
    }

    @Override
    protected void onInit(Context context) {
        super.onInit(context);
        // Subscribes to every name from getEventNames; onDestroy removes them all with
        // removeObserver.
        String[] eventNames = getEventNames();
        if (eventNames != null) {
            for (String eventName : eventNames) {
                NotificationCenter.addObserver(this, eventName);
            }
        }
    }

    /**
     * shows the progress indicator after a short delay
     */
    public void showLoading(boolean clicked, boolean mask) {
        // Only the first call while no indicator is pending posts message 1001 after 200 ms; arg1
        // carries clicked (show block view) and arg2 carries mask (show kt_mask). A cancelLoading
        // within those 200 ms clears the flag, so the delayed message then does nothing.
        if (!progressShowing) {
            progressShowing = true;
            Handler h = getHandler();
            Message msg = h.obtainMessage(1001, clicked ? 1 : 0, mask ? 1 : 0);
            h.sendMessageDelayed(msg, 200L);
        }
    }

    /**
     * shows the progress indicator without blocking touches
     */
    public void hideLoading() {
        // Despite its name this shows the indicator: pages call it as a request starts and end it
        // with cancelLoading.
        showLoading(false, false);
    }

    /**
     * whether the progress indicator is pending or showing
     */
    public boolean isLoading() {
        // True from the showLoading call onward, including the 200 ms before the indicator
        // appears.
        return progressShowing;
    }

    /**
     * hides the progress indicator
     */
    public void cancelLoading() {
        // Only acts if an indicator is pending or showing, so repeated calls send one hide
        // message.
        if (progressShowing) {
            progressShowing = false;
            Handler h = getHandler();
            h.sendEmptyMessage(1002);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case 1001: {
                // Ignores the show if the page was released or the load was cancelled during the
                // delay.
                if (!isReleased() && progressShowing) {
                    // The progress and kt_mask views are looked up in the navigator's top page,
                    // not necessarily this page.
                    View root = getNavigator().getTopPage().getView();
                    View progressView = root.findViewById(R.id.kt_progress);
                    if (progressView != null) {
                        PullRefreshView t = getPullRefreshView();
                        boolean pullIng = t != null && t.isRefreshing();
                        // While a pull refresh is running the indicator stays invisible, but the
                        // masks below are still shown.
                        progressView.setVisibility(pullIng ? View.INVISIBLE : View.VISIBLE);
                        if (msg.arg1 > 0) {
                            View mask = root.findViewById(maskViewId);
                            if (mask != null) {
                                mask.setVisibility(View.VISIBLE);
                            }
                        }

                        if (msg.arg2 > 0) {
                            View mask = root.findViewById(R.id.kt_mask);
                            if (mask != null) {
                                mask.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                break;
            }
            case 1002: {
                if (!isReleased()) {
                    // The flag is cleared again because a hide message may arrive without going
                    // through cancelLoading.
                    progressShowing = false;
                    KTContainer page = getNavigator().getTopPage();
                    View root = page.getView();
                    View progressView = root.findViewById(R.id.kt_progress);
                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);

                        // The block view is searched under this page's own view, where createView
                        // placed it.
                        View mask = getView().findViewById(maskViewId);
                        if (mask != null) {
                            mask.setVisibility(View.GONE);
                        }

                        mask = root.findViewById(R.id.kt_mask);
                        if (mask != null) {
                            mask.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    /**
     * shows a popup menu
     * 
     * @param options the menu options
     */
    public void showPopupMenu(PopupMenuHelper.PopupMenuOptions options) {
        prepareShareRect(options);
        // The page's context must be an Activity for this cast.
        PopupMenuHelper.showMenu((Activity) getContext(), options);
    }

    /**
     * uses the visible area of the page as anchor when none is set
     */
    protected void prepareShareRect(PopupMenuHelper.PopupMenuOptions options) {
        // A preset anchor is kept; otherwise the page view's on-screen visible rectangle becomes
        // the anchor.
        if (options.anchorRect == null) {
            View view = getView();
            if (view != null) {
                options.anchorRect = new Rect();
                view.getGlobalVisibleRect(options.anchorRect);
            }
        }
    }

    /**
     * Apply animation
     */
    public void enterWithAnim(Context context) {
        // Both enterWithAnim and exitWithAnim take this page off the default navigator through
        // transitionToPage.
        transitionToPage(context, OverlayController.getShowAnimation(), OverlayController.getHideAnimation());
    }

    public void exitWithAnim(Context context) {
        transitionToPage(context, OverlayController.getShowAnimation(), OverlayController.getHideAnimation());
    }

    /**
     * find the title bar of the page
     * 
     * @return View object of the found title bar
     */
    public View getTitleBar() {
        // Null once the page is released or has no view.
        return !isReleased() && getView() != null ? getView().findViewById(1000) : null;
    }

    /**
     * recreates the title bar, keeping its background
     */
    protected void replaceTitleBar() {
        // When the outer view is a FrameLayout, its first child is used as the parent; the new bar
        // is inserted at index 0 with the old bar's background, and if createTitleBar returns null
        // the bar is simply removed.
        View bar = getView().findViewById(1000);
        if (bar != null) {
            ViewGroup container = (ViewGroup) getView();
            if (container instanceof FrameLayout) {
                container = (ViewGroup) container.getChildAt(0);
            }
            container.removeView(bar);

            View title = createTitleBar(getContext());
            if (title != null) {
                title.setBackgroundDrawable(bar.getBackground());
                title.setId(1000);
                container.addView(title, 0);
                updateCloseButton();
            }
        }
    }

    /**
     * get the PullRefreshView
     * 
     * @return the PullRefreshView
     */
    protected PullRefreshView getPullRefreshView() {
        // Null when the layout has no view with that id; a view with this id must be a
        // PullRefreshView for the cast.
        View rv = getView().findViewById(R.id.lanvotec_pull_refresh_viewgroup);
        return (PullRefreshView) rv;
    }

    private void flushPendingNotifications() {

        // Runs under the page lock; replay stops as soon as the page is released, and the queue is
        // cleared only for a live page. onLoadingChanged(true) follows whenever a queue exists,
        // even an empty one.
        synchronized (this) {
            if (pendingNotifications != null) {
                // a copy: handling one may queue more on this page
                for (Notification pending : new ArrayList<Notification>(pendingNotifications)) {
                    if (isReleased()) {
                        break;
                    }
                    handleNotification(pending);
                }
                if (!isReleased()) {
                    pendingNotifications.clear();
                }
                onLoadingChanged(true);
            }
        }
    }

    /**
     * Overrides that skip this call lose the status bar margin updates for pages with
     * statusBarPadding.
     */
    protected void handleNotification(Notification notification) {
        if (notification.hasName("kt.queuedtask.statusbar.hide")
                || notification.hasName("kt.queuedtask.statusbar.show")) {
            updateStatusBarMargin();
        }
    }

    /**
     * Called with true after queued notifications are replayed, and with false after a
     * notification is handled directly while nothing is queued.
     */
    protected void onLoadingChanged(boolean finished) {}

    @Override
    public void onRefresh() {}

    /**
     * Drives ScreenLayout.hasNavBar and tab indicator visibility in createView and onResume.
     */
    protected boolean isFullScreen() {
        return false;
    }

    private void updateStatusBarMargin() {
        if (getPageConfig().statusBarPadding) {
            // Top margin is the status bar height while the bar is visible, 0 otherwise;
            // rootView's layout params are MarginLayoutParams both in FrameLayout and LinearLayout
            // form.
            int topMargin = StatusBarHelper.isStatusBarVisible() ?
                    getContext().getResources()
                        .getDimensionPixelSize(R.dimen.kt_global_statusbar_height) : 0;
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            rootView.setLayoutParams(layoutParams);
        }

    }

    /**
     * The hook createView calls; the base version returns the lazily created config.
     */
    protected synchronized PageConfig obtainPageConfig() {
        return getPageConfig();
    }

    private void updateCloseButton() {
        BaseDialog dlg = OverlayController.getHandler();

        if (dlg != null) {
            View window = dlg.getWindow().getDecorView();
            PageConfig pageConfig = getPageConfig();
            View close = window.findViewById(R.id.kt_close);
            // A hidden-close config hides the button even when it is disabled; the branch below
            // runs only with a title bar and an enabled close button.
            if (pageConfig.hideCloseButton && close != null) {
                close.setVisibility(View.GONE);
            }
            View title = getTitleBar();
            if (title != null && close != null && close.isEnabled()) {
                close.setVisibility(pageConfig.hideCloseButton ? View.GONE : View.VISIBLE);
                if (pageConfig.hideCloseButton && title != null) {
                    // With the close button gone, the title bar's right padding is set to 0.
                    title.setPadding(title.getPaddingLeft(), title.getPaddingTop(), 0, title.getPaddingBottom());
                }
            }
        }
    }

    protected synchronized void addSubscribedKey(String key) {
        // Empty keys and duplicates are ignored; the listed names are handled immediately in
        // update even while the page is paused.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (subscribedKeys == null) {
            subscribedKeys = new ArrayList<String>();
        }
        if (!subscribedKeys.contains(key)) {
            subscribedKeys.add(key);
        }
    }

    protected void updateQuickAction() {
        int actionIcon = getPageConfig().actionIconRes;
        // actionIconRes -1 leaves the button untouched; a positive value shows it, and 0 or any
        // other negative value hides it.
        if (actionIcon == -1 || OverlayController.getHandler() == null) {
            return;
        }
        final ImageView quickView =
                (ImageView) OverlayController.getHandler().getWindow().getDecorView()
                        .findViewById(R.id.kt_quick_action);
        if (quickView != null) {
            if (actionIcon > 0) {
                boolean shouldShow = quickView.getVisibility() != View.VISIBLE;
                boolean iconChanged = lastIconRes != actionIcon;
                // The show animation plays only when the button was not visible or the icon
                // differs from the last icon shown by any page.
                if (shouldShow || iconChanged) {
                    lastIconRes = actionIcon;
                    quickView.setVisibility(View.VISIBLE);
                    quickView.setImageResource(actionIcon);
                    quickView.startAnimation(LayoutUtils.loadAnimation(6));
                }
                quickView.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onPageAction();
                    }
                });
            } else {
                if (quickView.getVisibility() == View.VISIBLE) {
                    // The hide animation runs first, and the button becomes GONE only when it
                    // ends.
                    Animation quickHide = LayoutUtils.loadAnimation(7);
                    quickHide.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            quickView.setVisibility(View.GONE);
                        }
                    });
                    quickView.startAnimation(quickHide);
                }
                // The click listener is removed at once, so a button that is still animating out
                // can no longer trigger onPageAction.
                quickView.setOnClickListener(null);
            }

        }
    }

    protected void showContentView() {
        // Reveals content hidden since createView; forceShowContentView below does the same
        // without the visibility check.
        if (rootView != null) {
            if (rootView.getVisibility() != View.VISIBLE) {
                rootView.setVisibility(View.VISIBLE);
            }
        }
        showAddButton();
    }

    /**
     * Shows the title bar's add button if the bar has one.
     */
    private void showAddButton() {
        View titleBar = getTitleBar();
        if (titleBar != null) {
            View addButton = titleBar.findViewById(R.id.lanvotec_title_addbutton);
            if (addButton != null && addButton.getVisibility() != View.VISIBLE) {
                addButton.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void forceShowContentView() {
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        showAddButton();
    }

    private View createPageView(Context context) {
        View target = null;
        PageConfig config = getPageConfig();
        int layout = config.layoutRes;
        if (layout != 0) {
            // Inflated with a null parent, so the layout root's own layout attributes are not
            // applied; the context must be an Activity.
            target = ((Activity) context).getLayoutInflater().inflate(layout, null);
        } else {
            target = createDefaultView(context);
        }
        return target;
    }

    /**
     * Optional navigator set through setNavigator; when null, getNavigator falls back to the
     * default navigator.
     */
    private ExpressionPanel navigator;

    private PageConfig pageConfig;

    public void setNavigator(ExpressionPanel navigator) {
        this.navigator = navigator;
    }

    /**
     * Locks the same monitor onDestroy holds while cancelling; duplicate tags are kept.
     */
    public synchronized void addRequestTag(int tag) {
        if (requestTags == null) {
            requestTags = new ArrayList<Integer>();
        }
        requestTags.add(tag);
    }

    /**
     * Ids that get a click listener but no TouchListener in bindClickListeners.
     */
    protected List<Integer> getTouchExcludedIds() {
        return null;
    }

    @Override
    public void update(Observable observable, Object data) {

        // Only live pages react, and only to Notification payloads.
        if (!isReleased() && data != null && data instanceof Notification) {
            Notification noti = (Notification) data;

            // A paused page queues the notification unless its name is in subscribedKeys; a
            // running page handles it immediately.
            boolean shouldPending = isPaused();
            if (shouldPending && subscribedKeys != null) {
                synchronized (subscribedKeys) {
                    shouldPending = !subscribedKeys.contains(noti.name);
                }
            }

            if (shouldPending) {
                KTLog.debug(getClass().getSimpleName(), "LifeCycle.pendingNotification:" + noti);
                if (pendingNotifications == null) {
                    pendingNotifications = new Vector<Notification>();
                }
                pendingNotifications.add(noti);
            } else {
                KTLog.debug(getClass().getSimpleName(), "LifeCycle.handleNotification:" + noti);
                handleNotification(noti);
                // onLoadingChanged(false) is signalled only when no queued notifications remain.
                if (pendingNotifications == null || pendingNotifications.isEmpty()) {
                    onLoadingChanged(false);
                }
            }

        }
    }

    protected void reportPageView() {
        PageConfig pc = getPageConfig();
        // Only pages with trackPageView and a non-empty name send the "pv_" event.
        if (pc.trackPageView) {
            if (!TextUtils.isEmpty(pc.pageName)) {
                HashMap<String, Object> data = new HashMap<String, Object>(2);
                String pv = "pv_" + pc.pageName;
                data.put("from", sourcePage);
                // A page destroyed while resumed adds its open interval; e.g. 45 000 ms gives 45
                // s, which is not below 5 or 20 but is below 60, so level 2 and label "20-60s".
                if (resumeTime > 0 && !isPaused()) {
                    stayDuration += (System.currentTimeMillis() - resumeTime);
                }
                long sec = stayDuration / 1000L;
                int level;
                for (level = 0; level < durationBounds.length; level++) {
                    if (sec < durationBounds[level]) {
                        break;
                    }
                }
                data.put("du", durationLabels[level]);
                Analytics.forwardEvent(getContext(), pv, data);
                // Both counters reset so a later report starts a fresh measurement.
                stayDuration = 0;
                resumeTime = 0;
            }
        }
    }

    /**
     * Visits counted by recordPageEnter for this page's name, shared with other pages of that
     * name; 0 if never resumed.
     */
    public int getVisitCount() {
        String pn = getPageConfig().pageName;
        Integer count = pageVisitCounts.get(pn);
        return null == count ? 0 : count;
    }

    protected Context getContext() {
        return context;
    }

    protected Handler getHandler() {
        // Created on first use on the main looper with this page as callback, so the loading
        // messages are handled on the UI thread whichever thread calls showLoading or
        // cancelLoading.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }
}
