/*
 * Posting tests for the topic editor, run against a test server with native graphics. They cover
 * album images, a screenshot shared by the game, the login a shared screenshot needs when logged
 * out, and a failed send kept as a draft. The static helpers below are also called by other topic
 * tests. openPostPage resets the SDK, registers Album as the media store, logs in and opens the
 * editor. tap advances the main looper one second before each click, idle pumps the example game,
 * and close dismisses the window and stops the server.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elmetia.draft.DraftManager;
import com.elmetia.draft.TopicDraft;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleMediaStore;
import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostTopicTest {

    @Test
    public void aTopicPostedWithTwoAlbumImagesReachesTheServerWithBothImagesAndShowsThePostedMessage() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // Leaves a new topic's editor on top, with the test account logged in and Album
            // answering media queries.
            Dialog window = openPostPage(server);
            View root = window.getWindow().getDecorView();
            ((EditText) root.findViewById(R.id.lanvotec_createtopic_title)).setText("Dragon tips");
            ((EditText) root.findViewById(R.id.lanvotec_createtopic_content)).setText("Hit the tail first");
            // the image tool, its "add" cell, "Album", two photos, OK
            ViewGroup album = openAlbum(window);
            ExampleStart.screenshot(window, "post-album");
            // Each album cell has a check view; ticking the first two cells selects two photos.
            tap(album.getChildAt(0).findViewById(R.id.lanvotec_album_check));
            tap(album.getChildAt(1).findViewById(R.id.lanvotec_album_check));
            tap(root.findViewById(R.id.lanvotec_titlebar_btn_right));
            idle(20);
            ExampleStart.screenshot(window, "post-topic-editor");
            tap(sendButton(root));
            // Sending runs off the main thread, so the loop pumps the game until the server
            // records a create call. It gives up after 1000 rounds, so a lost send fails at the
            // assertions below instead of hanging.
            for (int i = 0; i < 1000 && server.lastCall("game/topic/create") == null; i++) {
                ExampleStart.idle();
            }
            idle(20);

            StandInServer.Call call = server.lastCall("game/topic/create");
            // One uploaded file per selected image.
            assertEquals(2, call.files.size());
            JSONArray topics = server.state.getJSONArray("topics");
            JSONObject topic = topics.getJSONObject(topics.length() - 1); // the newest
            assertEquals("Dragon tips", topic.getString("title"));
            JSONArray images = topic.getJSONArray("images");
            assertEquals(2, images.length());
            // replaceAll keeps only the URL's last path segment, which must be a key of the
            // server's stored files, so the saved image points at an uploaded file.
            assertTrue(server.files.containsKey(images.getJSONObject(1).getString("url").replaceAll(".*/", "")));
            // ShadowToast records the toasts shown during the test.
            assertTrue(ShadowToast.showedToast("Posted successfully"));
        } finally {
            close(server);
        }
    }

    @Test
    public void aScreenshotTheGameSharesIsAttachedToThePostPageAndPostedWithIt() throws Exception {
        StandInServer server = new StandInServer().start();
        TopicSteps s = new TopicSteps(server);
        try {
            s.openTopicsTab("alice", "secret1");
            s.close();
            // Installs the example media store, then writes a green image into its Screenshots
            // folder; putImage returns that image's path.
            ExampleMediaStore.install();
            String shot = ExampleMediaStore.putImage("Pictures/Screenshots", "boss.png", Color.GREEN);
            // The shared text becomes the post's title, which the create call's title param
            // confirms below.
            ElmeTia.shareScreenshot(shot, "Boss down");
            s.window = ExampleStart.waitForWindow();
            // the post page looks for the newest screenshot a moment after it opens
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            s.idle();
            View root = s.window.getWindow().getDecorView();
            // the screenshot and the "add image" cell
            assertEquals(2, ((GridView) root.findViewById(R.id.lanvotec_createtopic_image_group)).getCount());
            s.tap(sendButton(root));
            // posts are sent at least 10 s apart
            for (int i = 0; i < 2000 && server.lastCall("game/topic/create") == null; i++) {
                ExampleStart.idle();
            }

            StandInServer.Call call = server.lastCall("game/topic/create");
            assertEquals("Boss down", call.param("title"));
            // Only one file is uploaded, so the first value is the screenshot. Decoding it and
            // sampling pixel (10, 10) shows the bytes are the green image; the thresholds accept
            // any mostly green pixel rather than one exact value.
            byte[] sent = call.files.values().iterator().next();
            int pixel = BitmapFactory.decodeByteArray(sent, 0, sent.length).getPixel(10, 10); // the green screenshot
            assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 50);
        } finally {
            s.close();
            server.stop();
        }
    }

    @Test
    public void aLoggedOutPlayerClosesTheLoginThatASharedScreenshotAsksFor() throws Exception {
        StandInServer server = new StandInServer().start();
        TopicSteps s = new TopicSteps(server);
        try {
            s.openTopicsTab(null, null);
            s.close();
            ExampleMediaStore.install();
            ElmeTia.shareScreenshot(ExampleMediaStore.putImage("Pictures/Screenshots", "boss.png", Color.GREEN), "Boss down");
            s.window = ExampleStart.waitForWindow();
            // a login page (the landing page, or the saved accounts' page when an earlier test saved one)
            for (int i = 0; i < 20 && !s.top().getClass().getName().startsWith("com.elmetia.account.login."); i++) {
                s.idle();
            }
            // The message argument names the top page if the assertion fails.
            assertTrue(String.valueOf(s.top()), s.top().getClass().getName().startsWith("com.elmetia.account.login."));
            // the player closes the window at the login, so the post page was never built
            s.close();
            assertFalse(ElmeTia.isShowing());
        } finally {
            s.close();
            server.stop();
        }
    }

    @Test
    public void aPostThatFailsToPublishIsKeptAsADraftWithItsReason() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            Dialog window = openPostPage(server);
            View root = window.getWindow().getDecorView();
            ((EditText) root.findViewById(R.id.lanvotec_createtopic_title)).setText("Lost post");
            // Overwriting the first user's token on the server makes the session the client holds
            // no longer match, so the create call fails.
            server.state.getJSONArray("users").getJSONObject(0).put("user_token", "expired");
            tap(sendButton(root));
            TopicDraft draft = null;
            // Polls the draft store each round for a draft with this title and status 0. The
            // ternary keeps any earlier match, so a later non-matching draft never resets it. If
            // nothing matches within 1500 rounds, draft stays null.
            for (int i = 0; i < 1500 && draft == null; i++) {
                ExampleStart.idle();
                for (TopicDraft d : DraftManager.getDrafts()) {
                    draft = d.status == 0 && "Lost post".equals(d.title) ? d : draft;
                }
            }
            assertEquals("Please log in", draft.failureReason);
            // The failed post is also written to disk: the elmetia_drafts file must exist in the
            // app's files directory.
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "elmetia_drafts").exists());
        } finally {
            close(server);
        }
    }

    /** Starts the game with two photos in the device's album, logs alice in and taps the post button. */
    static Dialog openPostPage(StandInServer server) throws Exception {
        // Logging out and clearing sdkReady make the launch start the SDK afresh.
        LoginManager.logout();
        com.elmetia.model.KTBaseInfo.sdkReady = false;
        // Marks external storage as mounted and registers Album under the media authority, so the
        // SDK's image queries are answered by Album.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(Album.class));
        ExampleGameActivity game = ExampleStart.launch(server);
        // Login completes asynchronously, so the loop pumps up to 100 rounds until LoginManager
        // reports a session.
        LoginManager.loginWithUsername("alice", "secret1", null);
        for (int i = 0; i < 100 && !LoginManager.isLoggedIn(); i++) {
            ExampleStart.idle();
        }
        ExampleStart.tap(game, "Community");
        Dialog window = ExampleStart.waitForWindow();
        // Moves to tab 0, then to tab 1, whose kt_quick_action button opens the post editor; 50
        // idle rounds let the editor build.
        ExampleStart.tapTab(window, 0);
        ExampleStart.tapTab(window, 1);
        tap(window.getWindow().getDecorView().findViewById(R.id.kt_quick_action));
        idle(50);
        return window;
    }

    /** Taps the editor's image tool, its "add" cell and "Album": returns the album's grid. */
    static ViewGroup openAlbum(Dialog window) {
        View root = window.getWindow().getDecorView();
        // The image tool is the child with view id 2 inside the kt_tab group, so the lookup
        // searches by that raw number.
        tap(((ViewGroup) root.findViewById(R.id.kt_tab)).findViewById(2));
        idle(20);
        tap(root.findViewById(R.id.lanvotec_image_thumbnail));
        idle(5);
        // The add cell opens a popup; the "Album" entry is searched in the latest popup window
        // Robolectric recorded.
        tapText(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Album");
        idle(50);
        return (ViewGroup) root.findViewById(R.id.lanvotec_album_gv);
    }

    /**
     * Finds the send button: a shown, touchable view with id 1 whose parent is the title bar's
     * lanvotec_title_addbutton group. Returns null when no view matches.
     */
    static View sendButton(View root) {
        ViewGroup buttons = null;
        for (View v : root.getTouchables()) {
            if (v.getId() == 1 && v.getParent() instanceof ViewGroup
                    && ((View) v.getParent()).getId() == R.id.lanvotec_title_addbutton && v.isShown()) {
                return v;
            }
        }
        return buttons;
    }

    static void tapText(View root, String text) {
        // Walks the tree depth first. For every TextView whose text equals the given string, it
        // climbs to the nearest view with a click listener, itself included, and taps it.
        // contentEquals compares the characters, not the CharSequence type.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (!v.hasOnClickListeners()) {
                v = (View) v.getParent();
            }
            tap(v);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tapText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** Closes the window (the next test starts the game afresh) and stops the stand-in. */
    static void close(StandInServer server) {
        com.elmetia.open.ElmeTia.dismiss();
        // Dismissal finishes asynchronously, so the loop pumps up to 100 rounds until no window
        // shows; the server is stopped either way.
        for (int i = 0; i < 100 && com.elmetia.open.ElmeTia.isShowing(); i++) {
            ExampleStart.idle();
        }
        server.stop();
    }

    /** A person's tap, a second after the last one (the SDK ignores taps in quick succession). */
    static void tap(View view) {
        // Advancing the main looper's clock one second runs delayed tasks and puts the click past
        // the SDK's rapid-tap filter. Five idle rounds then let the click's effects settle.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        view.performClick();
        idle(5);
    }

    /**
     * Runs ExampleStart.idle the given number of times; each caller's count is how long that step
     * gets to settle.
     */
    static void idle(int times) {
        for (int i = 0; i < times; i++) {
            ExampleStart.idle();
        }
    }

    /** The device's media store: two photos in a Camera folder. */
    public static class Album extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED });
            for (int i = 1; i <= 2; i++) {
                // Row 1 is a red photo1.png and row 2 a blue photo2.png. DATE_ADDED is the current
                // time in seconds, the unit MediaStore uses.
                cursor.addRow(new Object[] { i, photo("photo" + i + ".png", i == 1 ? Color.RED : Color.BLUE),
                        System.currentTimeMillis() / 1000 });
            }
            return cursor;
        }

        private static String photo(String name, int color) {
            // Writes a 64x48 PNG filled with the colour to DCIM/Camera in the app's files
            // directory and returns its absolute path. A write failure is rethrown as
            // IllegalStateException, since query cannot declare checked exceptions.
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
            dir.mkdirs();
            File file = new File(dir, name);
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return file.getAbsolutePath();
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as PNG, matching the files photo writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
