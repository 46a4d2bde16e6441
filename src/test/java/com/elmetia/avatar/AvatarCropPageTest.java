/*
 * Walks an avatar change through the UI with native graphics. A logged-in player opens profile
 * settings, picks the only album photo in PhotoPicker and confirms on AvatarCropPage. The test
 * then checks that the head_url stored for the server account, the logged-in user's headUrl and
 * the avatar view all reflect the upload. Bounded idle loops wait for the photo decode and the
 * upload, which run off the main thread.
 */
package com.elmetia.avatar;

import static com.elmetia.phonebinding.Player.find;
import static com.elmetia.phonebinding.Player.tap;
import static com.elmetia.phonebinding.Player.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.elmetia.chat.ui.ChatRun;
import com.elmetia.login.LoginManager;
import com.elmetia.page.BasePage;
import com.elmetia.phonebinding.Player;
import com.elmetia.phonebinding.ProfileSettingPage;
import com.elmetia.sdk.R;
import com.elmetia.standin.AccountRoutes;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarCropPageTest {

    @Test
    public void aPlayerPicksAPhotoCropsItAndItBecomesTheNewAvatar() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // The album is prepared before login, so the picker finds exactly one picture.
            ChatRun.albumWithOnePicture();
            new Player(server).openMeTab("alice", "secret1");
            tap(R.id.kt_profile);
            tap(R.id.lanvotec_profile_setting_head_image_linearlayout);
            assertTrue(top() instanceof PhotoPicker);
            AbsListView album = (AbsListView) find(R.id.lanvotec_album_gv);
            // The grid is measured and laid out by hand at 480x800 so that it creates child views.
            // Without this, getChildAt(0) would have nothing to return.
            album.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            album.layout(0, 0, 480, 800);
            tap(album.getChildAt(0).findViewById(R.id.lanvotec_imageview_thumbnail));

            assertTrue(top() instanceof AvatarCropPage);
            for (int i = 0; i < 100 && ((ImageView) find(R.id.kt_image_mask)).getDrawable() == null; i++) {
                Player.idle(); // the photo is read off the main thread
            }
            // The last child of the title bar's add-button group is the button tapped to confirm
            // the crop.
            ViewGroup buttons = (ViewGroup) ((BasePage) top()).getTitleBar().findViewById(R.id.lanvotec_title_addbutton);
            // a photo that does not yet cover the crop square is first fitted to it; the next tap crops
            for (int i = 0; i < 3 && top() instanceof AvatarCropPage; i++) {
                tap(buttons.getChildAt(buttons.getChildCount() - 1));
            }

            // Polls up to 100 idle rounds until the settings page is back on top and the user's
            // headUrl is non-empty.
            for (int i = 0; i < 100 && !(top() instanceof ProfileSettingPage && LoginManager.getLoginUser().headUrl.length() > 0); i++) {
                Player.idle();
            }
            // The test reads the account the server holds for user_id 1001. An empty head_url
            // would fail the check, which prints the value.
            String headUrl = AccountRoutes.find(server, "user_id", "1001").optString("head_url");
            assertTrue(headUrl, headUrl.startsWith("http"));
            assertTrue(top() instanceof ProfileSettingPage);
            assertEquals(headUrl, LoginManager.getLoginUser().headUrl);
            // A drawable on the avatar view shows the new image was loaded into it.
            assertNotNull(((ImageView) find(R.id.kt_item_avatar)).getDrawable());
        } finally {
            Player.close();
            server.stop();
        }
    }
}
