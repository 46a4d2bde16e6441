/*
 * Holds the UI steps the account tests share: launching the example game against a StandInServer,
 * logging in, and opening the community window on the Me tab. After that, the helpers tap, type on
 * and read views of the page on top of the OverlayController stack. Most helpers are static and
 * act on whatever page is on top at that moment, so each step relies on the one before it having
 * settled. That is why tap and type idle the main looper afterwards. The window, the login and the
 * tap throttle live in statics that outlive a test class, which is why close and launch reset
 * them.
 */
package com.elmetia.phonebinding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ui.OverlayController;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import java.time.Duration;

/**
 * What a player does in the account tests: starts the example game, logs in, opens the community
 * window on the "Me" tab, taps and types on the page on top.
 */
public class Player {

    /**
     * The server this player's game is launched against.
     */
    public final StandInServer server;
    /**
     * Set by openMeTab and replaced on every call.
     */
    public ExampleGameActivity game;
    public Dialog window;

    public Player(StandInServer server) {
        this.server = server;
    }

    /** Starts the game logged in as this user and opens the window's "Me" tab (the own profile). */
    public Player openMeTab(String username, String password) throws Exception {
        return openMeTab(() -> LoginManager.loginWithUsername(username, password, null));
    }

    /** Starts the game, logs in as logIn does and opens the window's "Me" tab (the own profile). */
    public Player openMeTab(Runnable logIn) throws Exception {
        // Drops any earlier window and login so the new launch starts logged out.
        close();
        game = launch(server);
        logIn.run();
        // Polls for at most 200 idle rounds. If the login never finishes, the loop just ends and
        // the later steps fail instead of hanging.
        for (int i = 0; i < 200 && !LoginManager.isLoggedIn(); i++) {
            ExampleStart.idle();
        }
        ExampleStart.tap(game, "Community");
        window = ExampleStart.waitForWindow();
        // Index 4 selects the Me tab this method promises to open.
        ExampleStart.tapTab(window, 4);
        idle();
        return this;
    }

    /** Logs in on the login pages on top (past the saved accounts, if any) as a person types. */
    public static void logInOnTheLoginPages(String username, String password) {
        // With saved accounts, the login opens on LocalUserLoginPage, so the other-account button
        // must be tapped first to reach the landing page.
        if (top() instanceof com.elmetia.account.login.LocalUserLoginPage) {
            tap(com.elmetia.sdk.R.id.lanvotec_login_other_account_button);
        }
        tap(com.elmetia.sdk.R.id.lanvotec_login_landing_login);
        type(com.elmetia.sdk.R.id.lanvotec_usernamelogin_username, username);
        type(com.elmetia.sdk.R.id.lanvotec_usernamelogin_password, password);
        tap(com.elmetia.sdk.R.id.lanvotec_usernamelogin_login);
    }

    /** Starts the example game again; the last tap's time outlives a test class while the clock starts again. */
    public static ExampleGameActivity launch(StandInServer server) throws Exception {
        // Cleared so the relaunched game goes through SDK start-up again instead of keeping the
        // previous test's ready flag.
        com.elmetia.model.KTBaseInfo.sdkReady = false;
        // The field is private and static, so reflection sets it to 0. Otherwise a last-tap time
        // from an earlier test could lie ahead of the restarted clock, and taps would be dropped
        // as too quick.
        java.lang.reflect.Field lastTap = com.elmetia.core.ui.ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0L);
        return ExampleStart.launch(server);
    }

    /** Closes the community window (statics outlive a test class) and logs out. */
    public static void close() {
        // Waits at most 100 idle rounds for the dismiss to take effect before logging out.
        if (com.elmetia.open.ElmeTia.isShowing()) {
            com.elmetia.open.ElmeTia.dismiss();
            for (int i = 0; i < 100 && com.elmetia.open.ElmeTia.isShowing(); i++) {
                ExampleStart.idle();
            }
        }
        LoginManager.logout();
    }

    public static KTContainer top() {
        // The page every find, tap and type below works on.
        return OverlayController.getPage().getTopPage();
    }

    public static View find(int id) {
        // Searches only inside the top page's view. An id that is not there gives null, which then
        // fails in the caller.
        return top().getView().findViewById(id);
    }

    /** Taps a view a second after the last tap (the pages drop taps in quick succession). */
    public static void tap(View view) {
        // Moving the looper clock on by a second also runs anything posted meanwhile. The idle
        // afterwards lets the click's work and any server reply settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    public static void tap(int id) {
        tap(find(id));
    }

    /**
     * Sets the whole text at once rather than key by key. Text watchers still fire from setText,
     * and idle lets their work run.
     */
    public static void type(int id, String text) {
        ((TextView) find(id)).setText(text);
        idle();
    }

    public static String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** Taps the item with this title in the popup menu that is showing. */
    public static void tapMenu(String title) {
        // Reads the latest popup window Robolectric recorded. The matched text view is often not
        // clickable itself, so the loop climbs to the enclosing clickable item.
        View item = findText(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), title);
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        tap(item);
    }

    /** The view showing this text under root, or null. */
    public static View findText(View root, String text) {
        // Searches depth first with children in order, so the first match in layout order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the link with this text in a text view (a KTLinkableTextView's clickable span). */
    public static void tapLink(int id, String link) {
        // Requires the text to be Spanned. Every clickable span whose covered text equals link is
        // clicked, each a second after the previous tap.
        TextView view = (TextView) find(id);
        android.text.Spanned text = (android.text.Spanned) view.getText();
        for (android.text.style.ClickableSpan span : text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)) {
            if (link.contentEquals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)))) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                span.onClick(view);
                idle();
            }
        }
    }

    public static void idle() {
        // A fixed number of rounds rather than a wait on a condition, so chained posts get several
        // passes to run.
        for (int i = 0; i < 60; i++) {
            ExampleStart.idle();
        }
    }
}
