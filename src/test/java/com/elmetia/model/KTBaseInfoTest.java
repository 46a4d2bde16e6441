/*
 * Parses one fixed JSON config into KTBaseInfo's static fields and checks several of them. It then
 * saves to preferences, blanks three fields and reloads, to show those fields come back. The state
 * is static, so other tests in the same run see what this test leaves.
 */
package com.elmetia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KTBaseInfoTest {

    /**
     * One string holds app info, switches, topic categories, report types, function switches, the
     * A/B test and the test mode, so a single parse fills every field checked below.
     */
    private static final String JSON = "{\"s_s\":\"sig\",\"https_mode\":1,"
            + "\"app_info\":{\"game_id\":42,\"app_name\":\"Game\"},"
            + "\"chat_app_key\":\"chat\",\"switches\":{\"cp_icon\":\"on\",\"video\":\"off\"},"
            + "\"topic_config\":{\"category_list\":[{\"id\":3,\"name\":\"News\"}]},"
            + "\"report_types\":[{\"rtype\":\"spam\",\"name\":\"Spam\"}],"
            + "\"function_switches\":{\"show_logo\":1},"
            + "\"ab_test\":{\"role\":\"b\",\"exp_id\":\"e1\"},\"test_mode\":0}";

    @Test
    public void parseSetsStaticsAndPrefsRoundTrip() {
        Context ctx = RuntimeEnvironment.getApplication();
        KTBaseInfo.parse(JSON, 1);
        assertTrue(KTBaseInfo.isLoaded());
        assertEquals(42, KTBaseInfo.gameId);
        assertFalse(KTBaseInfo.httpsEnabled);
        // The switch indices are passed as they stand. With this JSON, 0 and 6 read as on and 3 as
        // off.
        assertTrue(KTBaseInfo.isSwitchOn(0));
        assertFalse(KTBaseInfo.isSwitchOn(3));
        assertTrue(KTBaseInfo.isSwitchOn(6));
        assertEquals("News", KTBaseInfo.categories.get(0).name);
        assertEquals("spam", KTBaseInfo.reportTypes.get(0).getId());
        assertEquals("e1", KTBaseInfo.abTest.expId);
        assertFalse(KTBaseInfo.testMode);

        KTBaseInfo.saveToPrefs(ctx);
        // Only gameId, chatGameKey and categories are reset, so only they prove the reload. Other
        // fields keep their parsed values either way.
        KTBaseInfo.gameId = 0;
        KTBaseInfo.chatGameKey = null;
        KTBaseInfo.categories.clear();
        KTBaseInfo.loadFromPrefs(ctx);
        assertEquals(42, KTBaseInfo.gameId);
        assertEquals("chat", KTBaseInfo.chatGameKey);
        assertEquals(1, KTBaseInfo.categories.size());
    }
}
