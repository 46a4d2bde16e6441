/*
 * Sends a baseinfo request through KTNetDefaultDispatcher to a started StandInServer over plain
 * http. The listener stores the JSON reply in a field, while the test pumps the main looper until
 * that field is set. The reply is parsed into KTBaseInfo's static state, and the test checks the
 * server's record of the request, the parsed flags, and that ApiUrls builds http URLs for the
 * server's address. The server is stopped in finally.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.model.KTBaseInfo;
import com.elmetia.standin.StandInServer;
import com.lanvotec.net.JsonResponseParser;
import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {

    /**
     * Written by the listener on the main looper, read by the polling loop; null means no reply
     * yet.
     */
    private JSONObject answer;

    @Test
    public void baseInfoFromTheStandInLoadsOverPlainHttp() throws Exception {
        StandInServer server = new StandInServer().start();
        KTBaseInfo.httpsEnabled = false; // statics outlive other tests' parses in this JVM
        try {
            // The server address must be set before buildUrl is called, so that the request goes
            // to this server.
            ApiUrls.setServer(server.getServerAddress());
            KTNetRequest request = new KTNetRequest();
            request.setUrl(ApiUrls.buildUrl("game/general/baseinfo"));
            request.addParam("ad_version", 1);
            request.setResponseModel(JsonResponseParser.getInstance());
            request.setListener(new KTNetRequestAdapter() {
                @Override
                public void onFinish(KTNetRequest req, boolean success, Object result, Object error) {
                    answer = (JSONObject) result;
                }
            });
            new KTNetDefaultDispatcher().dispatch(request);
            // Polls for up to 500 rounds of 10 ms, about 5 seconds; each round idles the main
            // looper so onFinish can run there. If no answer comes, the parse below throws on
            // null.
            for (int i = 0; i < 500 && answer == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            KTBaseInfo.parse(answer.toString(), 1);

            assertEquals("1", server.lastCall("game/general/baseinfo").param("ad_version"));
            assertTrue(KTBaseInfo.isLoaded());
            assertFalse(KTBaseInfo.testMode);
            assertFalse(KTBaseInfo.httpsEnabled);
            assertTrue(ApiUrls.buildUrl("game/mainpage", 3).startsWith("http://" + server.getServerAddress() + "/3/"));
        } finally {
            server.stop();
        }
    }
}
