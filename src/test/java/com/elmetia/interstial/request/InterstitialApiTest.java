/*
 * Checks the interstitial request path against a StandInServer. A query for the "level_end" point
 * yields an InterstitialAd parsed from the server's data, then a show call and a click call for
 * that ad must each be counted once in the server's stored inbox state. Callbacks arrive only
 * while the looper idles, so the test polls one-element arrays that the callbacks write.
 */
package com.elmetia.interstial.request;

import static org.junit.Assert.assertEquals;

import com.elmetia.example.ExampleStart;
import com.elmetia.model.InterstitialAd;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialApiTest {

    @Test
    public void anInterstitialIsQueriedForItsPointThenItsShowAndClickAreCounted() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            ExampleStart.launch(server);
            // The anonymous callback can only write to a final holder, hence the array. If no ad
            // arrives within 200 rounds, ad[0] stays null and the next assert fails with
            // NullPointerException.
            final InterstitialAd[] ad = new InterstitialAd[1];
            InterstitialApi.query("level_end", new KTNetRequestAdapter() {
                @Override
                public void onFinish(KTNetRequest request, boolean ok, Object result, Object error) {
                    ad[0] = (InterstitialAd) result;
                }
            });
            for (int i = 0; i < 200 && ad[0] == null; i++) {
                ExampleStart.idle();
            }
            assertEquals("11", ad[0].id);
            assertEquals("Try our new game", ad[0].title);
            assertEquals(1, ad[0].stopOnClick);

            // Both requests share one counting adapter, so the wait ends once two finishes arrive
            // in either order. The ok flag is ignored; only the server's stored counters are
            // checked.
            final int[] done = new int[1];
            KTNetRequestAdapter counted = new KTNetRequestAdapter() {
                @Override
                public void onFinish(KTNetRequest request, boolean ok, Object result, Object error) {
                    done[0]++;
                }
            };
            InterstitialApi.show(ad[0].id, "level_end", counted);
            InterstitialApi.click(ad[0].id, "level_end", counted);
            for (int i = 0; i < 200 && done[0] < 2; i++) {
                ExampleStart.idle();
            }
            // Exactly one show and one click on the first stored interstitial means each call
            // reached the server once, no more.
            JSONObject stored = server.state.getJSONObject("inbox").getJSONArray("interstitials").getJSONObject(0);
            assertEquals(1, stored.getInt("shows"));
            assertEquals(1, stored.getInt("clicks"));
        } finally {
            server.stop();
        }
    }
}
