/*
 * Walks through topic search from the tab's title bar to the result page. Typing a word fetches
 * keyword tips into a popup, and submitting with the keyboard's search action opens the result
 * page and records the word in history. History is cleared first because it is stored against the
 * application and would otherwise carry entries from earlier tests into the check on its first
 * item.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopicSearchControllerTest {

    @Test
    public void aWordOfATitleFindsItsTopicWithHotWordsTipsAndHistoryOnTheWay() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            TopicSteps s = new TopicSteps(server);
            TopicTabPage tab = s.openTopicsTab(null, null);
            SearchHistory.clearHistory(RuntimeEnvironment.getApplication());
            // Child 0 of the title bar's add button group opens search; TopicTabPageTest uses
            // child 1 of the same group for the read-mode menu.
            s.tap(((ViewGroup) tab.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0));
            assertTrue(s.top() instanceof TopicSearchController);
            assertNotNull(TopicSteps.withText(s.find(R.id.lanvotec_search_hot_gridview), "guide"));

            EditText field = (EditText) ((TopicSearchController) s.top()).getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_search);
            field.setText("sword");
            // Setting the text alone, with no submit, is enough for the idle to send
            // game/keyword/tips with that word.
            s.idle();
            assertEquals("sword", server.lastCall("game/keyword/tips").param("keyword"));
            assertNotNull(TopicSteps.withText(shadowPopup(), "Best sword build guide"));

            // onEditorAction with IME_ACTION_SEARCH submits the field as the keyboard's search key
            // would.
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            s.idle();
            assertTrue(s.top() instanceof TopicSearchResultController);
            assertEquals("sword", server.lastCall("game/topic/search").param("keyword"));
            assertNotNull(s.row((ListView) s.find(R.id.lanvotec_topic_listview), "2"));
            // The newest search is first in the loaded history, so get(0) is the word just
            // submitted.
            assertEquals("sword", SearchHistory.loadHistory(RuntimeEnvironment.getApplication()).get(0).keyword);
            // the result page shows the word as its field's hint, leaving the field empty to type in
            field = (EditText) ((TopicSearchResultController) s.top()).getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_search);
            assertEquals("", field.getText().toString());
            assertEquals("sword", field.getHint().toString());
        } finally {
            new TopicSteps(server).close();
            server.stop();
        }
    }

    /**
     * The tips popup is the application's latest PopupWindow in Robolectric's shadow, and its
     * content view is searched for the suggestion text.
     */
    private static android.view.View shadowPopup() {
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
