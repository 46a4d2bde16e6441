package com.elmetia.friends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ui.OverlayController;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.open.ElmeTia;
import com.elmetia.standin.StandInServer;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTContainer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A player's steps on the friends pages, shared by the friends tests. */
class FriendsSteps {

    /** Starts the example game against the stand-in with no one logged in. */
    static ExampleGameActivity start(StandInServer server) throws Exception {
        LoginManager.logout();
        Tools.setRequestCount(RuntimeEnvironment.getApplication(), 0);
        KTBaseInfo.sdkReady = false;
        return ExampleStart.launch(server);
    }

    static void login(String name, String password) {
        LoginManager.logout();
        LoginManager.loginWithUsername(name, password, null);
        for (int i = 0; i < 300 && !LoginManager.isLoggedIn(); i++) {
            ExampleStart.idle();
        }
    }

    /** Opens the community window and taps the Friends tab; returns the page shown. */
    static KTContainer openFriendsTab(ExampleGameActivity game) throws Exception {
        ExampleStart.tap(game, "Community");
        Dialog window = ExampleStart.waitForWindow();
        ExampleStart.tapTab(window, 3);
        settle();
        return top();
    }

    static void closeWindow() {
        ElmeTia.dismiss();
        for (int i = 0; i < 100 && ElmeTia.isShowing(); i++) {
            ExampleStart.idle();
        }
    }

    /** Taps a view as a person would (seconds after the last tap) and waits for the answer. */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        settle();
    }

    static void settle() {
        for (int i = 0; i < 150; i++) {
            ExampleStart.idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ExampleStart.idle();
    }

    static KTContainer top() {
        return OverlayController.getPage().getTopPage();
    }

    static View find(KTContainer page, int id) {
        return page.getView().findViewById(id);
    }

    static String text(KTContainer page, int id) {
        return ((TextView) find(page, id)).getText().toString();
    }

    /** The texts of the rows of a list that show any, each row's texts joined by spaces. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            int before = out.length();
            texts(list.getChildAt(i), out);
            if (out.length() > before) {
                out.append('|');
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Puts a friend request from one user to another straight into the stand-in's state. */
    static void request(StandInServer server, String id, String from, String to) throws Exception {
        server.state.getJSONArray("friend_requests").put(new JSONObject().put("request_id", id)
                .put("user_id", from).put("target_user_id", to).put("time", 1700000000L));
    }

    static void befriend(StandInServer server, String a, String b) throws Exception {
        server.state.getJSONArray("friendships").put(new JSONObject().put("user_id", a).put("friend_id", b));
    }
}
