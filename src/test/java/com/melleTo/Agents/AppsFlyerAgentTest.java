/*
 * Drives AppsFlyerAgent against the AppsFlyerLib in stubs, which records events in a list instead
 * of sending them, and checks the names and values three game calls produce. The dev key is put
 * into the app's metadata, and DataTJManager is initialised with the activity before the agent.
 */
package com.melleTo.Agents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.melleTo.DataTJManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerAgentTest {

    @Test
    public void gameEventsReachAppsFlyerAsAfEvents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putString("AppsFlyer_DevKey", "devkey-test");
        // Writing metadata into the package info Robolectric keeps lets the agent read
        // AppsFlyer_DevKey as if it came from the manifest; without a key AppsFlyerLib drops every
        // event.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        // AppsFlyerLib is one shared instance, so its list is cleared before the calls.
        AppsFlyerLib.a().getTrackedEvents().clear();
        DataTJManager.getInstance().init(activity);
        AppsFlyerAgent agent = new AppsFlyerAgent();
        agent.init(activity);

        agent.finishLevel("3", "120");
        agent.failLevel("4", "15");
        agent.buyItem("sword", 2, 6.0);

        List<AppsFlyerLib.TrackedEvent> events = AppsFlyerLib.a().getTrackedEvents();
        assertEquals(3, events.size());
        assertEquals("af_level_achieved", events.get(0).name);
        // The score string 120 arrives as the integer 120; finishLevel and failLevel both log
        // af_level_achieved, with af_success true and false.
        assertEquals(120, events.get(0).values.get("af_score"));
        assertEquals(true, events.get(0).values.get("af_success"));
        assertEquals("af_level_achieved", events.get(1).name);
        assertEquals(false, events.get(1).values.get("af_success"));
        assertEquals("af_buy", events.get(2).name);
        // The item count 2 becomes af_number.
        assertEquals(2, events.get(2).values.get("af_number"));
    }
}
