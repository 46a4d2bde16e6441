/*
 * Tests the signature overlay for a video post. It first leaves an editor once, then picks the 20
 * s clip and checks that the offered hint shows the classic signature's nickname background. It
 * opens the signature page, steps through its three styles by advancing the main looper, chooses
 * gold and confirms. The editor must then show gold's background, and the create call must carry
 * gold's name in signdata. nicknameBackground reads the bitmap from a hint's nickname image, and
 * wait advances the main looper's clock by whole seconds.
 */
package com.elmetia.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ui.OverlayController;
import com.elmetia.example.ExampleStart;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.topic.CreateTopicPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoSignaturePageTest {

    @Test
    public void aSignatureChosenOverTheClipShowsInTheEditorAndIsSentWithTheVideo() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            Dialog window = VideoSteps.startAtTheVideoTab(server);
            View decor = window.getWindow().getDecorView();
            // an editor left from its video tool first (its page once kept observing the signature's OK)
            VideoSteps.tap(decor.findViewById(R.id.kt_quick_action), 100);
            // The tab child with id 4 is the editor's video tool, the same one
            // VideoSteps.openPicker taps.
            VideoSteps.tap(decor.findViewById(R.id.kt_tab).findViewById(4), 100);
            window.onBackPressed();
            // Polls up to 100 idle steps until the editor is no longer the top page.
            for (int i = 0; i < 100 && OverlayController.getPage().getTopPage() instanceof CreateTopicPage; i++) {
                ExampleStart.idle();
            }
            VideoSteps.choose(VideoSteps.openPicker(window), 0); // the 20 s one: long enough for a signature
            SignatureManager classic = SignatureHelper.getSignatureByName(VideoSteps.game, "kt_video_signature_classic");
            SignatureManager gold = SignatureHelper.getSignatureByName(VideoSteps.game, "kt_video_signature_gold");
            View offered = decor.findViewById(R.id.kt_create_topic_video_signature_hint_layout_windows);
            // sameAs compares pixels, so the check holds even when the hint holds a different
            // Bitmap with equal content.
            assertTrue(classic.getNicknameBackgroundBitmap().sameAs(nicknameBackground(offered))); // the default: 2nd style

            VideoSteps.tap(offered, 100);
            View page = OverlayController.getPage().getTopPage().getView();
            AdapterView<?> styles = (AdapterView<?>) page.findViewById(R.id.kt_video_signature_vp);
            ViewGroup overlay = (ViewGroup) page.findViewById(R.id.kt_video_signature_play);
            assertEquals(3, styles.getAdapter().getCount()); // none, classic, gold
            // After three seconds of looper time, the overlay's first child must be the classic
            // style's view; position 2 of the adapter is gold.
            wait(3);
            assertSame(classic.getView(), overlay.getChildAt(0));
            styles.performItemClick(null, 2, 2);
            wait(2);
            assertSame(gold.getView(), overlay.getChildAt(0));
            // Confirming returns to the editor, where the chosen style replaces the offer.
            VideoSteps.tap(page.findViewById(R.id.kt_video_signature_layer_selecter_ok), 100);

            View chosen = decor.findViewById(R.id.kt_create_topic_video_signature_hint_layout);
            assertEquals(View.VISIBLE, chosen.getVisibility());
            assertTrue(gold.getNicknameBackgroundBitmap().sameAs(nicknameBackground(chosen)));
            assertFalse(classic.getNicknameBackgroundBitmap().sameAs(nicknameBackground(chosen)));
            ((TextView) decor.findViewById(R.id.lanvotec_createtopic_title)).setText("Signed clip");
            // shown(decor, 1) finds views whose id is the literal 1, the control that sends the
            // post; it is tapped without idling, and the loop then idles up to 500 steps until the
            // confirm call reaches the server.
            VideoSteps.tap(VideoSteps.shown(decor, 1).get(0), 0);
            for (int i = 0; i < 500 && server.lastCall("game/video/confirm") == null; i++) {
                ExampleStart.idle();
            }
            assertEquals("kt_video_signature_gold", server.lastCall("game/video/create/qiniu").param("signdata"));
        } finally {
            VideoSteps.finish(server);
        }
    }

    private static Bitmap nicknameBackground(View hint) {
        ImageView view = (ImageView) hint.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void wait(int seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
