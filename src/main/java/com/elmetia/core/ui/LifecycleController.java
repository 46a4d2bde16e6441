/*
 * Serves as a base for controllers that show pages through one or two ExpressionPanel widgets and
 * track started, paused and destroyed flags. start runs the subclass's onStart once, until showAt
 * or hideAt clears started again. pause blocks showing, hiding and starting until resume is
 * called, while destroy is permanent. Request tags recorded with addTag are cancelled through
 * NetRequests on pause and on destroy. As an Observer, the controller forwards Notification
 * payloads to onEvent.
 */
package com.elmetia.core.ui;

import android.view.animation.Animation;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.net.NetRequests;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public abstract class LifecycleController implements Observer {

    /**
     * The primary widget is used when portal is 0 and the secondary widget for any other portal.
     * destroy sets both to null.
     */
    private ExpressionPanel primaryWidget;
    private ExpressionPanel secondaryWidget;

    /**
     * addTag creates this list on first use. cancelRequests does not remove entries from it, so
     * later pauses cancel the same tags again.
     */
    private ArrayList<Integer> pendingTags;
    private boolean started;
    private boolean destroyed;
    private boolean paused;

    public LifecycleController(ExpressionPanel primary) {
        this(primary, null);
    }

    public LifecycleController(ExpressionPanel primary, ExpressionPanel secondary) {
        primaryWidget = primary;
        secondaryWidget = secondary;
    }

    protected void onPause() {
        KTLog.debug(getClass().getSimpleName(), "LifeCycle.OnPause");
        cancelRequests();
    }

    protected synchronized void addTag(int tag) {
        if (pendingTags == null) {
            pendingTags = new ArrayList<Integer>();
        }
        pendingTags.add(tag);
    }

    protected void onEvent(Notification n) {
    }

    /**
     * Forwards to hideAt with portal 0, so it replaces the page in the primary widget rather than
     * pushing a new one.
     */
    public synchronized void show(KTContainer target, Animation showAnim, Animation hideAnim) {
        hideAt(target, showAnim, hideAnim, 0);
    }

    /**
     * Does nothing once the controller is destroyed, while it is paused, or when it has no primary
     * widget. A nonzero portal requires the two-widget constructor, because otherwise
     * secondaryWidget is null.
     */
    public synchronized void showAt(KTContainer target, Animation showAnim, Animation hideAnim, int portal) {
        if (destroyed || paused || primaryWidget == null) {
            return;
        }

        ExpressionPanel widget = primaryWidget;
        if (portal != 0) {
            widget = secondaryWidget;
        }

        widget.push(AppContext.getContext(), target, OverlayController.getShowAnimation(),
                OverlayController.getHideAnimation());

        // Clearing started lets the next start call run onStart again for the page just shown.
        started = false;
    }

    protected abstract void onStart(String source);

    /**
     * After destroy, show, hide and start do nothing.
     */
    public synchronized void destroy() {
        destroyed = true;
        started = false;
        primaryWidget = null;
        secondaryWidget = null;
        // cancel removes this controller from NotificationCenter and also cancels any tracked
        // requests.
        cancel();
    }

    /**
     * Uses the same guards and widget choice as showAt, but calls replacePage on the chosen widget
     * instead of push.
     */
    public synchronized void hideAt(KTContainer target, Animation showAnim, Animation hideAnim, int portal) {
        if (destroyed || paused || primaryWidget == null) {
            return;
        }

        ExpressionPanel widget = primaryWidget;
        if (portal != 0) {
            widget = secondaryWidget;
        }

        widget.replacePage(AppContext.getContext(), target, OverlayController.getShowAnimation(),
                OverlayController.getHideAnimation());

        started = false;
    }

    /**
     * onStart runs only when the controller is not already started, not destroyed and not paused.
     * A call made while paused is dropped and is not repeated on resume.
     */
    public synchronized void start(String source) {
        if (!started && !destroyed) {
            if (!paused) {
                started = true;
                onStart(source);
                KTLog.debug(getClass().getSimpleName(), "LifeCycle.Started");

            }
        }
    }

    protected void cancel() {
        KTLog.debug(getClass().getSimpleName(), "LifeCycle.Canceled");

        // Remove event-source from notification center
        if (this instanceof Observer) {
            NotificationCenter.removeObserver((Observer) this);
        }
        cancelRequests();
    }

    /**
     * pause is not synchronized. It sets the flag and then calls onPause, which cancels tracked
     * requests, so a subclass that overrides onPause must call super to keep that cancellation.
     */
    public void pause() {
        paused = true;
        onPause();
    }

    public void resume() {
        paused = false;
        onResume();
    }

    protected void onResume() {
        KTLog.debug(getClass().getSimpleName(), "LifeCycle.OnResume");
    }

    protected void cancelRequests() {
        if (pendingTags != null) {
            // Locks the controller, as addTag does, so the two exclude each other.
            synchronized (this) {
                Iterator<Integer> iterator = pendingTags.iterator();
                while (iterator.hasNext()) {
                    Integer tag = iterator.next();
                    // Each recorded tag is passed to NetRequests.cancel, whether or not its
                    // request has already finished.
                    NetRequests.cancel(tag);
                    if (KTLog.isEnabled()) {
                        KTLog.debug(getClass().getSimpleName(),
                                "KTNet-CancelFromRouter(tag=" + tag + ",thread=" + Thread.currentThread().getName() + ")");
                    }
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Data that is null or not a Notification is ignored.
        if (data != null) {
            if (data instanceof Notification) {
                onEvent((Notification) data);
            }
        }
    }
}
