/*
 * Robolectric tests that drive the account login pages end to end: each starts a StandInServer,
 * launches the example game, opens the community window and taps through pages as a person would.
 * The helpers click, type and waitFor advance the main looper after each action. The assertions
 * then check the page on top, toasts, dialogs, LoginManager's logged-in user and the JSON state
 * the server recorded. start clears static state (the logged-in user, the global tap time and
 * saved accounts) so no test depends on another's order, and stop closes the window and the
 * server.
 */
package com.elmetia.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ui.OverlayController;
import com.lanvotec.util.PasswordHasher;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.login.SsoManager;
import com.elmetia.model.SsoUser;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.tools.Tools;
import com.elmetia.sdk.R;
import com.elmetia.standin.AccountRoutes;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.signin.KTPluginSignIn;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import java.time.Duration;

/** The login jobs, each from the example game's start through the pages a person uses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobsTest {

    /**
     * Created anew in start and stopped in stop; tests read its recorded calls and its state.
     */
    private StandInServer server;
    /**
     * The dialog that hosts the community pages, used for tab taps and screenshots.
     */
    private Dialog window;

    @Before
    public void start() throws Exception {
        // LoginManager keeps the user in static state, so a login from an earlier test would
        // otherwise still count.
        LoginManager.logout();
        // the clock starts again with each test: taps are timed from now on
        Field lastTap = ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
        // The field is private and static: setAccessible opens it, and the null target in setLong
        // addresses the static value.
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0L);
        // no accounts saved on the device from earlier tests
        ArrayList<SsoUser> saved = SsoManager.loadAccounts(RuntimeEnvironment.getApplication(), false);
        // Iterates a copy so removeAccount cannot change the list being walked; a null result
        // means nothing is saved.
        for (SsoUser account : saved == null ? new ArrayList<SsoUser>() : new ArrayList<SsoUser>(saved)) {
            SsoManager.removeAccount(RuntimeEnvironment.getApplication(), account.getId());
        }
        // Order matters: the game is launched with the running server, and the window exists only
        // after the Community tap.
        server = new StandInServer().start();
        ExampleGameActivity game = ExampleStart.launch(server);
        ExampleStart.tap(game, "Community");
        window = ExampleStart.waitForWindow();
    }

    @After
    public void stop() {
        ElmeTia.dismiss();
        // Dismissing can take several looper turns, so this idles up to 100 times until the window
        // reports it is gone.
        for (int i = 0; i < 100 && ElmeTia.isShowing(); i++) {
            ExampleStart.idle();
        }
        server.stop();
    }

    @Test
    public void usernameLoginShowsTheServersErrorThenLogsIn() throws Exception {
        KTContainer landing = meTab();
        assertTrue(landing instanceof LandingLoginPage);
        KTContainer login = click(landing, R.id.lanvotec_login_landing_login);
        assertTrue(String.valueOf(login), login instanceof UsernameLoginPage);
        type(login, R.id.lanvotec_usernamelogin_username, "alice");
        type(login, R.id.lanvotec_usernamelogin_password, "wrong12");
        click(login, R.id.lanvotec_usernamelogin_login);
        // The toast appears only once the server's reply is handled, so the test waits for that
        // call first.
        waitFor(server, "user/account/login_by_nickname");
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertNull(LoginManager.getLoginUser());
        ExampleStart.screenshot(window, "acca-login-error");
        // the second 150202 for the same name offers to retrieve the password
        Dialog before = ShadowDialog.getLatestDialog();
        click(login, R.id.lanvotec_usernamelogin_login);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer != before && offer.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.kt_warning_retrieve_password_after_login_failure),
                ((TextView) offer.findViewById(R.id.lanvotec_dialog_message)).getText().toString());
        // Declining the offer leaves the username page on top for the next try.
        offer.findViewById(R.id.lanvotec_dialog_negative).performClick();

        type(login, R.id.lanvotec_usernamelogin_password, "secret1");
        click(login, R.id.lanvotec_usernamelogin_login);
        // The account must have user id 1001 on the server for this to pass.
        assertEquals("1001", LoginManager.getLoginUser().userId);
        ExampleStart.screenshot(window, "acca-login-done");
    }

    @Test
    public void registerByEmailCompleteTheProfileThenLogOutAndInAgain() throws Exception {
        KTContainer landing = meTab();
        KTContainer register = click(landing, R.id.lanvotec_login_landing_register);
        assertTrue(String.valueOf(register), register instanceof RegisterEmailPage);
        type(register, R.id.lanvotec_emailregister_username, "dana@example.com");
        type(register, R.id.lanvotec_emailregister_password, "secret4");
        click(register, R.id.lanvotec_emailregister_register);
        waitFor(server, "user/account/register");
        assertEquals("A verification mail has been sent to your address",
                text(register, R.id.lanvotec_email_description));
        // The server keeps sent mail under profile.outbox; its first entry must be addressed to
        // the new account.
        assertEquals("dana@example.com", server.state.getJSONObject("profile").getJSONArray("outbox").getJSONObject(0).getString("to"));
        assertEquals("dana@example.com", text(register, R.id.lanvotec_email_username));
        ExampleStart.screenshot(window, "acca-register-sent");

        // Confirming on the mail page leads on to profile completion.
        KTContainer profile = click(register, R.id.lanvotec_emailregister_determine);
        assertTrue(String.valueOf(profile), profile instanceof CompleteProfilePage);
        type(profile, R.id.lanvotec_complete_userprofile_nickname, "dana");
        click(profile, R.id.lanvotec_complete_userprofile_gender);
        // Gender and birthday open pop-up windows, not pages, so they are picked with the pop-up
        // helpers.
        clickPopupText("Female");
        click(profile, R.id.lanvotec_complete_userprofile_birthday);
        clickPopupView(R.id.kt_dateselector_ok);
        ExampleStart.screenshot(window, "acca-complete-profile");
        click(profile, R.id.lanvotec_complete_userprofile_done);
        waitFor(server, "game/user/modify_profile");
        JSONObject dana = AccountRoutes.find(server, "email", "dana@example.com");
        assertEquals("dana", dana.getString("nickname"));
        // Picking Female is stored as gender 2.
        assertEquals(2, dana.getInt("gender"));
        // Accepting the date selector unchanged saves today's date, formatted yyyyMMdd.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), dana.getString("birthday"));
        assertEquals(dana.getString("user_id"), LoginManager.getLoginUser().userId);

        LoginManager.logout();
        KTContainer again = meTab();
        // After logout the Me tab may show the saved-account page; the other-account button leads
        // to the landing page either way.
        if (again instanceof LocalUserLoginPage) {
            again = click(again, R.id.lanvotec_login_other_account_button);
        }
        KTContainer login = click(again, R.id.lanvotec_login_landing_login);
        type(login, R.id.lanvotec_usernamelogin_username, "dana@example.com");
        type(login, R.id.lanvotec_usernamelogin_password, "secret4");
        click(login, R.id.lanvotec_usernamelogin_login);
        assertEquals(dana.getString("user_id"), LoginManager.getLoginUser().userId);
        assertEquals("dana", LoginManager.getLoginUser().nickname);
    }

    @Test
    public void savedAccountLogsInAfterTheSecurityCheck() throws Exception {
        logIn("alice", "secret1");
        LoginManager.logout();
        KTContainer local = meTab();
        assertTrue(String.valueOf(local), local instanceof LocalUserLoginPage);
        assertEquals("alice", text(local, R.id.lanvotec_login_nickname_single));
        ExampleStart.screenshot(window, "acca-saved-account");

        // The saved account's info button opens the security check, which queries the server for
        // the games to show.
        SecureAuthenticationPage check = (SecureAuthenticationPage) click(local, R.id.lanvotec_login_local_info_button);
        waitFor(server, "user/account/login_by_platform_game_query");
        assertEquals(8, check.avatarGrid.getAdapter().getCount());
        // iconColours samples each icon's centre pixel; eight distinct colours show each icon
        // loaded its own image.
        assertEquals(8, iconColours(check).size()); // each game shows an icon of its own
        ExampleStart.screenshot(window, "acca-security-check");
        // Finds the slot of the game with id 1001, the pick that passes the check below.
        int played = indexOfGame(check, "1001");
        // a wrong pick fails the check, with one try left
        check.avatarGrid.performItemClick(null, (played + 1) % 8, 0);
        KTContainer failed = click(check, R.id.lanvotec_secure_authentication_ok);
        assertTrue(String.valueOf(failed), failed instanceof SecureAuthenticationFailedPage);
        ExampleStart.screenshot(window, "acca-security-failed");
        KTContainer retry = click(failed, R.id.lanvotec_secure_authentication_failed_again);
        assertTrue(String.valueOf(retry), retry instanceof SecureAuthenticationPage);
        check = (SecureAuthenticationPage) retry;
        // The index is looked up again on the page now shown rather than reusing played.
        check.avatarGrid.performItemClick(null, indexOfGame(check, "1001"), 0);
        click(check, R.id.lanvotec_secure_authentication_ok);
        assertEquals("1001", LoginManager.getLoginUser().userId);
    }

    @Test
    public void savedAccountLogsInAfterGoingBackFromTheSecurityCheck() throws Exception {
        logIn("alice", "secret1");
        LoginManager.logout();
        KTContainer local = meTab();
        // Opening the check and pressing the title bar's left button must return the very same
        // page instance.
        assertSame(local, click(click(local, R.id.lanvotec_login_local_info_button), R.id.lanvotec_simpletitlebar_left));
        SecureAuthenticationPage check = (SecureAuthenticationPage) click(local, R.id.lanvotec_login_local_info_button);
        waitFor(server, "user/account/login_by_platform_game_query");
        check.avatarGrid.performItemClick(null, indexOfGame(check, "1001"), 0);
        click(check, R.id.lanvotec_secure_authentication_ok);
        assertEquals("1001", LoginManager.getLoginUser().userId);
    }

    @Test
    public void retrievePasswordByMailBySmsOrAtTheUsernamePage() throws Exception {
        KTContainer login = click(meTab(), R.id.lanvotec_login_landing_login);
        KTContainer retrieve = click(login, R.id.lanvotec_usernamelogin_forgetpassword);
        assertTrue(String.valueOf(retrieve), retrieve instanceof ResetPasswordAccountPage);
        // an account with an email: the server mails the reset link
        type(retrieve, R.id.lanvotec_register_by_username_or_email, "alice");
        KTContainer mail = click(retrieve, R.id.lanvotec_domestic_register_button);
        assertTrue(String.valueOf(mail), mail instanceof ResetPasswordEmailResultPage);
        assertEquals("A mail to reset your password has been sent to \"alice@example.com\"",
                text(mail, R.id.lanvotec_resetpassword_with_email_describe));
        // Reset mails are recorded under a top-level mails array, unlike registration mail under
        // profile.outbox.
        assertEquals("alice@example.com", server.state.getJSONArray("mails").getJSONObject(0).getString("to"));
        ExampleStart.screenshot(window, "acca-reset-mail");
        // Back returns to the retrieve page, whose field is reused for the next name.
        click(mail, R.id.lanvotec_simpletitlebar_left);
        // an account with only a username: back to the login page
        type(retrieve, R.id.lanvotec_register_by_username_or_email, "erin");
        KTContainer byName = click(retrieve, R.id.lanvotec_domestic_register_button);
        assertTrue(String.valueOf(byName), byName instanceof UsernameLoginPage);
        assertEquals("erin", text(byName, R.id.lanvotec_usernamelogin_username));
        // Back to the retrieve page again before switching to phone mode.
        click(byName, R.id.lanvotec_simpletitlebar_left);

        // in phone mode, an account with a phone number resets by SMS
        Locale.setDefault(Locale.CHINA);
        // The default locale is global JVM state; finally restores US even when an assertion
        // fails.
        try {
            type(retrieve, R.id.lanvotec_register_by_username_or_email, "carol");
            KTContainer sms = click(retrieve, R.id.lanvotec_domestic_register_button);
            assertTrue(String.valueOf(sms), sms instanceof ResetPasswordPhonePage);
            // The shown number keeps the first three and last four digits of 13812345678, masking
            // the middle four.
            assertEquals("CN 138****5678", text(sms, R.id.lanvotec_phone_retrievepwd_phonenumber));
            // the number's country, as the person picks it
            click(sms, R.id.lanvotec_phone_retrievepwd_countrycode);
            clickPopupText("China( +86 )");
            assertEquals("+86", text(sms, R.id.lanvotec_phone_retrievepwd_countrycode));
            click(sms, R.id.lanvotec_phone_retrievepwd_get_verifycode);
            waitFor(server, "service/sms/verifycode");
            // The server records each SMS with its code, which the test then types as the person
            // would.
            JSONObject sent = server.state.getJSONArray("sms").getJSONObject(0);
            assertEquals("13812345678", sent.getString("phone_number"));
            type(sms, R.id.lanvotec_phone_retrievepwd_verifycode, sent.getString("code"));
            type(sms, R.id.lanvotec_phone_retrievepwd_password, "secret6");
            ExampleStart.screenshot(window, "acca-reset-sms");
            click(sms, R.id.lanvotec_phone_retrievepwd_next);
            waitFor(server, "user/account/resetpwd_by_sms_verifycode");
            assertEquals("Updated", ShadowToast.getTextOfLatestToast());
            // The server stores only a hash, so the check hashes the new password the same way.
            assertEquals(PasswordHasher.hash("secret6"),
                    AccountRoutes.find(server, "nickname", "carol").getString("password_hash"));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void socialNetworkLoginCopiesTheNetworksProfile() throws Exception {
        // The sign-in plugin hands back this preset user; finally clears it so later tests see
        // none.
        KTPluginSignIn.setUser(new KTSNSUser("sns-42", KTPluginSignIn.NAME, "Frank", 1, "Paris", null, null));
        try {
            KTContainer landing = meTab();
            ViewGroup grid = (ViewGroup) landing.getView().findViewById(R.id.lanvotec_login_landing_sns_list);
            ExampleStart.screenshot(window, "acca-landing-sns");
            // Lets two seconds of main-looper time pass before the grid's first item is used.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // the network's button (the adapter's view of the first item)
            grid = (ViewGroup) ((AdapterView<?>) grid).getAdapter().getView(0, null, grid);
            grid.findViewById(R.id.lanvotec_shareto_sns_item_icon).performClick();
            waitFor(server, "game/user/modify_profile");
            // Accounts from a network are keyed as the plugin name, a colon, then the network's
            // user id.
            JSONObject frank = AccountRoutes.find(server, "sns_key", KTPluginSignIn.NAME + ":sns-42");
            assertEquals("Frank", frank.getString("nickname"));
            assertEquals("Paris", frank.getString("city"));
            assertEquals(frank.getString("user_id"), LoginManager.getLoginUser().userId);
            assertEquals("Frank", LoginManager.getLoginUser().nickname);
            assertTrue(LoginManager.isThirdPartyLogin());
        } finally {
            KTPluginSignIn.setUser(null);
        }
    }

    @Test
    public void theSnsGridIsThereAfterGoingToRegisterAndBack() throws Exception {
        KTContainer landing = meTab();
        AdapterView<?> grid = (AdapterView<?>) landing.getView().findViewById(R.id.lanvotec_login_landing_sns_list);
        assertEquals(1, grid.getAdapter().getCount());
        assertSame(landing, click(click(landing, R.id.lanvotec_login_landing_register), R.id.lanvotec_simpletitlebar_left));
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void aSecondFailedSecurityCheckShowsBothTriesUsed() throws Exception {
        logIn("alice", "secret1");
        LoginManager.logout();
        SecureAuthenticationPage check = (SecureAuthenticationPage) click(meTab(), R.id.lanvotec_login_local_info_button);
        waitFor(server, "user/account/login_by_platform_game_query");
        check.avatarGrid.performItemClick(null, (indexOfGame(check, "1001") + 1) % 8, 0);
        check = (SecureAuthenticationPage) click(click(check, R.id.lanvotec_secure_authentication_ok),
                R.id.lanvotec_secure_authentication_failed_again);
        check.avatarGrid.performItemClick(null, (indexOfGame(check, "1001") + 1) % 8, 0);
        KTContainer locked = click(check, R.id.lanvotec_secure_authentication_ok);
        assertEquals("Verification failed: 2 of 2 attempts used",
                text(locked, R.id.lanvotec_secure_authentication_failed_textview));
    }

    @Test
    public void theLandingPageInEachLayoutLeadsToItsLogin() throws Exception {
        // phone mode: registration and login by phone number
        Locale.setDefault(Locale.CHINA);
        try {
            KTContainer register = click(meTab(), R.id.lanvotec_login_landing_register);
            assertTrue(String.valueOf(register), register instanceof PhoneRegisterPage);
            click(register, R.id.lanvotec_phone_retrievepwd_countrycode);
            clickPopupText("China( +86 )");
            type(register, R.id.lanvotec_phoneregister_phonenumber, "13900001111");
            click(register, R.id.lanvotec_phoneregister_get_verifycode);
            waitFor(server, "service/sms/verifycode");
            type(register, R.id.lanvotec_phoneregister_verifycode,
                    server.state.getJSONArray("sms").getJSONObject(0).getString("code"));
            type(register, R.id.lanvotec_phoneregister_password, "secret7");
            ExampleStart.screenshot(window, "acca-phone-register");
            // Phone registration logs in at once and goes on to profile completion.
            assertTrue(click(register, R.id.lanvotec_phoneregister_register) instanceof CompleteProfilePage);
            assertEquals("13900001111", LoginManager.getLoginUser().phoneNumber);
            LoginManager.logout();

            // openLogin is used from here on: the game's own login request shows the landing page.
            KTContainer login = click(openLogin(), R.id.lanvotec_login_landing_login);
            assertTrue(String.valueOf(login), login instanceof PhoneLoginPage);
            click(login, R.id.lanvotec_phone_retrievepwd_countrycode);
            clickPopupText("China( +86 )");
            type(login, R.id.lanvotec_phonelogin_phonenumber, "13812345678");
            type(login, R.id.lanvotec_phonelogin_password, "secret3");
            click(login, R.id.lanvotec_phonelogin_login);
            assertEquals("carol", LoginManager.getLoginUser().nickname);
            LoginManager.logout();
        } finally {
            Locale.setDefault(Locale.US);
        }

        // the game remembers logins (SSO): the page offers to log the game's user in again
        LoginManager.setSsoEnabled(true);
        try {
            // Before any game login there is no relogin view at all, so findViewById returns null.
            assertNull(openLogin().getView().findViewById(R.id.lanvotec_game_relogin));
            // Logging in a game user lets the landing page offer to log that user in again after
            // logout.
            KTAccountManager.loginGameUser("player-9", false, null);
            waitFor(server, "user/account/login_by_game");
            LoginManager.logout();
            KTContainer sso = openLogin();
            assertEquals(View.VISIBLE, sso.getView().findViewById(R.id.lanvotec_game_relogin).getVisibility());
            // This landing page sits in the latest dialog, not in the community window.
            ExampleStart.screenshot(ShadowDialog.getLatestDialog(), "acca-landing-sso");
            click(sso, R.id.lanvotec_game_relogin);
            assertEquals("player-9", LoginManager.getLoginUser().gameUserId);
            LoginManager.logout();
        } finally {
            LoginManager.setSsoEnabled(false);
        }

        // a channel the game names: one button logs in through it
        Tools.setChannel(KTPluginSignIn.NAME);
        // The channel and the plugin's user are static settings; finally resets both.
        KTPluginSignIn.setUser(new KTSNSUser("sns-77", KTPluginSignIn.NAME, "Hana", 2, "Oslo", null, null));
        try {
            KTContainer channel = openLogin();
            ExampleStart.screenshot(ShadowDialog.getLatestDialog(), "acca-landing-channel");
            click(channel, R.id.lanvotec_login_channel_imageview_textview);
            waitFor(server, "user/account/login_register_by_sns");
            assertEquals(KTPluginSignIn.NAME, LoginManager.getLoginUser().snsType);
        } finally {
            Tools.setChannel(null);
            KTPluginSignIn.setUser(null);
        }
    }

    /**
     * Index 4 is the Me tab's place in the community window.
     */
    private KTContainer meTab() {
        return ExampleStart.tapTab(window, 4);
    }

    /** The game asks for a login: the landing page (past the saved accounts, if any). */
    private static KTContainer openLogin() {
        // Twenty idle turns give the overlay time to show before its top page is read.
        KTAccountManager.login(true, -1, null);
        for (int i = 0; i < 20; i++) {
            ExampleStart.idle();
        }
        KTContainer page = OverlayController.getPage().getTopPage();
        // Skips the saved-account page so callers always get the landing page.
        return page instanceof LocalUserLoginPage ? click(page, R.id.lanvotec_login_other_account_button) : page;
    }

    /**
     * Searches the first eight games by id and fails the test if none match; callers rely on the
     * grid showing eight.
     */
    private static int indexOfGame(SecureAuthenticationPage check, String gameId) {
        for (int i = 0; i < 8; i++) {
            if (check.verifyData.getGames().get(i).id.equals(gameId)) {
                return i;
            }
        }
        throw new AssertionError("the game played is not shown");
    }

    /** The colours of the games' icons in the security check, once they have loaded. */
    private static Set<Integer> iconColours(SecureAuthenticationPage check) {
        // Builds each icon view once, so the same ImageViews are polled while their images load.
        ArrayList<ImageView> icons = new ArrayList<ImageView>();
        for (int i = 0; i < 8; i++) {
            icons.add((ImageView) check.avatarGrid.getAdapter().getView(i, null, check.avatarGrid)
                    .findViewById(R.id.lanvotec_secure_authentication_gameicon));
        }
        Set<Integer> colours = new HashSet<Integer>();
        // Polls for up to 300 idle turns, recounting from scratch each time, until eight distinct
        // centre colours appear; icons that never load or share a colour leave the set smaller.
        for (int wait = 0; wait < 300 && colours.size() < 8; wait++) {
            ExampleStart.idle();
            colours.clear();
            for (ImageView icon : icons) {
                if (icon.getDrawable() instanceof BitmapDrawable) {
                    Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
                    // Centre pixel: for a 64 by 64 bitmap this samples (32, 32).
                    colours.add(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
                }
            }
        }
        return colours;
    }

    /** Logs in through the login pages (the Me tab's landing page). */
    private void logIn(String name, String password) {
        KTContainer me = meTab();
        KTContainer login = click(me, R.id.lanvotec_login_landing_login);
        type(login, R.id.lanvotec_usernamelogin_username, name);
        type(login, R.id.lanvotec_usernamelogin_password, password);
        click(login, R.id.lanvotec_usernamelogin_login);
        // Fails here if the login did not happen, rather than in a later step.
        assertNotNull(LoginManager.getLoginUser());
    }

    static String text(KTContainer page, int id) {
        // Assumes the view with this id is a TextView; anything else throws ClassCastException.
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** Taps the item showing this text in the pop-up on top. */
    static void clickPopupText(String label) {
        // Searches the latest pop-up's views for a TextView whose text matches exactly.
        View item = findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), label);
        assertNotNull("no " + label + " in the pop-up", item);
        // The matching text may sit inside a clickable row, so this climbs the parents until one
        // has a click listener.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        ExampleStart.idle();
    }

    static void clickPopupView(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        ExampleStart.idle();
    }

    static View findText(View view, String label) {
        // contentEquals compares against the CharSequence getText returns, styled or not, without
        // converting it first.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * setText fires the field's text watchers as typing would; the idle lets their posted work
     * run.
     */
    static void type(KTContainer page, int id, String text) {
        ((TextView) page.getView().findViewById(id)).setText(text);
        ExampleStart.idle();
    }

    /** Taps the view like a person and returns the page shown after it. */
    static KTContainer click(KTContainer page, int id) {
        View view = page.getView().findViewById(id);
        // Fails with the view id when the page has no such view.
        assertNotNull("no view " + id, view);
        // a person's taps are seconds apart; the pages ignore taps in quick succession
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        // A hundred idle turns let animations and posted work finish before the top page is read.
        for (int i = 0; i < 100; i++) {
            ExampleStart.idle();
        }
        // Returns whatever page is on top, which is the same page when the tap did not navigate.
        return OverlayController.getPage().getTopPage();
    }

    static void waitFor(StandInServer server, String path) {
        // Idles until the server has seen a call to path, for at most 300 turns; a timeout does
        // not fail here, so the assertions that follow catch it.
        for (int i = 0; i < 300 && server.lastCall(path) == null; i++) {
            ExampleStart.idle();
        }
        // Thirty more turns let the app handle the server's reply.
        for (int i = 0; i < 30; i++) {
            ExampleStart.idle();
        }
    }
}
