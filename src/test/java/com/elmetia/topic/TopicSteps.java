package com.elmetia.topic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.elmetia.core.ListItem;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import java.time.Duration;

/** A player's steps in the community's topics, from the example game's start (for the topic tests). */
class TopicSteps {
    final StandInServer server;
    Dialog window;

    TopicSteps(StandInServer server) {
        this.server = server;
    }

    /** Starts the game, logged in as this user (null: logged out), and opens the topics tab. */
    TopicTabPage openTopicsTab(String user, String password) throws Exception {
        LoginManager.logout();
        KTBaseInfo.sdkReady = false;
        ExampleGameActivity game = ExampleStart.launch(server);
        if (user != null) {
            LoginManager.loginWithUsername(user, password, null);
            waitFor(new Check() {
                public boolean done() {
                    return LoginManager.isLoggedIn();
                }
            });
        }
        ExampleStart.tap(game, "Community");
        window = ExampleStart.waitForWindow();
        TopicTabPage page = (TopicTabPage) ExampleStart.tapTab(window, 1);
        idle();
        return page;
    }

    /** The page on top (inside the topics tab, the page its flipper shows). */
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
        tap(row(list, id).findViewById(R.id.lanvotec_topic_item));
        idle();
        return top();
    }

    View find(int id) {
        return window.getWindow().getDecorView().findViewById(id);
    }

    /** The shown list's row of this id (a topic's, reply's or answer's). */
    View row(ListView list, String id) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        idle();
    }

    void idle() {
        for (int i = 0; i < 60; i++) {
            ExampleStart.idle();
        }
    }

    interface Check {
        boolean done();
    }

    void waitFor(Check check) {
        for (int i = 0; i < 300 && !check.done(); i++) {
            ExampleStart.idle();
        }
    }

    void screenshot(String name) throws Exception {
        ExampleStart.screenshot(window, name);
    }
}
