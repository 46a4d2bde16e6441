/*
 * Drives the topic screens end to end against a local server through TopicSteps. It signs in,
 * opens topic 2, picks Report from the item menu, selects "Abuse" and submits. It then checks the
 * loading indicator, the report record stored by the server and the page that follows.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportPageTest {

    @Test
    public void aReportOfATopicReachesTheServerAndShowsItsResult() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            TopicSteps s = new TopicSteps(server);
            s.openTopicsTab("alice", "secret1");
            s.openTopic("2");
            s.tap(s.find(R.id.kt_item_menu));
            s.pick("Report");
            assertTrue(s.top() instanceof ReportPage);
            ReportPage report = (ReportPage) s.top();
            s.tap(TopicSteps.withText(s.find(R.id.lanvotec_topic_report_select_lv), "Abuse"));
            // Two seconds of main-looper time run any delayed tasks after the selection, before
            // the submit tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            s.find(R.id.lanvotec_topic_reportbutton).performClick();
            // the indicator shows while the report is sent, and goes once the answer is in
            assertTrue(report.isLoading());
            // This runs the pending work until the server's answer is handled, which is what
            // clears the indicator.
            s.idle();
            assertFalse(report.isLoading());
            // The server stores each received report in its "reports" array, and the first entry
            // must carry the topic id "2" and the signed-in user's id.
            assertEquals("{\"type\":1,\"type_id\":\"2\",\"rtype\":\"2\",\"user_id\":\"1001\"}",
                    server.state.getJSONArray("reports").get(0).toString());
            assertTrue(s.top() instanceof ReportResultPage);
        } finally {
            // A fresh TopicSteps is used so that cleanup still runs even if building or using the
            // first one failed.
            new TopicSteps(server).close();
            server.stop();
        }
    }
}
