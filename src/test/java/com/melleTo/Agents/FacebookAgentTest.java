/*
 * Checks that FacebookAgent turns game calls into AppEventsLogger events with the expected names,
 * parameters and pay channels. Before each test an activity with FBApplicationId in its metadata
 * initialises the agent, and the shared event list is then cleared so only the calls under test
 * are counted.
 */
package com.melleTo.Agents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookAgentTest {
    private final FacebookAgent agent = new FacebookAgent();
    /**
     * Read once when the test object is built; the asserts rely on the logger adding to this same
     * list.
     */
    private final List<AppEventsLogger.LoggedEvent> events = AppEventsLogger.getLoggedEvents();

    @Before
    public void initAgent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putString("FBApplicationId", "fb-app-1");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        agent.init(activity);
        // Cleared after init, so anything init itself logs is not counted.
        events.clear();
    }

    @Test
    public void gameEventsReachAppEventsUnderTheirMappedNames() {
        agent.startLevel("3");
        agent.failLevel("3", "0");
        agent.useItem("potion", 1, 2.5);
        agent.bonusCoin(50, 4);

        assertEquals("START_LEVEL", events.get(0).name);
        assertEquals("3", events.get(0).parameters.getString("LEVEL"));
        // Each event carries the application id read from the metadata.
        assertEquals("fb-app-1", events.get(0).applicationId);
        assertEquals("FAIL_LEVEL", events.get(1).name);
        assertEquals("WB_USE", events.get(2).name);
        assertEquals("WB_BONUS", events.get(3).name);
    }

    @Test
    public void payTypesMapToChannels() {
        // payCoin with last argument 5 gives PAY_CHANNEL 25 and with 120 gives 70; the indices
        // read show the first payCoin logs purchase then WB_PAY at 0 and 1, the second's channel
        // is read at 3, and payItem's WB_PAY2 at 5 carries channel 1.
        agent.payCoin(6, 60, 5);
        agent.payCoin(6, 60, 120);
        agent.payItem(6, "gem", 1, 6, 30);

        assertEquals("purchase", events.get(0).name);
        assertEquals("WB_PAY", events.get(1).name);
        assertEquals(25, events.get(1).parameters.getInt("PAY_CHANNEL"));
        assertEquals(70, events.get(3).parameters.getInt("PAY_CHANNEL"));
        assertEquals("WB_PAY2", events.get(5).name);
        assertEquals(1, events.get(5).parameters.getInt("PAY_CHANNEL"));
    }
}
