/*
 * Each page holds its own context, a lazily built view, the panel it sits on, an optional inner
 * panel and the paused and released flags. ExpressionPanel calls attachNavigator and the lifecycle
 * methods, and the page calls back into that panel through goBack and replacePage. Pause and
 * resume cascade to the top page of the inner panel, so nested panels follow their host page.
 * Subclasses that override onResume, onPause or release must call the base method to keep the
 * flags and the cascade working.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;

/**
 * Base of every page shown in an ExpressionPanel. The view is built on first use (onInit,
 * createView, onViewCreated). The panel that holds the page drives the rest: onStart and onResume
 * when it is put on the panel, onPause when another page covers it and onResume when it is on top
 * again, and onPause, onStop, onFinish and release when it leaves the panel. release runs onDestroy
 * once.
 */
public abstract class KTContainer {

    /**
     * Used for onInit, createView and onViewCreated; the other callbacks receive their caller's
     * context instead.
     */
    private Context context;

    private View view;

    // the panel that holds this page, set when it is put on a panel
    private ExpressionPanel navigator;

    // a panel inside this page whose top page follows this page's pause, resume and release
    private ExpressionPanel subNavigator;

    // A page is paused until its panel resumes it.
    private boolean paused = true;

    /**
     * Set once by release and never cleared; afterwards getView builds nothing and release does
     * nothing.
     */
    private boolean released;

    public KTContainer(Context context) {
        this.context = context;
    }

    /**
     * creates the view of the page; called once, from getView
     */
    protected abstract View createView(Context context);

    /**
     * called once before the view is created
     */
    protected void onInit(Context context) {
    }

    /**
     * called once after createView with the view it returned
     */
    protected void onViewCreated(Context context, View view) {
    }

    /**
     * the view of the page, created on first call; after release the old view is returned
     */
    public View getView() {
        // A page released before it was ever shown keeps a null view, and detach in
        // ExpressionPanel checks for that null.
        if (view == null && !released) {
            onInit(context);
            view = createView(context);
            onViewCreated(context, view);
        }
        return view;
    }

    /**
     * called when the page is put on a panel, after its view exists
     */
    public void onStart(Context context) {
    }

    /**
     * called when the page becomes the top page of its panel
     */
    public void onResume(Context context) {
        paused = false;
        // Only an inner page that is paused is resumed, so a repeated onResume does not resume it
        // twice.
        if (subNavigator != null) {
            KTContainer top = subNavigator.getTopPage();
            if (top != null && top.isPaused()) {
                top.onResume(context);
            }
        }
    }

    /**
     * called when the page stops being the top page of its panel
     */
    public void onPause(Context context) {
        paused = true;
        // Only a running inner page is paused, so repeated pauses do not reach it twice.
        if (subNavigator != null) {
            KTContainer top = subNavigator.getTopPage();
            if (top != null && !top.isPaused()) {
                top.onPause(context);
            }
        }
    }

    /**
     * called when the page leaves its panel, after onPause
     */
    public void onStop(Context context) {
    }

    /**
     * called when the page leaves its panel, after onStop and before release
     */
    public void onFinish(Context context) {
    }

    /**
     * called by a host that shows the page outside the panel's own stack changes
     */
    public void onShow(Context context) {
    }

    /**
     * called by a host that covers the page with a window of its own
     */
    public void onHide(Context context) {
    }

    /**
     * called once from release while the view still exists
     */
    public void onDestroy(Context context) {
    }

    /**
     * releases the page: onDestroy once, then the sub panel
     */
    public void release(Context context) {
        if (released) {
            return;
        }
        // marked first, so threads of the page that check isReleased stop before onDestroy clears what they use
        released = true;
        // onDestroy runs only if a view was ever created.
        if (view != null) {
            onDestroy(context);
        }
        if (subNavigator != null) {
            // Released without onClose and dropped, so later pauses and resumes of this page no
            // longer reach it.
            subNavigator.release(context);
            subNavigator = null;
        }
    }

    /**
     * the back key while this page is on top; leaves the page
     */
    public void onBackPressed(Context context) {
        goBack(context);
    }

    /**
     * takes this page off its panel
     */
    public void goBack(Context context) {
        ExpressionPanel n = getDefaultNavigator();
        if (n != null) {
            // Does nothing before the page is on a panel; remove also ignores a page the panel
            // does not hold.
            n.remove(context, this);
        }
    }

    /**
     * puts the given page on this page's panel over this page, which stays under it to come back to
     */
    public void replacePage(Context context, KTContainer page) {
        ExpressionPanel n = getDefaultNavigator();
        if (n != null && page != null) {
            // Pushed without animations; push ignores a page already on that panel.
            n.push(context, page, null, null);
        }
    }

    /**
     * the panel that holds this page, or null before it is put on one
     */
    public ExpressionPanel getDefaultNavigator() {
        return navigator;
    }

    void attachNavigator(ExpressionPanel panel) {
        // Set by ExpressionPanel.push and never cleared, so after removal getDefaultNavigator
        // still returns the old panel.
        navigator = panel;
    }

    /**
     * registers a panel inside this page, so its top page is paused, resumed and released with
     * this page
     */
    protected void setSubNavigator(ExpressionPanel panel) {
        // Null ends the cascade to an inner panel.
        subNavigator = panel;
    }

    /**
     * A new page reports paused until its first onResume.
     */
    public boolean isPaused() {
        return paused;
    }

    public boolean isReleased() {
        return released;
    }
}
