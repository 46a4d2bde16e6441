/*
 * Tests AliPayAgent's answers through the PayParams callback, which appends each answered
 * PayParams to results in order. After init, a known item (id 1 at price 600) is answered with
 * result 1, its pay code and an unpaid reason, while the unknown id 9 gets -3. Paying before init
 * is refused with -2 and leaves the agent initialised.
 */
package com.lanreLio.PayAgents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanreLio.PayParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AliPayAgentTest {
    private final List<PayParams> results = new ArrayList<PayParams>();
    /**
     * Built per test instance, so each test gets its own activity and its own results list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private PayParams params(int payId, int payPrice) {
        return new PayParams(activity, payId, payPrice, null, "player-7", results::add);
    }

    @Test
    public void payIsAnsweredUnpaidAndAnUnknownItemHasItsOwnCode() {
        AliPayAgent agent = new AliPayAgent();
        agent.init(activity);

        agent.pay(activity, params(1, 600));
        // The first answer is delivered through the main looper; the second pay is checked without
        // idling, so its -3 must arrive at once.
        shadowOf(Looper.getMainLooper()).idle();
        agent.pay(activity, params(9, 600));

        assertEquals(2, results.size());
        assertEquals(1, results.get(0).getPayResult());
        assertEquals("ali_coins_60", results.get(0).getPayCode());
        assertEquals("unpaid: no AliPay here", results.get(0).getReason());
        assertEquals(-3, results.get(1).getPayResult());
    }

    @Test
    public void payBeforeInitIsRefusedAndInitialises() {
        AliPayAgent agent = new AliPayAgent();

        agent.pay(activity, params(1, 600));

        // Read without idling, so the refusal before init must be answered at once.
        assertEquals(-2, results.get(0).getPayResult());
        assertEquals(true, agent.isInited());
    }
}
