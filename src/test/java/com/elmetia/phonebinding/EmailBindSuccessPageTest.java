/*
 * A player opens the Me tab, goes to profile settings, taps the email row, types an address and
 * confirms. The success page must show that address, and the server's account record and outbox
 * must both hold it. Confirming again returns to settings, where the address is shown as
 * unverified and the resend row is visible. The Player helpers act on whichever page is on top.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailBindSuccessPageTest {

    @Test
    public void aPlayerBindsAnEmailFromSettingsAndItShowsAsBound() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            new Player(server).openMeTab("carol", "secret3");
            tap(R.id.kt_profile);
            // Before binding, the status reads "Not bound".
            assertEquals("Not bound", text(R.id.lanvotec_profile_setting_email_status));

            tap(R.id.lanvotec_profile_setting_email_linearlayout);
            type(R.id.lanvotec_user_change_edit_one, "carol@example.com");
            tap(R.id.lanvotec_confrim);
            assertTrue(top() instanceof EmailBindSuccessPage);
            assertEquals("carol@example.com", text(R.id.lanvotec_title_describe));
            // Account 1003 is the one logged in. The address must reach both its server record and
            // the first outbox mail.
            JSONObject carol = AccountRoutes.find(server, "user_id", "1003");
            assertEquals("carol@example.com", carol.getString("email"));
            JSONArray outbox = server.state.getJSONObject("profile").getJSONArray("outbox");
            assertEquals("carol@example.com", outbox.getJSONObject(0).getString("to"));

            tap(R.id.lanvotec_confrim);
            assertTrue(top() instanceof ProfileSettingPage);
            // Back on settings, the status shows the bound address as unverified, and the row for
            // sending the mail again becomes visible.
            assertEquals("carol@example.com (unverified)", text(R.id.lanvotec_profile_setting_email_status));
            assertEquals(View.VISIBLE, find(R.id.lanvotec_profile_setting_send_email_linearlayout).getVisibility());
        } finally {
            Player.close();
            server.stop();
        }
    }
}
