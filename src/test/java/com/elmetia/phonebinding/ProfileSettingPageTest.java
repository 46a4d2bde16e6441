/*
 * Walks alice through most rows of the profile settings page in one test. Each step is checked
 * against server state or the game's preferences. The test starts its own server and turns on
 * SdkConfig.privacyEnabled. The finally block undoes both, along with the window and login,
 * because these are statics shared with later tests.
 */
package com.elmetia.phonebinding;

import static com.elmetia.phonebinding.Player.find;
import static com.elmetia.phonebinding.Player.tap;
import static com.elmetia.phonebinding.Player.tapLink;
import static com.elmetia.phonebinding.Player.tapMenu;
import static com.elmetia.phonebinding.Player.text;
import static com.elmetia.phonebinding.Player.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.elmetia.chat.ui.BlockedUsersPage;
import com.elmetia.core.SdkConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.sdk.R;
import com.elmetia.standin.AccountRoutes;
import com.elmetia.standin.StandInServer;
import com.lanvotec.util.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingPageTest {

    @Test
    public void aPlayerSetsGenderResendsTheMailReadsTheTermsSwitchesAndLogsOut() throws Exception {
        StandInServer server = new StandInServer().start();
        SdkConfig.privacyEnabled = true; // the game shows the privacy rows
        try {
            // Marks the email as not yet active before login. find returns the record the server
            // itself holds, so later reads of alice see what the server wrote.
            JSONObject alice = AccountRoutes.find(server, "user_id", "1001").put("email_active", 0);
            Player player = new Player(server).openMeTab("alice", "secret1");
            tap(R.id.kt_profile);

            tap(R.id.lanvotec_profile_setting_gender_layout);
            tapMenu("Male");
            // The server stores the gender as 1 for the Male choice, while the row shows the menu
            // title.
            assertEquals(1, alice.getInt("gender"));
            assertEquals("Male", text(R.id.lanvotec_profile_setting_gender));

            // A second tap within the wait is refused with a toast, so the outbox holds only the
            // first mail.
            tapLink(R.id.lanvotec_profile_setting_send_email, "Resend verification email");
            assertEquals("Verification email sent", ShadowToast.getTextOfLatestToast());
            tapLink(R.id.lanvotec_profile_setting_send_email, "Resend verification email");
            assertEquals("Please wait 5 minutes before sending another email", ShadowToast.getTextOfLatestToast());
            assertEquals(1, server.state.getJSONObject("profile").getJSONArray("outbox").length());

            // One tap sets kt_receive_new_status to false. The read defaults to true, so a key
            // that was never written fails the check.
            tap(R.id.lanvotec_profile_setting_is_always_send_messige);
            assertFalse(PreferenceHelper.getPreferences(player.game).getBoolean("kt_receive_new_status", true));

            // Each detour is left with transitionToPage and null targets, which returns to the
            // settings page before the next row is tapped.
            tap(R.id.lanvotec_profile_setting_privacypolicy_layout);
            assertTrue(top() instanceof com.elmetia.core.ui.TermsDialog);
            ((com.elmetia.page.BasePage) top()).transitionToPage(player.game, null, null);

            tap(R.id.lanvotec_profile_setting_privacy_linearlayout);
            assertTrue(top() instanceof BlockedUsersPage);
            ((com.elmetia.page.BasePage) top()).transitionToPage(player.game, null, null);

            tap(R.id.lanvotec_profile_setting_is_always_play_sound); // off, then settings again
            ((com.elmetia.page.BasePage) top()).transitionToPage(player.game, null, null);
            // Reopening settings builds the page again, so the unchecked box shows the sound
            // setting was kept, not just the old view's state.
            tap(R.id.kt_profile);
            assertFalse(((CheckBox) find(R.id.lanvotec_profile_setting_is_always_play_sound)).isChecked());

            tap(R.id.lanvotec_profile_button_logout); // an email and a password: no warning
            assertFalse(LoginManager.isLoggedIn());
        } finally {
            Player.close();
            // Reset by hand because privacyEnabled is a static that would carry over into other
            // test classes.
            SdkConfig.privacyEnabled = false;
            server.stop();
        }
    }
}
