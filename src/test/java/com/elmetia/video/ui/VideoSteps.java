/*
 * Shared steps for the video tests, driving the example game as a user would. startAtTheVideoTab
 * resets static SDK state, launches the game against the given server, logs in, adds two videos to
 * the media store and opens the community window's Video list. openPicker, openDrafts and choose
 * walk on from there, and finish closes everything again. Every tap goes through tap, which first
 * advances the main looper two seconds; text and shown search the view tree. The static game field
 * is set by startAtTheVideoTab, so that must run before anything that reads it.
 */
package com.elmetia.video.ui;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ListItem;

import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.open.ElmeTia;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleMediaStore;
import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A person's steps through the video jobs, from the example game's start. */
class VideoSteps {
    /**
     * Holds the launched activity that tests pass to ElmeTia.onPause and SignatureHelper; it keeps
     * the last test's activity until startAtTheVideoTab runs again.
     */
    static ExampleGameActivity game;

    /**
     * Starts the game with alice logged in, a 20 s video in DCIM/Camera and a 90 s one (too long)
     * in Movies put on the device, opens the community window and its Topics tab's "Video" list.
     */
    static Dialog startAtTheVideoTab(StandInServer server) throws Exception {
        // Logs out first so the login below does not start from a user left by an earlier test in
        // the same JVM.
        LoginManager.logout();
        // the clock starts again with each test, the SDK's last-tap time (a static) does not
        Field lastTap = ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0);
        // Clears any preview dialog an earlier test left in this static field, so finish and the
        // tests never see a stale one.
        Field preview = PageUtils.class.getDeclaredField("previewDialog");
        preview.setAccessible(true);
        preview.set(null, null);
        game = ExampleStart.launch(server);
        final boolean[] done = {false};
        LoginManager.loginWithUsername("alice", "secret1", (ok, user, error) -> done[0] = true);
        // Waits up to 300 idle steps for the login callback; its ok flag is ignored, so a failed
        // login still carries on.
        for (int i = 0; i < 300 && !done[0]; i++) {
            ExampleStart.idle();
        }
        ExampleMediaStore.install();
        // Arguments are folder, name, length, duration in ms, width and height: the first clip
        // lasts 20000 ms with length 600000; the second lasts 90000 ms, over the 60000 ms limit.
        ExampleMediaStore.putVideo("DCIM/Camera", "short.mp4", 600000, 20000, 640, 360);
        ExampleMediaStore.putVideo("Movies", "long.mp4", 300000, 90000, 1280, 720);
        ExampleStart.tap(game, "Community");
        Dialog window = ExampleStart.waitForWindow();
        ExampleStart.tapTab(window, 1);
        // Tab 1 holds the topics; its "Video" label is matched by prefix and its parent is tapped.
        tap(text(window.getWindow().getDecorView(), "Video"), 100);
        return window;
    }

    /**
     * Backs out of an open player (its polling thread, which sleeps on the test's clock, ends with
     * it), closes the community window and stops the stand-in.
     */
    static void finish(StandInServer server) throws Exception {
        Field preview = PageUtils.class.getDeclaredField("previewDialog");
        preview.setAccessible(true);
        // Backs out of at most 10 stacked previews, idling after each so the dialog can clear the
        // field; the loop stops once the field reads null.
        for (int i = 0; i < 10 && preview.get(null) != null; i++) {
            ((Dialog) preview.get(null)).onBackPressed();
            ExampleStart.idle();
        }
        ElmeTia.dismiss();
        // Waits up to 100 idle steps for the window to close, so the server stops only after the
        // window has gone.
        for (int i = 0; i < 100 && ElmeTia.isShowing(); i++) {
            ExampleStart.idle();
        }
        server.stop();
    }

    /** From the video list: the post button, the editor's video tool, the add-video cell. Returns the picker's view. */
    static View openPicker(Dialog window) {
        View decor = window.getWindow().getDecorView();
        tap(decor.findViewById(R.id.kt_quick_action), 100);
        tap(decor.findViewById(R.id.kt_tab).findViewById(4), 100);
        tap(decor.findViewById(R.id.kt_create_topic_selected_video_layout), 200);
        return OverlayController.getPage().getTopPage().getView();
    }

    /** From the window: the Me tab, then its "Drafts" row. Returns the drafts page's view. */
    static View openDrafts(Dialog window) {
        ExampleStart.tapTab(window, 4);
        ListView me = (ListView) window.getWindow().getDecorView().findViewById(R.id.kt_list);
        // The Me list's item keyed "9" is the drafts row; selecting its position scrolls it on
        // screen, since a ListView only has views for visible rows and findViewForItem needs one.
        ListItem drafts = PageUtils.findListItem(me, "9");
        for (int i = 0; i < me.getCount(); i++) {
            if (me.getItemAtPosition(i) == drafts) {
                me.setSelection(i);
                ExampleStart.idle();
            }
        }
        tap(PageUtils.findViewForItem(me, drafts), 100);
        return OverlayController.getPage().getTopPage().getView();
    }

    /** Taps a video of the picker's grid, then OK and back in its preview. */
    static void choose(View picker, int index) {
        tap(((ViewGroup) picker.findViewById(R.id.kt_video_gv)).getChildAt(index)
                .findViewById(R.id.kt_imageview_thumbnail), 50);
        // The preview is the newest dialog Robolectric has seen; OK is tapped without idling, then
        // back with 50 idle steps.
        Dialog preview = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        tap(preview.findViewById(R.id.kt_video_layer_selecter_ok), 0);
        tap(preview.findViewById(R.id.kt_video_layer_selecter_back), 50);
    }

    /** A tap seconds after the last one (the SDK drops quick repeats), then idles. */
    static void tap(View view, int idles) {
        // Every tap advances the main looper two seconds first, so the SDK's throttle does not
        // drop it; idles is how many ExampleStart.idle steps follow, and 0 means none.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        for (int i = 0; i < idles; i++) {
            ExampleStart.idle();
        }
    }

    static View text(View v, String prefix) {
        // Depth-first: the first shown TextView whose text starts with prefix wins, and its
        // parent, not the TextView, is returned for tapping; null when nothing matches.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix)) {
            return (View) v.getParent();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = text(((ViewGroup) v).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown views with this id. */
    static List<View> shown(View v, int id) {
        List<View> out = new ArrayList<View>();
        // Collects matches parent first, then children in order; isShown checks ancestors too, so
        // nothing under a hidden view is returned.
        if (v.getId() == id && v.isShown()) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(shown(((ViewGroup) v).getChildAt(i), id));
            }
        }
        return out;
    }
}
