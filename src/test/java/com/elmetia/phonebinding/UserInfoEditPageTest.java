/*
 * Runs three edits in order from carol's settings page: password, nickname and username. Each one
 * opens the same edit form, types into its fields and confirms. The test then checks both the
 * settings row and the record carol, which the server updates in place. The username step first
 * tries a name that is too short to see it refused, then retries in the same open form.
 */
package com.elmetia.phonebinding;

import static com.elmetia.phonebinding.Player.find;
import static com.elmetia.phonebinding.Player.tap;
import static com.elmetia.phonebinding.Player.text;
import static com.elmetia.phonebinding.Player.top;
import static com.elmetia.phonebinding.Player.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elmetia.sdk.R;
import com.elmetia.standin.AccountRoutes;
import com.elmetia.standin.StandInServer;
import com.lanvotec.util.PasswordHasher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoEditPageTest {

    @Test
    public void aPlayerChangesPasswordNicknameAndOnceTheUsernameFromSettings() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            new Player(server).openMeTab("carol", "secret3");
            tap(R.id.kt_profile);
            assertTrue(top() instanceof ProfileSettingPage);
            JSONObject carol = AccountRoutes.find(server, "user_id", "1003");

            tap(R.id.lanvotec_profile_setting_pass_linearlayout);
            // The old password goes in the first field and the new one in the second. The server
            // keeps only the hash.
            type(R.id.lanvotec_user_change_edit_one, "secret3");
            type(R.id.lanvotec_user_change_edit_two, "secret9");
            tap(R.id.lanvotec_confrim);
            assertEquals("Updated", ShadowToast.getTextOfLatestToast());
            assertEquals(PasswordHasher.hash("secret9"), carol.getString("password_hash"));
            // After a password change the flow returns to settings, so the next row can be tapped
            // directly.
            assertTrue(top() instanceof ProfileSettingPage);

            tap(R.id.lanvotec_profile_setting_nickname_linearlayout);
            type(R.id.lanvotec_user_change_edit_one, "Caroline");
            tap(R.id.lanvotec_confrim);
            assertEquals("Caroline", carol.getString("nickname"));
            assertEquals("Caroline", text(R.id.lanvotec_profile_setting_nickname));

            tap(R.id.lanvotec_profile_setting_username_linearlayout);
            // Two characters is below the minimum the toast names. The form stays open, so the
            // field is simply typed again.
            type(R.id.lanvotec_user_change_edit_one, "ab");
            tap(R.id.lanvotec_confrim);
            assertEquals("Username: 3 to 20 letters or digits", ShadowToast.getTextOfLatestToast());
            type(R.id.lanvotec_user_change_edit_one, "carol99");
            tap(R.id.lanvotec_confrim);
            // The new name is stored under newusername, and the row's edit icon is hidden
            // afterwards.
            assertEquals("carol99", carol.getString("newusername"));
            assertEquals("carol99", text(R.id.lanvotec_profile_setting_username));
            assertEquals(View.GONE, find(R.id.lanvotec_profile_setting_username_icon).getVisibility());
        } finally {
            Player.close();
            server.stop();
        }
    }
}
