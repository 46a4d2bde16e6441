/*
 * Checks that Paginator turns the array under its given key into instances of the item class, and
 * that it reads total, time and the next cursor. ended stays at -10 when the JSON has no such key.
 * A second test checks that TipList skips an empty tip string.
 */
package com.elmetia.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaginatorTest {

    @Test
    public void parsesItemsIntoItemClassAndEndedDefaultsToMinusTen() throws Exception {
        Paginator p = new Paginator("games", Game.class);
        p.fromJSON(new JSONObject("{\"games\":[{\"id\":\"7\",\"name\":\"A\"},{\"id\":\"9\"}],"
                + "\"total\":12,\"time\":1500000000,\"next_cursor_str\":\"c2\"}"), null);
        assertEquals(2, p.getCount());
        assertEquals("7", ((Game) p.getItems().get(0)).id);
        assertEquals("A", ((Game) p.getItems().get(0)).name);
        assertEquals(12, p.total);
        assertEquals(1500000000L, p.time);
        assertEquals("c2", p.nextCursorStr);
        // This JSON has no "ended" key, so the default of -10 shows.
        assertEquals(-10, p.ended);

        // The second fromJSON replaces the items rather than adding to them: the count falls from
        // 2 to 0, and ended becomes 1.
        p.fromJSON(new JSONObject("{\"games\":[],\"ended\":1}"), null);
        assertEquals(0, p.getCount());
        assertEquals(1, p.ended);
    }

    @Test
    public void tipListTipsCarryTheirKeyword() throws Exception {
        TipList list = new TipList();
        // Of "cat" and "", only "cat" becomes a tip, and it carries type 2.
        list.fromJSON(new JSONObject("{\"tips\":[\"cat\",\"\"]}"), null);
        assertEquals(1, list.tips.size());
        assertEquals(2, list.tips.get(0).type);
        assertEquals("cat", list.tips.get(0).keyword);
    }
}
