/*
 * Helpers that play a player's steps on the friends pages inside Robolectric, with the main looper
 * driven by hand. start clears the static state that outlives a test and launches the example
 * game, and finish undoes it in a finally block. login, tap and settle move the looper on until
 * the SDK's requests and posted work have run. top, find, rows and text read what the overlay
 * shows, and friendsBoard reads the game's friends leaderboard through its callback. request,
 * addUser and befriend write records straight into server.state without any HTTP call, so they
 * only affect what later requests return.
 */
package com.elmetia.friends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.ThrottledClickListener;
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
        // A window left open by an earlier test would still be showing, because the SDK's statics
        // survive between tests.
        closeWindow();
        // the time of the last tap is static and the clock starts again with each test: one
        // tap that does nothing brings it back to this test's clock
        new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
            }
        }.onClick(null);
        // These resets put the static login, connection flag, request counter and SDK-ready state
        // back before launch, so each test launches from the same state.
        LoginManager.logout();
        com.elmetia.core.ConnectionCheck.setFlag(4, false);
        Tools.setRequestCount(RuntimeEnvironment.getApplication(), 0);
        KTBaseInfo.sdkReady = false;
        return ExampleStart.launch(server);
    }

    /** Closes the window (statics outlive a test) and stops the stand-in. */
    static void finish(StandInServer server) {
        closeWindow();
        LoginManager.logout();
        server.stop();
    }

    /**
     * Logs out first so that switching from one player to another goes through a clean login. It
     * polls for up to 300 idle rounds and returns quietly if login never completes, so a failed
     * login shows up only in the caller's later assertions.
     */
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

    /**
     * Dismisses the window and idles up to 100 rounds until isShowing turns false. It does nothing
     * harmful when no window is open.
     */
    static void closeWindow() {
        ElmeTia.dismiss();
        for (int i = 0; i < 100 && ElmeTia.isShowing(); i++) {
            ExampleStart.idle();
        }
    }

    /** Taps a view as a person would (seconds after the last tap) and waits for the answer. */
    static void tap(View view) {
        // Moving the clock on two seconds keeps the tap from counting as too close to the previous
        // one. performClick then runs the listener synchronously, and settle lets the requests and
        // UI updates it posted finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        settle();
    }

    /**
     * 150 plain idle rounds run the work already queued. Advancing the clock one second then runs
     * anything posted with a delay of up to a second, and the last idle runs what those delayed
     * tasks posted in turn.
     */
    static void settle() {
        for (int i = 0; i < 150; i++) {
            ExampleStart.idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ExampleStart.idle();
    }

    /** Taps the view showing this text (or the clickable view holding it) under root. */
    static boolean tapText(View root, String label) {
        // contentEquals compares the characters of the CharSequence, so a styled (Spanned) text
        // still matches a plain label.
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) {
            View v = root;
            // Climbs from the text to the nearest ancestor that has a click listener. If none has
            // one, it stops at the topmost View and taps that.
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            tap(v);
            return true;
        }
        // Depth-first search in child order: the first matching TextView wins, and false means no
        // TextView under root shows exactly this label.
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                if (tapText(((android.view.ViewGroup) root).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The page currently on top of the overlay's page stack, which is the one the last tap or
     * navigation left showing.
     */
    static KTContainer top() {
        return OverlayController.getPage().getTopPage();
    }

    static View find(KTContainer page, int id) {
        return page.getView().findViewById(id);
    }

    /** The first button on the right of a page's title bar. */
    static View titleButton(KTContainer page) {
        // Casts without checking, so it throws if the title bar's add-button view is missing or is
        // not a ViewGroup.
        return ((android.view.ViewGroup) find(page, com.elmetia.sdk.R.id.lanvotec_title_addbutton)).getChildAt(0);
    }

    static String text(KTContainer page, int id) {
        return ((TextView) find(page, id)).getText().toString();
    }

    /** The texts of the rows of a list that show any, each row's texts joined by spaces. */
    static String rows(ListView list) {
        // A ListView's children are only the rows currently laid out, not every adapter item. Each
        // row adds its texts followed by a space and then a '|', so one row showing "bob" and
        // "Invited" gives "bob Invited |".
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
        // An invisible or gone view is skipped together with its whole subtree, so hidden labels
        // never appear in the result.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing, so a row made only of empty or hidden texts adds no '|' in
        // rows.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The nicknames on the player's friends board of this leaderboard, as the game gets them. */
    static String friendsBoard(String leaderboardId) {
        StringBuilder names = new StringBuilder();
        // Asks for 10 entries from offset 0. Names are appended inside the callback and read only
        // after settle, so a callback that has not run by then leaves the result empty.
        com.elmetia.leaderboard.LeaderboardApi.getFriendsLeaderboard(leaderboardId, 0, 10, (ok, board, page, error) -> {
            for (com.elmetia.open.KTUser user : page.getUsers()) {
                names.append(user.getNickname()).append(' ');
            }
        });
        settle();
        return names.toString();
    }

    /** Puts a friend request from one user to another straight into the stand-in's state. */
    static void request(StandInServer server, String id, String from, String to) throws Exception {
        // The time is a fixed number, so every request made this way carries the same time value.
        server.state.getJSONArray("friend_requests").put(new JSONObject().put("request_id", id)
                .put("user_id", from).put("target_user_id", to).put("time", 1700000000L));
    }

    /**
     * A user added here exists only in server.state. It has no password that this document sets,
     * so it can be found and listed but is not shown logging in.
     */
    static void addUser(StandInServer server, String id, String nickname) throws Exception {
        server.state.getJSONArray("users").put(new JSONObject().put("user_id", id).put("nickname", nickname));
    }

    /**
     * Writes one record with a as user_id and b as friend_id. FriendshipManagerTest seeds 1001 to
     * 1002 this way and alice then gets bob as a friend.
     */
    static void befriend(StandInServer server, String a, String b) throws Exception {
        server.state.getJSONArray("friendships").put(new JSONObject().put("user_id", a).put("friend_id", b));
    }
}
