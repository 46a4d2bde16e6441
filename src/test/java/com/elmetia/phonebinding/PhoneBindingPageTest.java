/*
 * Drives the phone-binding flow under Robolectric against a local StandInServer. Each test logs in
 * a different way and reaches the settings' phone row through enterNumberAndCode. It then finishes
 * the flow on whichever page follows the code. The SMS code is never written into the test:
 * lastSms reads the newest entry the server recorded and types its code back. The default locale
 * is switched for every test and put back afterwards, and Player.close and server.stop undo the
 * static window and login.
 */
package com.elmetia.phonebinding;

import static com.elmetia.phonebinding.Player.tap;
import static com.elmetia.phonebinding.Player.text;
import static com.elmetia.phonebinding.Player.top;
import static com.elmetia.phonebinding.Player.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.login.LoginManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.sdk.R;
import com.elmetia.standin.AccountRoutes;
import com.elmetia.standin.StandInServer;
import com.lanvotec.util.PasswordHasher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PhoneBindingPageTest {

    /**
     * Read when JUnit builds the instance, which it does for every test, so stop restores whatever
     * locale was set before this test changed it.
     */
    private final Locale before = Locale.getDefault();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer().start();
        Locale.setDefault(Locale.CHINA); // accounts are bound to a phone number in China
    }

    @After
    public void stop() {
        // Player.close runs before server.stop, so dismissing the window and logging out happen
        // while the server is still running.
        Locale.setDefault(before);
        Player.close();
        server.stop();
    }

    @Test
    public void aPlayerInChinaBindsAPhoneWithTheSmsCodeAndItShowsAsBound() throws Exception {
        // The username login gives the account with user_id 1001. The helper leaves the
        // verify-code page on top with the code already typed, and done submits it.
        enterNumberAndCode(() -> LoginManager.loginWithUsername("alice", "secret1", null));
        assertTrue(top() instanceof PhoneBindingVerifyCodePage);
        tap(R.id.lanvotec_phonebinding_done);

        // The number the SMS went to and the number stored on the account must both match. The
        // status row then shows the full number, not the masked form from the verify page.
        assertEquals("13900001111", lastSms(server).getString("phone_number"));
        JSONObject alice = AccountRoutes.find(server, "user_id", "1001");
        assertEquals("13900001111", alice.getString("phone_number"));
        assertTrue(top() instanceof ProfileSettingPage);
        assertEquals("13900001111", text(R.id.lanvotec_settings_phonebinding_status));
    }

    @Test
    public void theGamesOwnUserBindsAPhoneAndSetsTheAccountsFirstPassword() throws Exception {
        // A game-user login, so the account is found by login_user_id below rather than by
        // user_id.
        enterNumberAndCode(() -> KTAccountManager.loginGameUser("player-7", false, null));
        assertTrue(top() instanceof PhoneBindingResetPasswordPage); // the account has no password yet
        type(R.id.lanvotec_phonebinding_password, "newpass1");
        tap(R.id.lanvotec_phonebinding_done);

        JSONObject player = AccountRoutes.find(server, "login_user_id", "player-7");
        assertEquals("13900001111", player.getString("phone_number"));
        // The server keeps only a hash, so the expected value is computed with the same
        // PasswordHasher.
        assertEquals(PasswordHasher.hash("newpass1"), player.getString("password_hash"));
        assertTrue(top() instanceof ProfileSettingPage);
        assertEquals("13900001111", text(R.id.lanvotec_settings_phonebinding_status));
    }

    /** Logs in as logIn does, enters 13900001111 on the settings' phone row, then the SMS code sent to it. */
    private void enterNumberAndCode(Runnable logIn) throws Exception {
        // openMeTab closes any earlier window, relaunches the game and waits for the login before
        // opening the Me tab. kt_profile then opens the settings page.
        new Player(server).openMeTab(logIn);
        tap(R.id.kt_profile);
        tap(R.id.lanvotec_settings_phonebinding_container);
        assertTrue(top() instanceof PhoneBindingPage);
        type(R.id.lanvotec_phonebinding_number, "13900001111");
        tap(R.id.lanvotec_phonebinding_done);

        // The verify page hides the middle digits: 13900001111 shows as 139****1111.
        assertEquals("139****1111", text(R.id.kt_title_describe_phone));
        // Types the code without submitting it, so the caller can check which page is on top
        // first.
        type(R.id.lanvotec_phonebinding_verifycode, lastSms(server).getString("code"));
    }

    /**
     * Returns the newest SMS the server recorded. It throws a JSONException when none was sent,
     * because index -1 has no value.
     */
    private static JSONObject lastSms(StandInServer server) throws Exception {
        org.json.JSONArray sms = server.state.getJSONArray("sms");
        return sms.getJSONObject(sms.length() - 1);
    }
}
