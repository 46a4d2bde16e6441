/*
 * Lays the pages out side by side at position times width and shows one by scrolling the whole
 * group horizontally, so scrollX alone says where the user is. items holds the live pages.
 * populate adds and destroys them around currentItem, and every change of page, adapter or data
 * goes through it. A drag moves scrollX between the first and last page. On release a page is
 * picked, and setCurrentItem snaps to it with the Scroller, which computeScroll advances frame by
 * frame. Scroll offset, selection and drag state are reported to the single listener and to the
 * added ones.
 */
package com.elmetia.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A small horizontal pager (the shaded support ViewPager's members that the SDK uses): one page
 * fills the view, the user drags between pages, which snap into place. Only the current page and
 * its neighbours exist; the adapter makes and destroys them.
 */
public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /**
     * The states passed to onPageScrollStateChanged: idle at rest, dragging while a finger moves
     * the pages, settling while the Scroller animates to a page.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;
    private static final int STATE_SETTLING = 2;
    /**
     * Length in ms of every animated snap, however far it travels.
     */
    private static final int SNAP_MILLIS = 300;

    /**
     * Binds an adapter object to its adapter position; the object's child view is found again
     * through isViewFromObject.
     */
    private static class ItemInfo {
        Object object;
        int position;
    }

    private PagerAdapter adapter;
    private int currentItem;
    /**
     * The live pages, at most three: currentItem and its neighbours.
     */
    private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
    /**
     * Kept apart from listeners; both are told of every event, this one first.
     */
    private OnPageChangeListener onPageChangeListener;
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    /**
     * Obtained on the first touch event of a gesture and recycled on release or cancel.
     */
    private VelocityTracker velocityTracker;
    /**
     * downX is where the gesture started and is used for the touch-slop test. lastX is the
     * previous event's x, so each move scrolls only by the change since then.
     */
    private float downX;
    private float lastX;
    /**
     * True from the moment a move passes the slop, or a touch catches a running snap, until the
     * finger lifts.
     */
    private boolean dragging;
    private int scrollState = STATE_IDLE;

    /**
     * Attached to the adapter in setAdapter so that notifyDataSetChanged reaches dataSetChanged.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        // A release must be four times the system's minimum fling speed to turn the page; slower
        // releases snap to the nearest page.
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
    }

    public void setAdapter(PagerAdapter adapter) {
        // The old adapter's pages are destroyed and its observer is removed first, so later
        // notifications from it no longer touch this pager.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
            for (ItemInfo info : items) {
                this.adapter.destroyItem(this, info.position, info.object);
            }
            items.clear();
            removeAllViews();
        }
        this.adapter = adapter;
        // A new adapter always starts at page 0, unscrolled, and no onPageSelected is sent for it.
        currentItem = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        // With no adapter or no pages the call does nothing.
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        // Out-of-range requests are clamped: with 5 pages, 7 becomes 4 and -2 becomes 0.
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        // The pages around the new item are made before scrolling, so the target page exists when
        // it comes into view.
        populate();
        int destX = item * getWidth();
        // With no width yet, before the first layout, the pager jumps instead of animating, and
        // onLayout later aligns it to currentItem.
        if (smoothScroll && getWidth() > 0) {
            // Runs from the current scrollX by the distance to the page: from 500 to page 2 at
            // width 1080 it moves 1660 px.
            scroller.startScroll(getScrollX(), 0, destX - getScrollX(), 0, SNAP_MILLIS);
            setScrollState(STATE_SETTLING);
            // Requests the frames that call computeScroll.
            postInvalidateOnAnimation();
        } else {
            scroller.abortAnimation();
            scrollTo(destX, 0);
        }
        // onPageSelected fires at once, before the snap ends, and only when the page actually
        // differs.
        if (changed) {
            dispatchSelected(item);
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void clearOnPageChangeListeners() {
        listeners.clear();
    }

    private void dispatchSelected(int position) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(position);
        }
        // Iterates over a copy, so a listener may add or clear listeners while it is being told.
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(listeners)) {
            listener.onPageSelected(position);
        }
    }

    private void dispatchScrolled(int position, float offset, int offsetPixels) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrolled(position, offset, offsetPixels);
        }
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(listeners)) {
            listener.onPageScrolled(position, offset, offsetPixels);
        }
    }

    private void setScrollState(int state) {
        // Each state change is reported once; setting the same state again is dropped.
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(listeners)) {
            listener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Makes the current page and its neighbours exist and destroys the others.
     */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // The window is currentItem ± 1, clipped to the adapter. At page 0 of 5 it is 0 to 1. With
        // no pages, last is -1, so every live page is destroyed and none is made.
        int first = Math.max(0, currentItem - 1);
        int last = Math.min(count - 1, currentItem + 1);
        // Pages are removed through the iterator before destroyItem is called, so the list stays
        // valid while it is being walked.
        Iterator<ItemInfo> it = items.iterator();
        while (it.hasNext()) {
            ItemInfo info = it.next();
            if (info.position < first || info.position > last) {
                it.remove();
                adapter.destroyItem(this, info.position, info.object);
            }
        }
        for (int position = first; position <= last; position++) {
            // Live pages keep their object; only missing positions are instantiated.
            if (findItem(position) == null) {
                ItemInfo info = new ItemInfo();
                info.position = position;
                info.object = adapter.instantiateItem(this, position);
                items.add(info);
            }
        }
        requestLayout();
    }

    private ItemInfo findItem(int position) {
        for (ItemInfo info : items) {
            if (info.position == position) {
                return info;
            }
        }
        return null;
    }

    /**
     * Linear search over the live items; returns null when the child belongs to no live page.
     */
    private ItemInfo infoForChild(View child) {
        for (ItemInfo info : items) {
            if (adapter.isViewFromObject(child, info.object)) {
                return info;
            }
        }
        return null;
    }

    private void dataSetChanged() {
        int count = adapter.getCount();
        Iterator<ItemInfo> it = items.iterator();
        while (it.hasNext()) {
            ItemInfo info = it.next();
            // POSITION_NONE, or an old position past the new count, destroys the page. A
            // non-negative answer moves the page, and POSITION_UNCHANGED leaves it where it is.
            int position = adapter.getItemPosition(info.object);
            if (position == PagerAdapter.POSITION_NONE || info.position >= count) {
                it.remove();
                adapter.destroyItem(this, info.position, info.object);
            } else if (position >= 0) {
                info.position = position;
            }
        }
        // Pulls currentItem back to the last page, or to 0 when the adapter is empty.
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        populate();
        // Jumps without animation to the current page, because positions may have moved under it.
        scrollTo(currentItem * getWidth(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize gives the spec's size, or 0 when the parent leaves it unspecified; the
        // pager never sizes itself to its pages.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        // Every page is measured to exactly the pager's inner size.
        int childWidth = MeasureSpec.makeMeasureSpec(
                width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(
                height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child with no matching item is placed at position 0.
            ItemInfo info = adapter == null ? null : infoForChild(child);
            int position = info == null ? 0 : info.position;
            // Pages sit side by side: at width 1080, page 2 starts at 2160 plus the left padding.
            int left = position * width + getPaddingLeft();
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        // Realigns to the current page after a size change, but never in the middle of a snap or a
        // drag.
        if (scroller.isFinished() && !dragging) {
            scrollTo(currentItem * width, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (width > 0) {
            // Splits scrollX into the page on the left and the part of the next page shown: at
            // width 1080 and scrollX 1620 this gives position 1, 540 px and offset 0.5.
            int position = l / width;
            int offsetPixels = l - position * width;
            dispatchScrolled(position, offsetPixels / (float) width, offsetPixels);
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the Scroller's next point and asks for another frame. Once a
        // settling snap has finished, the state returns to idle.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (scrollState == STATE_SETTLING) {
            setScrollState(STATE_IDLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                // A touch during a running snap stops the snap and starts a drag at once, catching
                // the page where it is.
                dragging = !scroller.isFinished();
                if (dragging) {
                    scroller.abortAnimation();
                    setScrollState(STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance counts against the slop. Past it, the pager takes the
                // gesture and stops its parent from intercepting.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    setScrollState(STATE_DRAGGING);
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With nothing to page, touches pass through unhandled.
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE: {
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    setScrollState(STATE_DRAGGING);
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // The scroll follows the finger by the distance since the last event and is
                    // clamped to the first and last page: 3 pages at width 1080 allow 0 to 2160.
                    int maxX = (adapter.getCount() - 1) * getWidth();
                    int x = (int) (getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, maxX)), 0);
                }
                lastX = ev.getX();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Velocity in pixels per second; it is negative when the finger moves left.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                // Kept at least 1, so the division below never divides by zero before layout.
                int width = Math.max(1, getWidth());
                // Rounds to the nearest page: at width 1080, scrollX 1600 gives (1600+540)/1080 =
                // 1, and 1700 gives 2.
                int target = (getScrollX() + width / 2) / width;
                // A fast enough fling overrides the rounding and moves one page from currentItem,
                // forward for a leftward fling. setCurrentItem clamps a step past either end.
                if (dragging && Math.abs(velocity) > minFlingVelocity) {
                    target = velocity < 0 ? currentItem + 1 : currentItem - 1;
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                setCurrentItem(target, true);
                // When no animation started, because the pager is already on the target or has no
                // width, the state goes straight to idle.
                if (scroller.isFinished()) {
                    setScrollState(STATE_IDLE);
                }
                break;
            }
            default:
                break;
        }
        // While there are pages, every touch event is consumed.
        return true;
    }
}
