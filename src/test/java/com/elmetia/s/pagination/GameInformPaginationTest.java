/*
 * Parses a notification page whose last_msg_id is "0" and checks that the pagination uses the
 * first message's msg_id instead. It also checks that both messages and the first one's title are
 * read.
 */
package com.elmetia.s.pagination;

import static org.junit.Assert.assertEquals;

import com.elmetia.model.NotificationMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameInformPaginationTest {

    @Test
    public void lastMsgIdFallsBackToFirstMessage() throws Exception {
        GameInformPagination p = new GameInformPagination("messages", NotificationMessage.class);
        p.fromJSON(new JSONObject("{\"last_msg_id\":\"0\",\"total\":2,"
                + "\"messages\":[{\"msg_id\":\"m9\",\"title\":\"T\"},{\"msg_id\":\"m8\"}]}"), null);
        assertEquals(2, p.getCount());
        assertEquals("T", ((NotificationMessage) p.getItems().get(0)).title);
        // "m9" is the first entry of messages, not the last, so the fallback takes the head of the
        // array.
        assertEquals("m9", p.lastMsgId);
    }
}
