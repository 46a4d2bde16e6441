/*
 * Shared driver for the topic tests. It starts the example game against a StandInServer and opens
 * the community window's topics tab. It then finds views, taps them, picks popup entries and
 * confirms dialogs on whichever page is on top. The window field is set only by openTopicsTab, so
 * find, pick targets in the window and screenshot need that call first. Each action ends in idle
 * so its work has run before the next assertion.
 */
package com.elmetia.topic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A player's steps in the community's topics, from the example game's start (for the topic tests). */
class TopicSteps {
    final StandInServer server;
    /**
     * Set by openTopicsTab and used by find as the fallback search root, so it is null before that
     * call.
     */
    Dialog window;

    TopicSteps(StandInServer server) {
        this.server = server;
    }

    /** Starts the game, logged in as this user (null: logged out), and opens the topics tab. */
    TopicTabPage openTopicsTab(String user, String password) throws Exception {
        // statics outlive a test: close a window a test before left open, log out
        close();
        LoginManager.logout();
        // readMode and sdkReady are statics as well, so they are put back to their starting values
        // before the game is launched again.
        com.elmetia.core.AppSettings.readMode = 0;
        KTBaseInfo.sdkReady = false;
        // the last tap's time is kept in a static; a new test's clock starts again from 0
        java.lang.reflect.Field lastTap = com.elmetia.core.ui.ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0);
        ExampleGameActivity game = ExampleStart.launch(server);
        if (user != null) {
            // Login is polled until LoginManager reports it done, so the community window opens as
            // that user.
            LoginManager.loginWithUsername(user, password, null);
            waitFor(new Check() {
                public boolean done() {
                    return LoginManager.isLoggedIn();
                }
            });
        }
        ExampleStart.tap(game, "Community");
        window = ExampleStart.waitForWindow();
        // Tab index 1 is cast to TopicTabPage; the idle lets its first list load run before the
        // page is returned.
        TopicTabPage page = (TopicTabPage) ExampleStart.tapTab(window, 1);
        idle();
        return page;
    }

    /** The page on top (inside the topics tab, the page its flipper shows). */
    /** Closes the community window (its observers would outlive the test). */
    void close() {
        // Dismissal is polled because isShowing can stay true for some looper passes. When nothing
        // is showing the method does nothing, so it serves both before and after a test.
        if (ElmeTia.isShowing()) {
            ElmeTia.dismiss();
            waitFor(new Check() {
                public boolean done() {
                    return !ElmeTia.isShowing();
                }
            });
        }
    }

    /**
     * Returns the overlay's top page; when that is the topics tab, it returns the page the tab
     * itself has on top, reached through updateCloseButton's return value.
     */
    KTContainer top() {
        KTContainer page = OverlayController.getPage().getTopPage();
        if (page instanceof TopicTabPage) {
            page = ((TopicTabPage) page).updateCloseButton().getTopPage();
        }
        return page;
    }

    /** Taps the topic's row in the shown list and returns the page it opens. */
    KTContainer openTopic(String id) {
        ListView list = (ListView) find(R.id.lanvotec_topic_listview);
        // row scrolls the topic's row into place first, so its lanvotec_topic_item view exists to
        // be tapped.
        tap(row(list, id).findViewById(R.id.lanvotec_topic_item));
        idle();
        return top();
    }

    /** The view with this id in the page on top (else anywhere in the window). */
    View find(int id) {
        // The top page is searched first, so an id repeated in stacked pages resolves to the page
        // on top. The window's decor view is the fallback for views outside that page.
        View view = ((com.elmetia.page.BasePage) top()).getView().findViewById(id);
        return view != null ? view : window.getWindow().getDecorView().findViewById(id);
    }

    /** The shown list's row of this id (a topic's, reply's or answer's). */
    View row(ListView list, String id) {
        // A ListView only has views for rows on screen, so the item's position is selected and the
        // looper idled before findViewForItem looks up its view. Returns null when no item has the
        // id.
        ListItem item = PageUtils.findListItem(list, id);
        for (int i = 0; item != null && i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == item) {
                list.setSelection(i);
                idle();
            }
        }
        return item == null ? null : PageUtils.findViewForItem(list, item);
    }

    /** A person's tap: seconds after the last one (buttons ignore quick repeats). */
    void tap(View view) {
        // Two seconds of looper time pass before each click so throttled buttons accept it; this
        // also runs any work posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        idle();
    }

    /** Taps the back button of the page on top. */
    void back() {
        tap(((com.elmetia.page.BasePage) top()).getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_left));
    }

    /** Taps the entry with this text in the popup menu shown. */
    void pick(String text) {
        tap(withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text));
    }

    /** Taps the button with this text in the dialog shown. */
    void confirm(String text) {
        tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    /** The clickable view (or its clickable parent) showing this text, or null. */
    static View withText(View view, String text) {
        // Only shown text views match, so hidden entries with the same text are skipped. From a
        // match it climbs to the nearest ancestor with a click listener, or to the topmost view if
        // none has one.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            View v = view;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the view with this id in the page, or null. */
    static String text(KTContainer page, int id) {
        TextView view = (TextView) ((com.elmetia.page.BasePage) page).getView().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The text of the first text view in this view (a button's count). */
    static String textIn(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Depth-first, so the first text view in child order wins; returns null when there is
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = textIn(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** The stand-in's stored row of this id in the state array ("topics": topic_id ...). */
    org.json.JSONObject stored(String array, String key, long id) throws Exception {
        org.json.JSONArray rows = server.state.getJSONArray(array);
        for (int i = 0; i < rows.length(); i++) {
            // optLong gives 0 for a row without the key, and the first matching row is returned.
            if (rows.getJSONObject(i).optLong(key) == id) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    void idle() {
        // A fixed 60 passes of the example looper lets chained posts run; it does not check that
        // the queue is empty.
        for (int i = 0; i < 60; i++) {
            ExampleStart.idle();
        }
    }

    interface Check {
        boolean done();
    }

    void waitFor(Check check) {
        // Stops after 300 passes even when the check is still false and throws nothing, so callers
        // assert afterwards.
        for (int i = 0; i < 300 && !check.done(); i++) {
            ExampleStart.idle();
        }
    }

    void screenshot(String name) throws Exception {
        // Uses the community window, so openTopicsTab must have run first.
        ExampleStart.screenshot(window, name);
    }
}
