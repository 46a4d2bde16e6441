/*
 * Keeps the page stack as a list, last element on top, next to the flipper's children that hold
 * the page views. The list order is the stack order, but the flipper's child order is only the
 * order views were added, so display finds a page by its view. Every change of the top page goes
 * through push, showPanel, remove or removeAll, which drive the pages' lifecycle calls and check
 * isPaused before pausing. Subclasses override onClose to react when the stack empties.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;

/**
 * A stack of pages shown in a ViewFlipper; only the top page is displayed. Pushing pauses the old
 * top page and starts and resumes the new one; removing a page pauses, stops, finishes and
 * releases it and resumes the page under it. When the last page leaves, onClose runs.
 */
public class ExpressionPanel {

    private ViewFlipper flipper;

    /**
     * Bottom page first; a page appears at most once because push ignores pages already in it.
     */
    private ArrayList<KTContainer> pages = new ArrayList<KTContainer>();

    /**
     * a panel with a ViewFlipper of its own, see getView
     */
    public ExpressionPanel(Context context) {
        this(context, new ViewFlipper(context));
    }

    public ExpressionPanel(Context context, ViewFlipper flipper) {
        this.flipper = flipper;
    }

    /**
     * the ViewFlipper that shows the pages
     */
    public View getView() {
        return flipper;
    }

    /**
     * puts the page on top and shows it with the given animations (either may be null)
     */
    public void push(Context context, KTContainer page, Animation in, Animation out) {
        // Pushing the current top again is therefore a no-op with no lifecycle calls.
        if (page == null || pages.contains(page)) {
            return;
        }
        KTContainer top = getTopPage();
        if (top != null && !top.isPaused()) {
            top.onPause(context);
        }
        pages.add(page);
        page.attachNavigator(this);
        View view = page.getView();
        // A view can have only one parent, so a view still attached elsewhere is detached before
        // it joins the flipper.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        flipper.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The new page is already the shown child before onStart and onResume run, and the old top
        // was paused before the new page joined the list.
        display(page, in, out);
        page.onStart(context);
        page.onResume(context);
    }

    /**
     * takes every page off and shows the given page as the only one
     */
    public void replacePage(Context context, KTContainer page, Animation in, Animation out) {
        removeAll(context);
        push(context, page, in, out);
    }

    /**
     * brings the newest page of the given class to the top
     * 
     * @return false when the panel holds no page of that class
     */
    public boolean showPanel(Context context, Class<?> pageClass, Animation in, Animation out) {
        // Searches from the top down, so among pages of the same class the one nearest the top
        // wins; isInstance also matches subclasses.
        for (int i = pages.size() - 1; i >= 0; i--) {
            KTContainer page = pages.get(i);
            if (pageClass.isInstance(page)) {
                KTContainer top = getTopPage();
                if (page != top) {
                    if (!top.isPaused()) {
                        top.onPause(context);
                    }
                    // Moving the page to the end of the list makes it the top; its flipper child
                    // is not moved, and the pages it jumped over keep their order.
                    pages.remove(i);
                    pages.add(page);
                }
                display(page, in, out);
                // A page that was already on top and running gets no second onResume.
                if (page.isPaused()) {
                    page.onResume(context);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * takes the top page off
     */
    public void popPage(Context context) {
        KTContainer top = getTopPage();
        if (top != null) {
            remove(context, top);
        }
    }

    /**
     * takes the given page off, wherever it is in the stack; onClose runs when none is left
     */
    public void remove(Context context, KTContainer page) {
        int index = pages.indexOf(page);
        if (index < 0) {
            return;
        }
        // Taken before detach removes the page from the list. For the stack A, B, C, remove(B)
        // leaves C shown and running, while remove(C) shows B and resumes it.
        boolean wasTop = index == pages.size() - 1;
        detach(context, page);
        if (pages.isEmpty()) {
            onClose(context);
        } else if (wasTop) {
            KTContainer top = getTopPage();
            // The page revealed underneath appears without animation.
            display(top, null, null);
            top.onResume(context);
        }
    }

    /**
     * takes every page off, then runs onClose
     */
    public void clearStack(Context context) {
        removeAll(context);
        onClose(context);
    }

    /**
     * takes every page off without onClose; used when the panel's owner goes away
     */
    public void release(Context context) {
        // Differs from clearStack only in skipping onClose; KTContainer.release uses it for inner
        // panels.
        removeAll(context);
    }

    /**
     * called when the last page has left the panel
     */
    public void onClose(Context context) {
    }

    public KTContainer getTopPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /**
     * the page under the given one, or null
     */
    public KTContainer getPrevious(KTContainer page) {
        int index = pages.indexOf(page);
        return index > 0 ? pages.get(index - 1) : null;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Detaches from the top down, so pages leave in the reverse of the order they were pushed.
     */
    private void removeAll(Context context) {
        while (!pages.isEmpty()) {
            detach(context, pages.get(pages.size() - 1));
        }
    }

    /**
     * Removed from the list first, so getTopPage inside the page's own callbacks already returns
     * the page below. The order is onPause (skipped if already paused), onStop, onFinish, view
     * removal, then release.
     */
    private void detach(Context context, KTContainer page) {
        pages.remove(page);
        if (!page.isPaused()) {
            page.onPause(context);
        }
        page.onStop(context);
        page.onFinish(context);
        View view = page.getView();
        if (view != null) {
            flipper.removeView(view);
        }
        page.release(context);
    }

    private void display(KTContainer page, Animation in, Animation out) {
        // Set on every call, so null arguments also clear animations left from an earlier display.
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
        // -1 when the view is not a child, in which case nothing changes.
        int index = flipper.indexOfChild(page.getView());
        // the flipper's displayed index can already equal a new page's index (it is not moved down
        // when a page under the shown one is removed), so a hidden page is shown even then
        if (index >= 0 && (flipper.getDisplayedChild() != index || page.getView().getVisibility() == View.GONE)) {
            flipper.setDisplayedChild(index);
        }
    }
}
