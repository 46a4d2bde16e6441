/*
 * Helpers that act on the SDK window's inbox list the way a person would. tap waits two seconds of
 * main-looper time, clears the throttle's shared click time, clicks, then drains queued work. row
 * lays out the list at a fixed size so its row views exist, and action and title read parts of one
 * row. close dismisses the static overlay and idles until it reports hidden.
 */
package com.elmetia.inbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.example.ExampleStart;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;

import java.time.Duration;

/** A person's taps on the inbox rows, for the inbox and reward tests. */
public class InboxPageTestRows {

    public static void tap(View view) {
        // a person's taps are seconds apart; throttled buttons drop quick repeats
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the clock starts again with each test, the last throttled click's time doesn't
        try {
            // If the field cannot be found or set, the click never happens and the test fails with
            // IllegalStateException.
            java.lang.reflect.Field last = ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        view.performClick();
        // The fifty idle rounds are a fixed count, not a condition, so work chained from the click
        // (callbacks, page changes) has rounds in which to finish.
        for (int i = 0; i < 50; i++) {
            ExampleStart.idle();
        }
    }

    public static View row(Dialog window, int index) {
        ListView list = (ListView) window.findViewById(R.id.lanvotec_msgbox_listview);
        // Without measure and layout the list has no child views and getChildAt returns null. A
        // 4000-pixel height lets rows below the first screen be laid out too, as long as they fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(index);
    }

    public static TextView action(View row) {
        return (TextView) row.findViewById(R.id.kt_action);
    }

    public static String title(View row) {
        return ((TextView) row.findViewById(R.id.kt_item_title)).getText().toString();
    }

    /** Closes the window, so the next test's start opens a fresh one (the overlay is static). */
    public static void close() {
        ElmeTia.dismiss();
        // The wait stops after 100 idle rounds even if the window still shows, so a stuck dismiss
        // cannot hang the test.
        for (int i = 0; i < 100 && ElmeTia.isShowing(); i++) {
            ExampleStart.idle();
        }
    }
}
