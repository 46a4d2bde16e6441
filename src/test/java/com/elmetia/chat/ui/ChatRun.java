/*
 * Lets the chat tests drive the example game the way a person would, all under Robolectric on the
 * main looper. A ChatRun owns one server and the game and window it opens. open clears what
 * earlier tests left behind in static fields, saved accounts and the login before launching; close
 * undoes the login and window and stops the server. Each test must therefore call open first and
 * close in finally. The static helpers always act on the top page of the overlay stack, and they
 * wait by idling the looper in bounded loops rather than sleeping.
 */
package com.elmetia.chat.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.chat.KTChat;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import org.json.JSONArray;

import java.time.Duration;

/** The example game with the community window open, for the chat tests; a person's taps and typing. */
public class ChatRun {
    /** The longest length the last recording was given, in ms. */
    static int longest;
    /**
     * The server this run talks to, stopped by close.
     */
    final StandInServer server;
    ExampleGameActivity game;
    /**
     * The community window that open sets; tab taps go through it.
     */
    Dialog window;

    ChatRun(StandInServer server) {
        this.server = server;
    }

    /** Starts a server where alice and bob are friends. */
    static StandInServer friends() throws Exception {
        StandInServer server = new StandInServer().start();
        // User 1001 (alice) and 1002 (bob) become friends, so each appears in the other's friend
        // picker.
        server.state.put("friendships", new JSONArray("[{\"user_id\":\"1001\",\"friend_id\":\"1002\"}]"));
        return server;
    }

    /** Launches the game logged out and opens the community window. */
    ChatRun open() throws Exception {
        // the window and the login of an earlier test outlive it
        if (com.elmetia.open.ElmeTia.isShowing()) {
            com.elmetia.open.ElmeTia.dismiss();
            // Waits until the window reports it is no longer showing, so the launch below opens a
            // fresh one.
            waitFor(() -> !com.elmetia.open.ElmeTia.isShowing());
        }
        logout();
        // and the "voice heard" map read by an earlier test (message ids start again on each stand-in)
        try {
            // timestampCache is a private static field; setting it to null through reflection
            // drops what an earlier test heard.
            java.lang.reflect.Field heard = com.elmetia.chat.ChatCache.class.getDeclaredField("timestampCache");
            heard.setAccessible(true);
            heard.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field makes the test fail at once instead of running with an earlier
            // test's cache.
            throw new IllegalStateException(e);
        }
        // so are the accounts an earlier test saved on the device: the chat login starts afresh
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        java.util.ArrayList<com.elmetia.model.SsoUser> saved = com.elmetia.login.SsoManager.loadAccounts(context, false);
        // loadAccounts may return null when nothing is saved, and the loop condition then ends at
        // once.
        for (int i = 0; saved != null && i < saved.size(); i++) {
            com.elmetia.login.SsoManager.removeAccount(context, saved.get(i).getId());
        }
        game = ExampleStart.launch(server);
        ExampleStart.tap(game, "Community");
        // window is set only after the tap on Community has brought it up.
        window = ExampleStart.waitForWindow();
        return this;
    }

    /** Logs out and closes the window, so nothing of this run answers later tests' notifications. */
    void close() {
        // Logging out comes first so the chat stops handling notifications, then the window goes,
        // and the server is stopped last.
        logout();
        if (com.elmetia.open.ElmeTia.isShowing()) {
            com.elmetia.open.ElmeTia.dismiss();
            waitFor(() -> !com.elmetia.open.ElmeTia.isShowing());
        }
        server.stop();
    }

    static void logout() {
        LoginManager.logout();
        KTChat.logout(org.robolectric.RuntimeEnvironment.getApplication());
        // Five idle rounds let the notifications the two logouts post be handled before the caller
        // goes on.
        for (int i = 0; i < 5; i++) {
            ExampleStart.idle();
        }
    }

    void login(String name, String password) {
        // The listener is empty; the test learns the result by polling LoginManager and the server
        // instead.
        LoginManager.loginWithUsername(name, password, new KTAccountManager.KTLoginListener() {
            @Override
            public void onLoginResult(boolean success, KTUser user, KTError error) {
            }
        });
        // Login counts as done only when the SDK is logged in, the server has seen a chat login
        // call, and the chat's current user is the SDK user, all within up to 500 idle rounds.
        waitFor(() -> LoginManager.isLoggedIn() && server.lastCall("chat/user/login") != null
                && chatUserIs(LoginManager.getLoginUser().userId));
        // the login's own notifications may start the chat login once more: let it settle
        for (int i = 0; i < 50; i++) {
            ExampleStart.idle();
        }
        // Checked again after the extra idling, since a repeated chat login may leave a different
        // current user for a while.
        waitFor(() -> chatUserIs(LoginManager.getLoginUser().userId));
    }

    /** The chat has logged this SDK user in (not still the one before). */
    private static boolean chatUserIs(String userId) {
        // The chat's user is null before the first chat login, which counts as not matching.
        com.elmetia.chat.KTChatUser user = com.elmetia.chat.KTChat.getCurrentUser(org.robolectric.RuntimeEnvironment.getApplication());
        return user != null && userId.equals(user.userId);
    }

    KTContainer chatTab() {
        // the tab bar of an earlier test's window may still count the chat tab as the one selected
        ExampleStart.tapTab(window, 0);
        // Returns the container tab 2 shows, used as the chat tab. Tapping tab 0 first makes tab 2
        // a real change of selection.
        return ExampleStart.tapTab(window, 2);
    }

    static KTContainer top() {
        return OverlayController.getPage().getTopPage();
    }

    static View find(int id) {
        // Searches only the top page's view, so a view on a dialog or popup is not found here and
        // yields null.
        return top().getView().findViewById(id);
    }

    static void tap(View view) {
        // a person's taps are seconds apart; throttled buttons ignore quick ones
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        settle();
    }

    /**
     * Sets the whole text at once rather than key by key, then moves the cursor to its end when
     * the view is an EditText.
     */
    static void type(int id, String text) {
        ((TextView) find(id)).setText(text);
        // the cursor stays after what was typed
        if (find(id) instanceof android.widget.EditText) {
            ((android.widget.EditText) find(id)).setSelection(((android.widget.EditText) find(id)).length());
        }
        settle();
    }

    static void settle() {
        // Fifty idle rounds is the fixed amount of main-looper work that follows every tap, typed
        // text and wait.
        for (int i = 0; i < 50; i++) {
            ExampleStart.idle();
        }
    }

    /**
     * Idles up to 500 rounds, stopping as soon as the condition holds. It never fails on timeout,
     * so the caller's next assertion reports a condition that never came true. settle runs either
     * way.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ExampleStart.idle();
        }
        settle();
    }

    /** As waitFor, while the clock of the screen goes on (for what the page times: animations, players). */
    static void waitAWhile(java.util.function.BooleanSupplier condition) {
        // At most 100 steps of 100 ms each, so about ten seconds of screen time before giving up.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (shown != null && shown.isShowing()) {
                // Only the latest dialog's views are stepped, and only while it is showing.
                animate(shown.getWindow().getDecorView());
            }
            ExampleStart.idle();
        }
        settle();
    }

    /** One frame of the screen for the view animations running on it (Robolectric draws no frames). */
    private static void animate(View view) {
        android.view.animation.Animation animation = view.getAnimation();
        if (animation != null && !animation.hasEnded()) {
            // Asking for the transformation at the current animation time moves the animation on,
            // so it can reach its end once that time passes its duration.
            animation.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), new android.view.animation.Transformation());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                animate(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The row views of a list on the top page (footers included). */
    static View row(int listId, int index) {
        // The list has no child views until it is laid out, so it is first measured and laid out
        // as a 480 by 800 screen. Rows that do not fit have no child, and getChildAt returns null.
        android.widget.AbsListView list = (android.widget.AbsListView) find(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // index counts on-screen children, which equals the adapter position only while the list
        // is scrolled to its top.
        return list.getChildAt(index);
    }

    /** The device's photo album: one picture, a PNG on storage, just taken as a screenshot. */
    public static String albumWithOnePicture() throws Exception {
        // External storage is marked mounted before the picture is written there.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "album1.png");
        file.getParentFile().mkdirs();
        // The picture is a 40 by 30 solid blue bitmap saved as a PNG.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        final String path = file.getAbsolutePath();
        android.content.ContentProvider gallery = new android.content.ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
                android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { "_id", "_data", "date_added" });
                // Every query returns the same single row for the file, whatever its URI or
                // selection. date_added is in seconds and set to now, so the picture counts as
                // just taken.
                cursor.addRow(new Object[] { "1", path, System.currentTimeMillis() / 1000 });
                return cursor;
            }
            @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
                return android.os.ParcelFileDescriptor.open(new java.io.File(path), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            }
            @Override public String getType(android.net.Uri uri) { return "image/png"; }
            @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
            @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
        };
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "media";
        gallery.attachInfo(org.robolectric.RuntimeEnvironment.getApplication(), info);
        // Registered under the media authority, this provider answers content resolver calls for
        // that authority.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", gallery);
        return path;
    }

    /** Taps the key showing this emoji on the emoji panel of the top page. */
    static void tapEmoji(String emoji) {
        // withImage compares bitmaps by identity, so this relies on EmojiHelper handing back the
        // very Bitmap object the panel shows.
        android.graphics.Bitmap shown = com.elmetia.tools.EmojiHelper.getEmojiBitmap(org.robolectric.RuntimeEnvironment.getApplication(), emoji);
        View root = top().getView();
        // Two passes of measure and layout at 480 by 800 give the panel its child views before the
        // search.
        for (int i = 0; i < 2; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        View key = withImage(root, shown);
        tap(key);
    }

    static View withImage(View view, android.graphics.Bitmap bitmap) {
        // Matches only a shown ImageView holding a BitmapDrawable whose bitmap is the same object.
        // The search is depth-first, and the first match wins.
        if (view instanceof android.widget.ImageView && view.isShown()
                && ((android.widget.ImageView) view).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view).getDrawable()).getBitmap() == bitmap) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = withImage(((android.view.ViewGroup) view).getChildAt(i), bitmap);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The device plays any sound file for this long (Robolectric's MediaPlayer stands in for it). */
    static void speaker(int millis) {
        // Every data source gets a media info with millis as its duration and no preparation
        // delay.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** The device has a microphone the game may use. */
    static void microphone() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, true);
        // Both the feature and the RECORD_AUDIO grant are set, so a check of either passes.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    }

    /** Holds the voice button for this long, as a person would; the recorder writes what the microphone hears. */
    static void holdVoiceButton(long millis) throws Exception {
        holdVoiceButton(millis, false);
    }

    /** With untilLongest the microphone's recorder reports, while held, that it reached the longest length it was given. */
    static void holdVoiceButton(long millis, boolean untilLongest) throws Exception {
        View button = find(com.elmetia.sdk.R.id.lanvotec_chat_voice_button);
        // A one-element array lets the observer lambda store the path it sees.
        final String[] recording = new String[1];
        // The talk-started notification carries the new message, and its media's local path names
        // the recording file.
        java.util.Observer recorder = (o, n) -> recording[0] = ((com.elmetia.chat.KTChatMessage) ((com.lanvotec.notification.Notification) n).obj).media.localPath;
        com.lanvotec.notification.NotificationCenter.addObserver(recorder, "kt.chat.talk.started");
        long now = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        // the recorder and the page time the press by the wall clock
        long start = System.currentTimeMillis();
        // Busy-idles the looper until millis of wall-clock time have passed, since the recorder
        // and the page read that clock and not the looper's.
        while (System.currentTimeMillis() - start < millis) {
            ExampleStart.idle();
        }
        com.lanvotec.notification.NotificationCenter.removeObserver(recorder);
        // The recorder is a private static field of KTChat. When it is null, longest keeps its
        // previous value and no limit can be fired.
        java.lang.reflect.Field field = KTChat.class.getDeclaredField("recorder");
        field.setAccessible(true);
        android.media.MediaRecorder device = (android.media.MediaRecorder) field.get(null);
        if (device != null) {
            // getMaxDuration is the limit the chat set on the recorder; the voice test expects
            // 60000.
            longest = shadowOf(device).getMaxDuration();
            if (untilLongest) {
                // Fires the max-duration info as the device would on reaching the limit, and idles
                // once so the chat reacts before the finger lifts.
                shadowOf(device).getInfoListener().onInfo(device, android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                ExampleStart.idle();
            }
        }
        if (recording[0] != null) {
            // Writes bytes into the file the started recording named, as the recorder would write
            // what the microphone heard. Nothing is written when no talk-started notification
            // came.
            java.nio.file.Files.write(new java.io.File(recording[0]).toPath(), new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });
        }
        now = android.os.SystemClock.uptimeMillis();
        // Lifting the finger ends the press, and settle then lets the page act on the recording.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        settle();
    }

    /** A player's other phone, talking to the stand-in's chat directly. */
    static class Phone {
        final StandInServer server;
        final String token;

        Phone(StandInServer server, String userId, String nickname) throws Exception {
            this.server = server;
            // Every call from this phone carries user_token set to the user id with -phone
            // appended.
            this.token = userId + "-phone";
            // Construction logs this user into the chat, so send and call can be used straight
            // away.
            call("chat/user/login", "app_key", "standin-chat", "user_id", userId, "nickname", nickname);
        }

        org.json.JSONObject send(String receiverId, String text) throws Exception {
            // The random UUID tag makes every send distinct, even two with the same text.
            return call("chat/message/send", "receiver_id", receiverId, "type", "3", "tag", java.util.UUID.randomUUID().toString(),
                    "content", text);
        }

        org.json.JSONObject call(String path, String... params) throws Exception {
            StringBuilder body = new StringBuilder("user_token=" + token);
            // params must come in name, value pairs. Only values are URL-encoded, so names must
            // need no encoding.
            for (int i = 0; i < params.length; i += 2) {
                body.append('&').append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    "http://" + server.getServerAddress() + "/3/" + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
            // Status 400 and above reads the error stream, so a refused call still returns its
            // JSON body instead of throwing.
            try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
        }
    }

    /** Taps the item with this title in the menu that popped up last. */
    static void tapMenu(int titleRes) {
        // Robolectric keeps the most recent popup window, so the menu must have popped up from the
        // tap just before.
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String title = org.robolectric.RuntimeEnvironment.getApplication().getString(titleRes);
        tapText(popup.getContentView(), title);
    }

    /** Taps what shows this text (the nearest view that takes taps). */
    static void tapText(View root, String text) {
        View item = withText(root, text);
        // Climbs from the matched text to the first ancestor with a click listener. If none has
        // one, item ends as null, and tap then throws.
        while (item != null && !item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        tap(item);
    }

    static View withText(View view, String text) {
        // contentEquals compares characters, so a styled text matches too. Only an exact match
        // counts, searched depth-first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the chat with this friend from the chat tab's friend picker. */
    void chatWith(String nickname) {
        // a conversation opens with the chat's current user: wait until the chat has it
        waitFor(() -> chatUserIs(LoginManager.getLoginUser().userId));
        chatTab();
        // The splash page may offer a kt_action button; when it is absent, the select-friend text
        // takes the tap instead.
        View start = find(com.elmetia.sdk.R.id.kt_action);
        tap(start != null ? start : find(com.elmetia.sdk.R.id.lanvotec_chat_splashscreen_selectfriend_text));
        // Laying out the friend list first gives it row views, without which tapText would find no
        // names.
        row(com.elmetia.sdk.R.id.lanvotec_friends_listview, 0);
        tapText(find(com.elmetia.sdk.R.id.lanvotec_friends_listview), nickname);
    }

    void say(String text) {
        type(com.elmetia.sdk.R.id.lanvotec_chat_messagetext, text);
        tap(find(com.elmetia.sdk.R.id.lanvotec_chat_sendbutton));
    }

    /** Scrolls the conversation to its top and pulls it down, as a person asks for older messages. */
    static void pullDown() {
        android.widget.ListView list = (android.widget.ListView) find(com.elmetia.sdk.R.id.lanvotec_chat_listview);
        // Scrolling to the first item puts the list at its top, where a pull asks for older
        // messages.
        list.setSelection(0);
        View pull = find(com.elmetia.sdk.R.id.lanvotec_pull_refresh_viewgroup);
        pull.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pull.layout(0, 0, 480, 800);
        long t = android.os.SystemClock.uptimeMillis();
        // The drag goes down at y 10, moves to 60 and then 700, and lifts at 700: a 690-pixel
        // downward pull, all with the same event time.
        for (int[] step : new int[][] { { android.view.MotionEvent.ACTION_DOWN, 10 }, { android.view.MotionEvent.ACTION_MOVE, 60 },
                { android.view.MotionEvent.ACTION_MOVE, 700 }, { android.view.MotionEvent.ACTION_UP, 700 } }) {
            pull.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
        }
        settle();
    }

    static int rows(int listId) {
        // row lays the list out first so its adapter is in place; a list with no adapter counts as
        // zero rows.
        row(listId, 0);
        android.widget.ListAdapter adapter = ((android.widget.ListView) find(listId)).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The chat's sends the stand-in received. */
    static java.util.List<StandInServer.Call> sends(StandInServer server) {
        java.util.List<StandInServer.Call> sends = new java.util.ArrayList<StandInServer.Call>();
        for (StandInServer.Call call : server.received()) {
            // Only calls to the chat's send route are kept, in the order the server received them.
            if (call.path.equals("chat/message/send")) {
                sends.add(call);
            }
        }
        return sends;
    }

    /** The message shown in this row of a list on the top page. */
    static com.elmetia.chat.KTChatMessage message(int listId, int index) {
        row(listId, 0);
        // index is an adapter position, not an on-screen child, and each adapter item is a
        // ListItem wrapping the message.
        return (com.elmetia.chat.KTChatMessage) ((com.elmetia.core.ListItem) ((android.widget.ListView) find(listId)).getAdapter().getItem(index)).getData();
    }

    /** The player chat plays a voice message with, or null. */
    static android.media.MediaPlayer playing() {
        try {
            // player is a private static field of KTChat, read through reflection.
            java.lang.reflect.Field field = KTChat.class.getDeclaredField("player");
            field.setAccessible(true);
            return (android.media.MediaPlayer) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row of the oldest message the conversation shows. */
    static View firstRow() {
        android.widget.ListView list = (android.widget.ListView) find(com.elmetia.sdk.R.id.lanvotec_chat_listview);
        // Asks the adapter for a fresh view of position 0, so this works however far the list is
        // scrolled.
        return list.getAdapter().getView(0, null, list);
    }
}
