/*
 * Tests GooglePlayAgent's pay flow. After init and an idle step, a pay for item 1 at 600 is not
 * answered until the purchase result comes back through PayManager.onActivityResult with request
 * code 10001 and RESULT_CANCELED. That answer has result 1, pay code "coins_60" and the failure
 * reason. Item 7 is unknown and is answered -3 without that round trip.
 */
package com.lanreLio.PayAgents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanreLio.PayManager;
import com.lanreLio.PayParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayAgentTest {
    private final List<PayParams> results = new ArrayList<PayParams>();

    @Test
    public void purchaseScreenClosedUnpaidFailsThePayAndAnUnknownItemHasItsOwnCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GooglePlayAgent agent = new GooglePlayAgent();
        agent.init(activity);
        shadowOf(Looper.getMainLooper()).idle();

        agent.pay(activity, new PayParams(activity, 1, 600, null, null, results::add));
        // No answer before the purchase screen returns, so the callback must come only through
        // onActivityResult.
        assertEquals(0, results.size());
        // The Play purchase screen returns to the host, which hands its result to PayManager.
        PayManager.getInstance().onActivityResult(activity, 10001, Activity.RESULT_CANCELED, null);
        agent.pay(activity, new PayParams(activity, 7, 600, null, null, results::add));

        assertEquals(1, results.get(0).getPayResult());
        assertEquals("coins_60", results.get(0).getPayCode());
        // The reason is compared exactly, so changing the agent's message text fails this test.
        assertEquals("支付失败", results.get(0).getReason());
        assertEquals(-3, results.get(1).getPayResult());
    }
}
