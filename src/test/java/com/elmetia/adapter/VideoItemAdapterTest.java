/*
 * Builds one VideoItemAdapter row for a disabled video and checks three things: its size label,
 * that the thumbnail overlay is visible, and that a tap reaches the ActionListener only through
 * the overlay. The anonymous listener writes the action code and data into the two fields, whose
 * initial -1 and null show when it was never called.
 */
package com.elmetia.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.VideoModel;
import com.elmetia.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoItemAdapterTest {

    /**
     * Stays -1 until the listener runs. The overlay tap is expected to set it to 0.
     */
    private int actedCode = -1;
    private Object actedData;

    @Test
    public void aDisabledVideoIsCoveredAndOnlyItsOverlayTakesTheTap() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        VideoModel video = new VideoModel();
        // 5 500 000 bytes is shown as "5.2M", which matches dividing by 1024 twice (about 5.245)
        // and keeping one decimal.
        video.size = 5500000;
        video.duration = 65000;
        video.enabled = false;
        VideoItemAdapter item = new VideoItemAdapter(new ActionListener() {
            @Override
            public void onItemAction(ListItem row, int action, Object data) {
                actedCode = action;
                actedData = data;
            }
        }, video, true);

        View view = item.getView(null, false);

        assertEquals("5.2M", ((TextView) view.findViewById(R.id.kt_vodie_info_size)).getText().toString());
        View overlay = view.findViewById(R.id.kt_imageview_thumbnail_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // taps too soon after start, or after another test's tap (the last tap time is static,
        // the clock restarts per test), are dropped by the rows' click listener
        Field last = ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // On a disabled row the check box must not reach the listener, so actedCode stays -1.
        view.findViewById(R.id.kt_video_check).performClick();
        assertEquals(-1, actedCode);
        // The overlay delivers action 0 with the same VideoModel instance as its data.
        overlay.performClick();
        assertEquals(0, actedCode);
        assertSame(video, actedData);
    }
}
