/*
 * Reports bob from his profile, which is reached through alice's Likes list. The test checks the
 * exact report the server received and that the result page follows. The path to the profile and
 * the menu button repeat the steps of UserProfilePageTest.
 */
package com.elmetia.phonebinding;

import static com.elmetia.phonebinding.Player.findText;
import static com.elmetia.phonebinding.Player.tap;
import static com.elmetia.phonebinding.Player.tapMenu;
import static com.elmetia.phonebinding.Player.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.topic.ReportPage;
import com.elmetia.topic.ReportResultPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserProfileReportTest {

    @Test
    public void aPlayerReportsAnotherPlayerFromTheirProfile() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            new Player(server).openMeTab("alice", "secret1");
            tap(clickable(findText(top().getView(), "Likes")));
            View bob = findText(top().getView(), "bob");
            while (bob.findViewById(R.id.kt_item_avatar) == null) {
                bob = (View) bob.getParent();
            }
            tap(bob.findViewById(R.id.kt_item_avatar));
            assertTrue(top() instanceof UserProfilePage);

            ViewGroup buttons = (ViewGroup) ((BasePage) top()).getTitleBar().findViewById(R.id.lanvotec_title_addbutton);
            tap(buttons.getChildAt(buttons.getChildCount() - 1));
            tapMenu("Report");
            assertTrue(top() instanceof ReportPage);
            // The reason is chosen by its text in the report list, and the report button then
            // sends it.
            tap(clickable(findText(Player.find(R.id.lanvotec_topic_report_select_lv), "Abuse")));
            tap(R.id.lanvotec_topic_reportbutton);

            // The whole JSON string is compared, so key order and value types must match exactly.
            // type_id carries the reported user's id 1002 and user_id the reporter's 1001.
            assertEquals("{\"type\":5,\"type_id\":\"1002\",\"rtype\":\"2\",\"user_id\":\"1001\"}",
                    server.state.getJSONArray("reports").get(0).toString());
            assertTrue(top() instanceof ReportResultPage);
        } finally {
            Player.close();
            server.stop();
        }
    }

    /**
     * Climbs parents until one is clickable. If none is, it fails with an exception once it leaves
     * the view tree.
     */
    private static View clickable(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
