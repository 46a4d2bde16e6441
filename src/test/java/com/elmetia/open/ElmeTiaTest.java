/*
 * Launches the example game against a StandInServer and checks that the base info call was made
 * and sdkReady was set. It taps Community to open the SDK window and counts five tab indicators in
 * it. It then dismisses the window and idles until both ElmeTia and the dialog report hidden.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElmeTiaTest {

    @Test
    public void theGameStartsTheSdkShowsTheWindowWithItsTabsAndDismissesIt() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // Clearing sdkReady first makes this launch fetch base info again instead of reusing a
            // ready state from an earlier test.
            KTBaseInfo.sdkReady = false;
            ExampleGameActivity game = ExampleStart.launch(server);
            assertNotNull(server.lastCall("game/general/baseinfo"));
            assertTrue(KTBaseInfo.sdkReady);

            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            assertTrue(ElmeTia.isShowing());
            // The indicator row is searched from the dialog's decor view, which holds the window's
            // whole content.
            ViewGroup tabs = (ViewGroup) window.getWindow().getDecorView()
                    .findViewById(R.id.lanvotec_tabpage_indicator_parentview);
            assertNotNull(tabs);
            assertEquals(5, tabs.getChildCount());

            ElmeTia.dismiss();
            // Dismissal completes on the looper, so the test idles up to 100 rounds before
            // asserting.
            for (int i = 0; i < 100 && ElmeTia.isShowing(); i++) {
                ExampleStart.idle();
            }
            assertFalse(ElmeTia.isShowing());
            assertFalse(window.isShowing());
        } finally {
            server.stop();
        }
    }
}
