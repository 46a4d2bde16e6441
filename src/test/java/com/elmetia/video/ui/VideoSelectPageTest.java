/*
 * Tests the video picker against the media store that VideoSteps fills (a 20 s clip in
 * DCIM/Camera, a 90 s one in Movies). The first test checks the grid's durations and that only the
 * too-long clip shows an overlay. It then filters the grid by album through the title's popup
 * menu. The second test adds videos one at a time and reads the latest VideoModel that
 * VideoSelectPage.loadVideos reports, to check that a clip is enabled only when both its length
 * and its duration are under ImageConfig's limits.
 */
package com.elmetia.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.ImageConfig;
import com.elmetia.example.ExampleMediaStore;
import com.elmetia.model.VideoModel;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoSelectPageTest {

    @Test
    public void thePickerShowsBothVideosMarksTheTooLongOneAndGroupsThemByAlbum() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            Dialog window = VideoSteps.startAtTheVideoTab(server);
            View picker = VideoSteps.openPicker(window);
            ViewGroup grid = (ViewGroup) picker.findViewById(R.id.kt_video_gv);
            assertEquals(2, grid.getChildCount());
            // Durations come from VideoSteps in milliseconds: 20000 shows as "0:20" with no
            // overlay, and 90000 shows as "1:30" with the overlay, being over 60000.
            assertEquals("0:20", time(grid, 0));
            assertEquals(View.GONE, overlay(grid, 0));
            assertEquals("1:30", time(grid, 1));
            assertEquals(View.VISIBLE, overlay(grid, 1));

            VideoSteps.tap(picker.findViewById(R.id.lanvotec_simpletitlebar_title_container), 20);
            View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // The menu label carries the album's item count; text matches by prefix and returns
            // the label's parent, which takes the tap.
            VideoSteps.tap(VideoSteps.text(menu, "Camera (1)"), 20);
            assertEquals(1, grid.getChildCount());
            assertEquals("0:20", time(grid, 0));
        } finally {
            VideoSteps.finish(server);
        }
    }

    @Test
    public void aVideoCanBeChosenOnlyBelowTheSizeAndDurationLimits() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            VideoSteps.startAtTheVideoTab(server);
            // Pins the 60000 ms limit that the three cases below are built around.
            assertEquals(60000, ImageConfig.maxDuration);
            // The putVideo arguments are folder, name, length, duration in ms, width and height.
            // a.mp4 lasts exactly 60000, so reaching the limit already disables a clip.
            ExampleMediaStore.putVideo("Movies", "a.mp4", 1000, 60000, 640, 360);
            assertFalse(newest().enabled);
            // b.mp4 is short but its length equals maxLength, so reaching the size limit also
            // disables it.
            ExampleMediaStore.putVideo("Movies", "b.mp4", (int) ImageConfig.maxLength, 1000, 640, 360);
            assertFalse(newest().enabled);
            // One under both limits (length maxLength - 1, 59999 ms) is the first case enabled.
            ExampleMediaStore.putVideo("Movies", "c.mp4", (int) ImageConfig.maxLength - 1, 59999, 640, 360);
            assertTrue(newest().enabled);
        } finally {
            VideoSteps.finish(server);
        }
    }

    /** The newest video of the device, as the editor suggests it. */
    private static VideoModel newest() {
        // Returns what the callback last stored, or null if it never ran; reading it right after
        // the call relies on loadVideos calling back before it returns.
        final VideoModel[] found = new VideoModel[1];
        VideoSelectPage.loadVideos(RuntimeEnvironment.getApplication(), video -> found[0] = video);
        return found[0];
    }

    private static String time(ViewGroup grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.kt_vodie_info_time)).getText().toString();
    }

    private static int overlay(ViewGroup grid, int i) {
        return grid.getChildAt(i).findViewById(R.id.kt_imageview_thumbnail_overlay).getVisibility();
    }
}
