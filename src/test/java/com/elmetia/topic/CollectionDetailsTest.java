/*
 * Drives the game-facing call ElmeTia.showCollection from a logged-out, not-ready SDK. It opens
 * collection 7 and checks two things: the page asked the server for that collection's detail, and
 * CollectionDetailsController is the overlay's top page.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elmetia.core.ui.OverlayController;
import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionDetailsTest {

    @Test
    public void theGameOpensACollectionPageWhichFetchesItsDetail() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            LoginManager.logout();
            // Resets these statics so the launch starts the SDK from scratch.
            com.elmetia.model.KTBaseInfo.sdkReady = false;
            ExampleStart.launch(server);
            ElmeTia.showCollection(7, 2, false);
            Dialog window = ExampleStart.waitForWindow();
            PostTopicTest.idle(50);
            ExampleStart.screenshot(window, "collection-7");
            assertEquals("7", server.lastCall("game/collection/detail").param("collection_id"));
            // getPage().getTopPage() is the page currently shown in the overlay's stack.
            assertTrue(OverlayController.getPage().getTopPage() instanceof CollectionDetailsController);
        } finally {
            // Dismisses the window and stops the server even when an assertion above fails.
            PostTopicTest.close(server);
        }
    }
}
