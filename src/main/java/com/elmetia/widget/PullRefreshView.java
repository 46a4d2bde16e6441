/*
 * Hides a header above the content with a negative top margin equal to its height, and reveals it
 * by changing that margin. Touches pass first through onInterceptTouchEvent. It takes over a
 * downward drag only once the drag passes the touch slop while the content cannot scroll up.
 * onTouchEvent then moves the header and switches between pull and release. The shared state field
 * decides whether a drag may start, and setState keeps the header's text and spinner in step with
 * it.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.elmetia.sdk.R;

/**
 * Pull-to-refresh container: a vertical layout whose child is the scrolling content (a list or a
 * scroll view). When that content is at its top, dragging down pulls a header into view; releasing
 * it past the header's height starts a refresh and tells the OnRefreshListener (onReset), and the
 * page ends it with onRefreshComplete. The header stays in the refreshing state until then.
 */
public class PullRefreshView extends LinearLayout {

    public interface OnRefreshListener {
        /** startRefresh was called from code. */
        void onRefresh();

        /** The user released a pull: the page reloads its content (BasePage keeps this empty body). */
        default void onReset() {
        }
    }

    /**
     * Header states: IDLE is hidden, PULL shows less than the header's height, RELEASE shows at
     * least its height, and REFRESHING stays open until reset.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    // The pull distance follows the finger at half speed.
    private static final float PULL_RATIO = 0.5f;

    private OnRefreshListener listener;
    private LinearLayout header;
    private ProgressBar headerProgress;
    private TextView headerText;
    /**
     * 50dp in pixels. A pull of this many pixels arms the refresh.
     */
    private int headerHeight;
    private int state = STATE_IDLE;
    private int touchSlop;
    /**
     * Y of the last ACTION_DOWN. It is moved to the point where a drag starts, so the pull counts
     * from zero.
     */
    private float downY;
    /**
     * True while this view owns the gesture; only then does onTouchEvent move the header.
     */
    private boolean dragging;

    public PullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = SysUtils.dipToPx(context, 50);

        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setVisibility(View.GONE);
        header.addView(headerProgress);
        headerText = new TextView(context);
        headerText.setPadding(SysUtils.dipToPx(context, 8), 0, 0, 0);
        header.addView(headerText);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        // The header is added at index 0, so the content inflated from the layout becomes child 1.
        params.topMargin = -headerHeight;
        addView(header, 0, params);
    }

    public void setOnPullRefreshViewListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return state == STATE_REFRESHING;
    }

    /**
     * Shows the refreshing header and tells the listener's onRefresh.
     */
    public void startRefresh() {
        setState(STATE_REFRESHING);
        setHeaderOffset(headerHeight);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * Ends a refresh: the header slides away and pulling works again.
     */
    public void onRefreshComplete() {
        reset();
    }

    /**
     * Back to the idle state with the header hidden, without telling the listener.
     */
    public void reset() {
        dragging = false;
        setState(STATE_IDLE);
        setHeaderOffset(0);
    }

    private View getContent() {
        // Child 0 is the header. With no second child, the content counts as being at its top.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private boolean isContentAtTop() {
        View content = getContent();
        // canScrollVertically(-1) is true while the content can still scroll up, that is, while it
        // is not at its top.
        return content == null || !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing or disabled, every touch goes to the content.
        if (state == STATE_REFRESHING || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move beyond the touch slop, made while the content is at its
                // top, starts a pull. Upward or small moves stay with the content.
                if (!dragging && ev.getY() - downY > touchSlop && isContentAtTop()) {
                    dragging = true;
                    downY = ev.getY();
                    setState(STATE_PULL);
                }
                break;
            default:
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent, and the child receives an
        // ACTION_CANCEL.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                // The offset is half the finger's travel. A finger 240px below the drag start
                // gives an offset of 120: with a 100px header that is RELEASE, with a 150px header
                // it is still PULL.
                int offset = Math.max(0, (int) ((ev.getY() - downY) * PULL_RATIO));
                setHeaderOffset(offset);
                setState(offset >= headerHeight ? STATE_RELEASE : STATE_PULL);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Only a lift past the threshold starts a refresh. A cancel, or a lift short of
                // the threshold, hides the header again.
                if (state == STATE_RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    setState(STATE_REFRESHING);
                    // While refreshing, the header is held at exactly its height, however far the
                    // pull went.
                    setHeaderOffset(headerHeight);
                    if (listener != null) {
                        listener.onReset();
                    }
                } else {
                    reset();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Shows offset pixels of the header; beyond the header's height the extra is blank space above
     * it.
     */
    private void setHeaderOffset(int offset) {
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        // Below the header's height, the margin hides the rest. Offset 30 with a 150px header
        // gives height 150 and topMargin -120.
        params.height = Math.max(headerHeight, offset);
        params.topMargin = offset - params.height;
        header.setLayoutParams(params);
    }

    private void setState(int newState) {
        state = newState;
        switch (newState) {
            case STATE_PULL:
                headerProgress.setVisibility(View.GONE);
                headerText.setText(R.string.kt_pull_to_refresh);
                break;
            case STATE_RELEASE:
                headerProgress.setVisibility(View.GONE);
                headerText.setText(R.string.kt_release_to_refresh);
                break;
            case STATE_REFRESHING:
                headerProgress.setVisibility(View.VISIBLE);
                headerText.setText(R.string.kt_refreshing);
                break;
            default:
                // IDLE shows the pull text so the header is ready for the next pull.
                headerProgress.setVisibility(View.GONE);
                headerText.setText(R.string.kt_pull_to_refresh);
                break;
        }
    }
}
