/*
 * Layout is driven by scroll offsets: gestures and the Scroller only change nextX and request
 * layout. onLayout then shifts the children by the difference from currentX, recycles children
 * that leave either edge into removedViewQueue, and asks the adapter for new items at the edges.
 * The attached children always cover a contiguous run of adapter positions. Animated scrolls
 * continue by posting another layout pass while the Scroller is still running.
 */
package com.elmetia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list laid out in one row that scrolls sideways (drag and fling). Only the items in view are
 * attached; items scrolled out are kept for reuse as convert views. Tapping an item calls the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Adapter position just left of the first child, -1 when the first item is shown; child i is
     * position leftViewIndex + 1 + i.
     */
    private int leftViewIndex = -1;
    /**
     * Adapter position just right of the last child, which is the next item fillListRight adds.
     */
    private int rightViewIndex = 0;
    /**
     * Offset that the current child positions reflect; nextX is the offset the next layout pass
     * moves to.
     */
    private int currentX;
    private int nextX;
    /**
     * Largest offset; stays at Integer.MAX_VALUE until the last item has been added, so scrolling
     * right is unbounded until then.
     */
    private int maxX = Integer.MAX_VALUE;
    /**
     * Left coordinate of the first child, zero or negative when that child is partly scrolled off.
     */
    private int displayOffset = 0;
    private int selectedPosition = INVALID_POSITION;
    private boolean dataChanged = false;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Views removed at either edge, handed back to the adapter as convertView by the fill methods.
     */
    private final LinkedList<View> removedViewQueue = new LinkedList<View>();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Keeps the scroll position: onLayout sees the flag, rebuilds the children and returns
            // to the old offset, whereas onInvalidated goes back to the start.
            dataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling when the finger goes down; returning true lets the
                // detector receive the rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward fling has negative velocity but must
                // increase the offset; the range is 0 to maxX.
                scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A sideways drag belongs to this list, not to a scrolling parent.
                if (getParent() != null && Math.abs(distanceX) > Math.abs(distanceY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is the previous x minus the current x, so dragging left gives a
                // positive value and moves the content forward.
                nextX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Rect rect = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        // With leftViewIndex 4, the third child (i = 2) is position 7.
                        int position = leftViewIndex + 1 + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        break;
                    }
                }
                return true;
            }
        });
    }

    private void reset() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        scroller.forceFinished(true);
        // Removes the children without requesting layout itself; callers request layout
        // afterwards.
        removeAllViewsInLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // Recycled views came from the old adapter, so they are dropped rather than reused.
        removedViewQueue.clear();
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // Turns the stored position into a child index and gives null when that item is not
        // attached.
        int index = selectedPosition - leftViewIndex - 1;
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    /**
     * Scrolls so that the item at the position is the first one shown.
     */
    @Override
    public void setSelection(int position) {
        selectedPosition = position;
        if (adapter == null) {
            return;
        }
        int x = 0;
        // Measures fresh adapter views for the items before position, so the offset does not
        // depend on what is laid out. Widths 100, 80 and 120 with position 2 give x = 180; a
        // position past the end gives the full width.
        for (int i = 0; i < position && i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            measureChild(child);
            x += child.getMeasuredWidth();
        }
        // Duration 0 makes this a jump; onLayout clamps the target to 0..maxX.
        scrollTo(x, 0);
    }

    /**
     * Scrolls to the horizontal offset x over duration milliseconds (0 jumps). The list never
     * scrolls vertically, so the second argument is the duration.
     */
    @Override
    public void scrollTo(int x, int duration) {
        scroller.forceFinished(true);
        if (duration > 0) {
            // Starts from nextX, not currentX, so it continues from any target a drag has already
            // set.
            scroller.startScroll(nextX, 0, x - nextX, 0, duration);
        } else {
            nextX = x;
        }
        requestLayout();
    }

    private void measureChild(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Positive layout sizes are used exactly; WRAP_CONTENT, MATCH_PARENT or 0 become at most
        // the list's own width or height.
        int widthSpec = params != null && params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
    }

    private void addAndMeasureChild(View child, int viewPos) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Items without layout params get wrap-content width and full height.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // addViewInLayout does not request another layout while onLayout runs; position -1
        // appends, 0 prepends.
        addViewInLayout(child, viewPos, params, true);
        measureChild(child);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            // After reset the list holds no children and starts at the first item with currentX 0,
            // so this pass rebuilds it as if scrolled from 0 straight to the old offset.
            int oldX = currentX;
            reset();
            nextX = oldX;
            dataChanged = false;
        }
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }
        // Clamps to 0..maxX; reaching either end stops a running fling.
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }
        // Negative dx moves content left: currentX 300 and nextX 340 give dx -40, and every child
        // shifts 40 pixels left. Removal and filling test edges as they will be after the shift,
        // and only positionItems moves the children, so it must run last.
        int dx = currentX - nextX;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        currentX = nextX;
        if (!scroller.isFinished()) {
            // Posted, not called directly, so the next animation step runs after this layout pass
            // has finished.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void fillList(int dx) {
        int edge = 0;
        // Fills right from the last child's right edge, or from 0 when empty; the left fill then
        // starts at the first child's edge, which may be a child just added.
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);
        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        // Adds items while the next one would start inside the view after the shift, until the
        // adapter runs out.
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = adapter.getView(rightViewIndex, removedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            // The end is known once the last item is placed.
            if (rightViewIndex == adapter.getCount() - 1) {
                // maxX is the offset at which the last item's right edge meets the view's right
                // edge: currentX 0, last item ending at 900 and width 400 give 500. Math.max gives
                // 0 when all items fit.
                maxX = Math.max(0, currentX + rightEdge - getWidth());
            }
            rightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, int dx) {
        // Each added item moves displayOffset left by its width, so positionItems starts the row
        // at the new first child.
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, removedViewQueue.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            leftViewIndex--;
            displayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A child whose right edge would be at or before 0 is off screen; adding its width to
        // displayOffset keeps the next child in place as the new first one.
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset += child.getMeasuredWidth();
            removedViewQueue.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // Children leaving on the right do not touch displayOffset, because the row is placed from
        // the left.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            removedViewQueue.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            // The shift is applied once per pass; each child is placed right after the previous
            // one, at top 0 with its measured height.
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // The detector sees every event after the children, so drags and taps work even over
        // children that consume touches.
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }
}
