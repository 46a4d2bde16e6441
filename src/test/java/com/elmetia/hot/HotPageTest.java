/*
 * Opens the community window as a logged-out player and checks the hot page, which is the first
 * page shown. The first test compares the section order with the layout's child order, then taps
 * one item of each kind and pops back each time so the next check starts again from the hot page.
 * The second test removes the creator from the first image and the first video in the server's hot
 * data before launch and checks which drawable their avatars load from. Both tests close the
 * window through InboxPageTestRows.close and stop the server in finally.
 */
package com.elmetia.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elmetia.core.ui.OverlayController;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.inbox.InboxPageTestRows;
import com.elmetia.login.LoginManager;
import com.elmetia.phonebinding.UserProfilePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.topic.CollectionDetailsController;
import com.elmetia.topic.TopicReplyPage;
import com.elmetia.widget.KTContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotPageTest {

    @Test
    public void theHotPageShowsItsSectionsInTheConfiguredOrderAndEachOpensItsTarget() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // The hot page is opened without any login.
            LoginManager.logout();
            ExampleGameActivity game = ExampleStart.launch(server);
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            KTContainer hot = OverlayController.getPage().getTopPage();
            assertTrue(hot instanceof HotPage);
            // kt_landing_page_config: topics, collections, videos, images, games, active users
            ViewGroup sections = (ViewGroup) window.findViewById(R.id.lanvotec_hot_page_layout);
            // Section ids in the order the server's landing-page configuration lists them. Each
            // one must be at the same index among the layout's children, and visible.
            int[] order = {R.id.lanvotec_hot_topic_layout, R.id.lanvotec_hot_collections_layout,
                    R.id.lanvotec_hot_video_layout, R.id.lanvotec_hot_lvimage_fl,
                    R.id.lanvotec_hot_topic_rl_bottom, R.id.lanvotec_hot_activeuser_layout};
            // Comparing the count rules out extra sections beyond the six checked.
            assertEquals(order.length, sections.getChildCount());
            for (int i = 0; i < order.length; i++) {
                assertEquals(order[i], sections.getChildAt(i).getId());
                assertEquals(View.VISIBLE, sections.getChildAt(i).getVisibility());
            }
            // The active-users list is requested with a count of 15.
            assertEquals("15", server.lastCall("game/user/lively_list/exact").param("count"));

            // Each pager is searched for its first view with a click listener, because the pager
            // view itself does not take the tap.
            opens(window, clickable(window.findViewById(R.id.lanvotec_hot_topic_vp)), TopicReplyPage.class);
            opens(window, clickable(window.findViewById(R.id.lanvotec_hot_video_vp)), TopicReplyPage.class);
            opens(window, clickable(window.findViewById(R.id.lanvotec_hot_image_vp)), TopicReplyPage.class);
            ListView collections = (ListView) window.findViewById(R.id.lanvotec_topic_listview);
            opens(window, clickable(collections.getChildAt(0)), CollectionDetailsController.class);
            AdapterView<?> users = (AdapterView<?>) window.findViewById(R.id.lanvotec_hot_activeuser_lv);
            // The active-user list holds exactly one entry for each user in the server's state.
            assertEquals(server.state.getJSONArray("users").length(), users.getAdapter().getCount());
            // performItemClick calls the AdapterView's item-click listener for position 0
            // directly, which is how this list reacts to a chosen user.
            users.performItemClick(users.getChildAt(0), 0, 0);
            ExampleStart.idle();
            assertTrue(OverlayController.getPage().getTopPage() instanceof UserProfilePage);
        } finally {
            InboxPageTestRows.close();
            server.stop();
        }
    }

    @Test
    public void anImageAndAVideoWithoutACreatorShowTheDefaultAvatar() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // Edited before launch so that the very first hot-page request already returns items
            // without a creator.
            org.json.JSONObject hot = server.state.getJSONObject("hot");
            hot.getJSONArray("topic_images").getJSONObject(0).remove("creator");
            hot.getJSONArray("topic_videos").getJSONObject(0).remove("creator");
            LoginManager.logout();
            ExampleGameActivity game = ExampleStart.launch(server);
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            assertTrue(OverlayController.getPage().getTopPage() instanceof HotPage);
            for (int pager : new int[] {R.id.lanvotec_hot_image_vp, R.id.lanvotec_hot_video_vp}) {
                // Takes the first kt_item_avatar under each pager, which belongs to the first item
                // the change above applies to.
                android.widget.ImageView avatar = window.findViewById(pager).findViewById(R.id.kt_item_avatar);
                // Robolectric's shadow keeps the resource id a drawable was created from, so the
                // check shows the default head icon was used.
                assertEquals(R.drawable.lanvotec_default_icon_head,
                        org.robolectric.Shadows.shadowOf(avatar.getDrawable()).getCreatedFromResId());
            }
        } finally {
            InboxPageTestRows.close();
            server.stop();
        }
    }

    /** Taps the view; the page it opens is on top; back to the hot page. */
    private static void opens(Dialog window, View view, Class<?> page) {
        InboxPageTestRows.tap(view);
        KTContainer top = OverlayController.getPage().getTopPage();
        assertTrue(String.valueOf(top), page.isInstance(top));
        OverlayController.getPage().popPage(window.getContext());
        ExampleStart.idle();
    }

    /** The first view under this one that takes a tap. */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
