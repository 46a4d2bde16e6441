/*
 * Runs the game-facing share calls in one session with the test account logged in. Sharing topic 2
 * from its title-bar menu leads to RewardListPage. Claiming there must reach RewardCompletePage
 * and mark the server's inbox message as claimed by user 1001. Then shareScreenshot and shareImage
 * must each open the post editor with the title they were given, and the image case must list the
 * image. Each share starts after the previous window is closed.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.GridView;

import com.elmetia.example.ExampleStart;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.standin.InboxRoutes;
import com.elmetia.standin.StandInServer;
import com.lanvotec.plugin.sns.share.KTPluginShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/** The game's share calls (ElmeTia) and the share reward: shared -> reward list -> claim -> done. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareRewardTest {

    @Test
    public void aTopicTheGameShowsIsSharedForItsRewardAndTheGameSharesAScreenshotAndAnImage() throws Exception {
        StandInServer server = new StandInServer().start();
        // Installs a receiver that ignores every status report from the share plugin; finally
        // removes it again.
        KTPluginShare.setReceiver(new KTPluginShare.Receiver() {
            public void onStatus(HashMap<String, Object> status) {
            }
        });
        try {
            final TopicSteps s = new TopicSteps(server);
            s.openTopicsTab("alice", "secret1");
            ElmeTia.showTopic(2, 0, true);
            s.idle();
            // The share entry sits in the menu behind the title bar's child with id 0.
            s.tap(((TopicReplyPage) s.top()).getTitleBar().findViewById(0));
            s.pick("Share");
            // The reward list does not appear at once, so the test polls until it is the top page.
            s.waitFor(new TopicSteps.Check() {
                public boolean done() {
                    return s.top() instanceof RewardListPage;
                }
            });
            // the reward list's claim button
            s.tap(s.find(R.id.kt_action));
            s.waitFor(new TopicSteps.Check() {
                public boolean done() {
                    return s.top() instanceof RewardCompletePage;
                }
            });
            s.screenshot("share-reward-claimed");
            // The server keeps the shared reward under the key "0/2", whose value is an inbox
            // message id. InboxRoutes.find returns that message, and its claimed_by list must
            // start with the player's id.
            String message = server.state.getJSONObject("shared_rewards").getString("0/2");
            assertEquals("1001", InboxRoutes.find(server, message).getJSONArray("claimed_by").getString(0));

            // the game shares a screenshot, then an image of its own: the post page opens with them
            s.close();
            // Only the title is checked for the screenshot share; the window is closed before the
            // next share.
            ElmeTia.shareScreenshot("/sdcard/Pictures/boss.png", "Boss down");
            s.window = ExampleStart.waitForWindow();
            s.idle();
            assertEquals("Boss down", ((EditText) s.find(R.id.lanvotec_createtopic_title)).getText().toString());
            s.close();
            // Writes a blank 64x48 PNG to the cache directory; shareImage takes its path, a title
            // and a second text.
            File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "castle.png");
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ElmeTia.shareImage(image.getPath(), "My castle", "Built it");
            s.window = ExampleStart.waitForWindow();
            s.idle();
            s.screenshot("share-image");
            assertEquals("My castle", ((EditText) s.find(R.id.lanvotec_createtopic_title)).getText().toString());
            // the image and the "add image" cell
            assertEquals(2, ((GridView) s.find(R.id.lanvotec_createtopic_image_group)).getCount());
        } finally {
            // Setting the receiver back to null keeps it from reaching later tests.
            KTPluginShare.setReceiver(null);
            new TopicSteps(server).close();
            server.stop();
        }
    }
}
