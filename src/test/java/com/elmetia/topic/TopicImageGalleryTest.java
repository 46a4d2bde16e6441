/*
 * Covers the image preview gallery in two flows: browsing a posted topic's pictures and saving one
 * to external storage, and unselecting an album photo while composing a topic so it is left out of
 * the upload. The first test seeds the server with PNG files and a topic row, then drives the UI
 * through TopicSteps. The second reuses PostTopicTest's static helpers to open the post page and
 * its album. Both poll the example looper instead of waiting a fixed time, and both stop the
 * server in finally.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.example.ExampleStart;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.support.v4.view.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicImageGalleryTest {

    @Test
    public void aTopicsImageOpensTheGalleryWhichBrowsesToTheOtherAndSavesItToTheDevice() throws Exception {
        StandInServer server = new StandInServer().start();
        TopicSteps steps = new TopicSteps(server);
        try {
            // bob's topic with two pictures kept as the server's files
            JSONArray images = new JSONArray();
            // Two 64x48 PNGs, red for i = 1 and blue for i = 2, are served as shot1.png and
            // shot2.png. Their URLs enter the images array in that order, which fixes the
            // gallery's 1/2 and 2/2 positions.
            for (int i = 1; i <= 2; i++) {
                Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(i == 1 ? Color.RED : Color.BLUE);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                server.files.put("shot" + i + ".png", out.toByteArray());
                images.put(new JSONObject().put("url", server.getFileUrl("shot" + i + ".png")));
            }
            // Topic 90 is appended to the server's topics with creator_id 1002, category 1 and a
            // create_time in whole seconds since the epoch.
            server.state.getJSONArray("topics").put(new JSONObject().put("topic_id", 90).put("creator_id", "1002")
                    .put("title", "Two screenshots").put("content", "Look").put("category", 1)
                    .put("create_time", System.currentTimeMillis() / 1000).put("images", images));
            // External storage is reported as mounted, and the save folder is removed beforehand
            // so the later check for exactly one saved file starts from nothing.
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File saved = new File(Environment.getExternalStorageDirectory(), "elmetia/save");
            delete(saved);
            steps.openTopicsTab("alice", "secret1");
            steps.openTopic("90");
            ViewGroup grid = (ViewGroup) steps.find(R.id.kt_item_gridview);
            // Grid child 1 is the second picture. clickable descends to the first view with a
            // click listener, so the gallery opens on that picture and its title reads 2/2.
            steps.tap(clickable(grid.getChildAt(1)));
            final Dialog gallery = ShadowDialog.getLatestDialog();
            View root = gallery.getWindow().getDecorView();
            TextView title = (TextView) root.findViewById(R.id.lanvotec_more_imagepreview_title_textview);
            assertEquals("2/2", title.getText().toString());

            ((ViewPager) root.findViewById(R.id.lanvotec_more_imagepreview_viewpager)).setCurrentItem(0);
            steps.idle();
            assertEquals("1/2", title.getText().toString());
            ExampleStart.screenshot(gallery, "topic-gallery");
            final View download = root.findViewById(R.id.lanvotec_more_imagepreview_title_right_download);
            // The download button is polled until visible because it is not required to show at
            // once, and a tap on a hidden button would prove nothing.
            steps.waitFor(new TopicSteps.Check() {
                public boolean done() {
                    return download.getVisibility() == View.VISIBLE;
                }
            });
            steps.tap(download);
            // Saves go into a folder named after the app's package under elmetia/save, and the
            // test waits until exactly one file appears there.
            final File dir = new File(saved, com.elmetia.core.AppContext.getContext().getPackageName());
            steps.waitFor(new TopicSteps.Check() {
                public boolean done() {
                    return dir.list() != null && dir.list().length == 1;
                }
            });
            assertEquals(1, dir.list().length);
            gallery.dismiss();
        } finally {
            steps.close();
            server.stop();
        }
    }

    @Test
    public void anAlbumImageUnselectedInTheGalleryIsLeftOutOfThePostedTopic() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // The post page is a dialog whose decor view is kept as root, so the editor's fields
            // stay reachable after the gallery closes.
            Dialog window = PostTopicTest.openPostPage(server);
            View root = window.getWindow().getDecorView();
            ((EditText) root.findViewById(R.id.lanvotec_createtopic_title)).setText("One of two");
            ViewGroup album = PostTopicTest.openAlbum(window);
            // Both album photos are checked first, so the gallery's counter starts at 2 and an
            // unselect brings it to 1.
            PostTopicTest.tap(album.getChildAt(0).findViewById(R.id.lanvotec_album_check));
            PostTopicTest.tap(album.getChildAt(1).findViewById(R.id.lanvotec_album_check));
            // a tap on the first photo opens the gallery with its select box: un-select it, back
            PostTopicTest.tap(album.getChildAt(0).findViewById(R.id.lanvotec_imageview_thumbnail));
            // Twenty idle passes let the gallery dialog show before ShadowDialog's latest dialog
            // is read.
            PostTopicTest.idle(20);
            Dialog gallery = ShadowDialog.getLatestDialog();
            View page = gallery.getWindow().getDecorView();
            View check = page.findViewById(R.id.lanvotec_more_imagepreview_bottom_right_checkbox);
            TextView count = (TextView) page.findViewById(R.id.lanvotec_more_imagepreview_title_right_textview);
            assertTrue(check.isShown() && check.isSelected());
            assertEquals("2", count.getText().toString());
            PostTopicTest.tap(check);
            assertEquals("1", count.getText().toString());
            ExampleStart.screenshot(gallery, "post-gallery-unselected");
            // The left title image closes the gallery, after which the album's first check box
            // must no longer be selected.
            PostTopicTest.tap(page.findViewById(R.id.lanvotec_more_imagepreview_title_left_imageview));
            PostTopicTest.idle(20);
            assertTrue(!gallery.isShowing());
            assertTrue(!album.getChildAt(0).findViewById(R.id.lanvotec_album_check).isSelected());
            // The right title bar button returns to the editor, whose image group should then hold
            // the one kept image and the add cell.
            PostTopicTest.tap(root.findViewById(R.id.lanvotec_titlebar_btn_right));
            PostTopicTest.idle(20);
            ExampleStart.screenshot(window, "post-gallery-editor");
            // the editor's grid: one image and the "add" cell
            assertEquals(2, ((ViewGroup) root.findViewById(R.id.lanvotec_createtopic_image_group)).getChildCount());
            PostTopicTest.tap(PostTopicTest.sendButton(root));
            // Sending is polled for up to 1000 passes until the server has a game/topic/create
            // call, and that call must carry exactly one file.
            for (int i = 0; i < 1000 && server.lastCall("game/topic/create") == null; i++) {
                ExampleStart.idle();
            }
            PostTopicTest.idle(20);
            assertEquals(1, server.lastCall("game/topic/create").files.size());
            JSONArray topics = server.state.getJSONArray("topics");
            // The posted topic is the last entry of the server's topics array.
            JSONObject topic = topics.getJSONObject(topics.length() - 1);
            assertEquals("One of two", topic.getString("title"));
            assertEquals(1, topic.getJSONArray("images").length());
        } finally {
            PostTopicTest.close(server);
        }
    }

    /**
     * Depth-first search: returns the view itself when it has a click listener, otherwise the
     * first such descendant in child order. It returns null when none is found, and a non-group
     * view without a listener ends its branch.
     */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Deletes children before their folder, because a folder must be empty before it can be
     * removed. listFiles is null for a plain file or a missing path, so a file is deleted directly
     * and a missing path is left alone.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
