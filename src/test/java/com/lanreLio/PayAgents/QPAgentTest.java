/*
 * Tests QPAgent's mapping of order statuses to pay results. Purchase.getInstance().answerNextOrder
 * sets the status the next order gets. @Before initialises the agent and drains the main looper;
 * pay sends one PayParams and drains it again so the callback lands in results. The first test
 * maps a cancelled order to result 2 with reason code 401 and the item's description, and a known
 * id at a mismatched price to -3. The second maps an already-paid order to result 0 with a trade
 * id, and a later order to 1 with NOT_PAID as its reason code.
 */
package com.lanreLio.PayAgents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.purchase.Purchase;
import com.lanreLio.PayParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QPAgentTest {
    private final List<PayParams> results = new ArrayList<PayParams>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final QPAgent agent = new QPAgent();

    @Before
    public void initAgent() {
        agent.init(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pay(int payId, int payPrice) {
        agent.pay(activity, new PayParams(activity, payId, payPrice, "", null, results::add));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelledPayReachesTheCallbackWithItsReasonCode() {
        Purchase.getInstance().answerNextOrder(Purchase.ORDER_CANCELLED);
        // Item 2 at 3000 is a known fee item, so the queued cancel status applies to it.
        pay(2, 3000);
        // Item 1 costs 600: the same id at another price is no fee item.
        pay(1, 3000);

        assertEquals(2, results.get(0).getPayResult());
        assertEquals("401", results.get(0).getReasonCode());
        assertEquals("330 coins", results.get(0).getPayDesc());
        assertEquals(-3, results.get(1).getPayResult());
    }

    @Test
    public void carrierStatusCodesGiveThePayResults() {
        Purchase.getInstance().answerNextOrder(Purchase.ORDER_ALREADY_PAID);
        pay(1, 600);
        // The queued status covers only the next order, so this second pay gets the default
        // answer, NOT_PAID.
        pay(1, 600);

        assertEquals(0, results.get(0).getPayResult());
        assertEquals("trade-30000000000001", results.get(0).getTradeId());
        assertEquals(1, results.get(1).getPayResult());
        assertEquals(String.valueOf(Purchase.NOT_PAID), results.get(1).getReasonCode());
    }
}
