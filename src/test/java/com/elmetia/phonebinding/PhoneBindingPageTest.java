package com.elmetia.phonebinding;

import static com.elmetia.phonebinding.Player.tap;
import static com.elmetia.phonebinding.Player.text;
import static com.elmetia.phonebinding.Player.top;
import static com.elmetia.phonebinding.Player.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.sdk.R;
import com.elmetia.standin.AccountRoutes;
import com.elmetia.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PhoneBindingPageTest {

    @Test
    public void aPlayerInChinaBindsAPhoneWithTheSmsCodeAndItShowsAsBound() throws Exception {
        StandInServer server = new StandInServer().start();
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.CHINA); // accounts are bound to a phone number in China
        try {
            new Player(server).openMeTab("alice", "secret1");
            tap(R.id.kt_profile);
            tap(R.id.lanvotec_settings_phonebinding_container);
            assertTrue(top() instanceof PhoneBindingPage);
            type(R.id.lanvotec_phonebinding_number, "13900001111");
            tap(R.id.lanvotec_phonebinding_done);

            assertTrue(top() instanceof PhoneBindingVerifyCodePage);
            assertEquals("139****1111", text(R.id.kt_title_describe_phone));
            type(R.id.lanvotec_phonebinding_verifycode, lastSms(server).getString("code"));
            tap(R.id.lanvotec_phonebinding_done);

            assertEquals("13900001111", lastSms(server).getString("phone_number"));
            JSONObject alice = AccountRoutes.find(server, "user_id", "1001");
            assertEquals("13900001111", alice.getString("phone_number"));
            assertTrue(top() instanceof ProfileSettingPage);
            assertEquals("13900001111", text(R.id.lanvotec_settings_phonebinding_status));
        } finally {
            Locale.setDefault(before);
            Player.close();
            server.stop();
        }
    }

    private static JSONObject lastSms(StandInServer server) throws Exception {
        org.json.JSONArray sms = server.state.getJSONArray("sms");
        return sms.getJSONObject(sms.length() - 1);
    }
}
