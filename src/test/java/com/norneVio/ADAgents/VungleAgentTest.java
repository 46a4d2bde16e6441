/*
 * Checks VungleAgent's rewarded-video flow against VunglePub: with no ad given, a load leaves the
 * status unknown and opening reports failure; after giveAd, the next load succeeds, opening
 * reports success and the item ends closed. The open listener collects each success flag in order.
 */
package com.norneVio.ADAgents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.vungle.publisher.VunglePub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VungleAgentTest {

    @Test
    public void rewardedVideoWithoutFillFailsThenAGivenAdRewardsOnce() {
        final List<Boolean> opens = new ArrayList<Boolean>();
        ADParam.OpenListener listener = (param, success) -> opens.add(success);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VungleAgent agent = new VungleAgent();
        agent.init(activity);
        agent.loadAdSource(new ADSourceParam("vungle-app-1"));

        ADParam first = new ADParam(1, listener);
        agent.loadVideo(first);
        // No ad has been given yet, so the load stays unknown rather than failing.
        assertEquals(ADParam.ADItemStaus_LoadUnknow, first.getStatus());
        agent.openVideo(first);
        // Opening an item that never loaded reports failure at once, before any looper idling.
        assertEquals(false, opens.get(0));

        ADParam second = new ADParam(2, listener);
        agent.loadVideo(second);
        VunglePub.getInstance().giveAd();
        // Idled so callbacks queued on the main looper run before the status is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ADParam.ADItemStaus_LoadSuccess, second.getStatus());
        agent.openVideo(second);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, opens.size());
        assertEquals(true, opens.get(1));
        // Exactly one more open result arrived, and after the show the item is marked closed.
        assertEquals(ADParam.ADItemStaus_Closed, second.getStatus());
    }
}
