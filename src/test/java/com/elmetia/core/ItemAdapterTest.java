/*
 * Puts three ListItem rows, one SearchHotAdapter and two SearchListAdapter, into a ListView
 * through an ItemAdapter; all three share one ActionListener page. After an explicit measure and
 * layout, the test checks the text bound in each row, gets the adapter back from the view to find
 * an item by its text, and clicks a row. The click must reach onItemAction with that item, its
 * action code and its text. The static throttle time of ThrottledClickListener is reset by
 * reflection so the click is not dropped.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.adapter.SearchHotAdapter;
import com.elmetia.adapter.SearchListAdapter;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {

    /**
     * These fields hold the last onItemAction call; actedCode starts at -1 so a missing callback
     * fails the check for code 2.
     */
    private ListItem actedItem;
    private int actedCode = -1;
    private Object actedData;

    @Test
    public void rowsAreBoundAndAClickReachesThePage() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        ActionListener page = new ActionListener() {
            @Override
            public void onItemAction(ListItem item, int action, Object data) {
                actedItem = item;
                actedCode = action;
                actedData = data;
            }
        };
        ListView listView = new ListView(RuntimeEnvironment.getApplication());
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        items.add(new SearchHotAdapter(page, "dragons", 1));
        items.add(new SearchListAdapter(page, "castle"));
        items.add(new SearchListAdapter(page, "knights"));
        listView.setAdapter(new ItemAdapter(RuntimeEnvironment.getApplication(), listView, items));
        // The ListView creates its child rows only during layout; at 480 by 800 pixels all three
        // rows fit, giving a child count of 3.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);

        assertEquals(3, listView.getChildCount());
        assertEquals("dragons", ((TextView) listView.getChildAt(0).findViewById(R.id.lanvotec_search_hot_tv)).getText().toString());
        assertEquals("knights", ((TextView) listView.getChildAt(2).findViewById(R.id.lanvotec_search_list_subtext)).getText().toString());
        // Gets the adapter back from the list view, then looks up an item by its text; the same
        // instance that was added must be returned.
        ItemAdapter adapter = ItemAdapter.from(listView);
        assertSame(items.get(1), adapter.findItem("castle"));

        // taps too soon after start, or after another test's tap (the last tap time is static,
        // the clock restarts per test), are dropped by the rows' click listener
        Field last = ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
        last.setAccessible(true);
        // A zero last-click time clears any tap recorded by an earlier test.
        last.setLong(null, 0);
        // Moves the clock one second on, past the start, so the click is not taken as too soon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        listView.getChildAt(2).performClick();

        assertSame(items.get(2), actedItem);
        // A SearchListAdapter row reports action 2 with its text as the data.
        assertEquals(2, actedCode);
        assertEquals("knights", actedData);
    }
}
