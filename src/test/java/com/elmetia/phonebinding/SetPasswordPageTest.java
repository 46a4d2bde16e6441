/*
 * Checks the path of a game-user account, which starts without a password, through email binding.
 * Binding an email sends it on to SetPasswordPage, and both the email and the first password must
 * reach the server record. The try/finally closes the window, logs out and stops the server even
 * when an assertion fails.
 */
package com.elmetia.phonebinding;

import static com.elmetia.phonebinding.Player.tap;
import static com.elmetia.phonebinding.Player.text;
import static com.elmetia.phonebinding.Player.top;
import static com.elmetia.phonebinding.Player.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.open.KTAccountManager;
import com.elmetia.sdk.R;
import com.elmetia.standin.AccountRoutes;
import com.elmetia.standin.StandInServer;
import com.lanvotec.util.PasswordHasher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetPasswordPageTest {

    @Test
    public void theGamesOwnUserBindsAnEmailAndSetsTheAccountsFirstPassword() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            new Player(server).openMeTab(() -> KTAccountManager.loginGameUser("player-9", false, null));
            tap(R.id.kt_profile);
            // The email row opens a form whose first field takes the address and whose confirm
            // button submits it.
            tap(R.id.lanvotec_profile_setting_email_linearlayout);
            type(R.id.lanvotec_user_change_edit_one, "player9@example.com");
            tap(R.id.lanvotec_confrim);

            assertTrue(top() instanceof SetPasswordPage); // the account has no password yet
            // The set-password page repeats the address being bound in its description.
            assertEquals("player9@example.com", text(R.id.lanvotec_title_describe));
            type(R.id.lanvotec_user_change_edit_two, "newpass1");
            tap(R.id.lanvotec_confrim);

            assertTrue(top() instanceof EmailBindSuccessPage);
            // Game users are keyed by login_user_id, not user_id.
            JSONObject player = AccountRoutes.find(server, "login_user_id", "player-9");
            assertEquals("player9@example.com", player.getString("email"));
            assertEquals(PasswordHasher.hash("newpass1"), player.getString("password_hash"));
        } finally {
            Player.close();
            server.stop();
        }
    }
}
