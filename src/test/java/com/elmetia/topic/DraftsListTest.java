/*
 * Exercises the drafts page reached from the profile tab with the test account logged in. Three
 * drafts are saved through DraftManager. One is deleted after an OK confirmation and must leave
 * both the list and the store. One is resent and must leave the store once the server holds its
 * topic. One opens the post editor with its title filled in. Drafts are cleared again in finally
 * so later tests start with none.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.elmetia.draft.DraftManager;
import com.elmetia.draft.TopicDraft;
import com.elmetia.example.ExampleStart;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftsListTest {

    @Test
    public void fromTheProfilesDraftsAPlayerDeletesOneResendsOneWhichIsPublishedAndEditsOne() throws Exception {
        StandInServer server = new StandInServer().start();
        final TopicSteps steps = new TopicSteps(server);
        try {
            steps.openTopicsTab("alice", "secret1");
            // the start loads the kept drafts in the background (replacing the list): let it end first
            final java.util.concurrent.ThreadPoolExecutor pool =
                    (java.util.concurrent.ThreadPoolExecutor) com.lanvotec.util.ThreadPool.getExecutor();
            // The pool counts as idle only when nothing runs and nothing waits in its queue;
            // checking the active count alone could pass just before a queued task starts.
            steps.waitFor(new TopicSteps.Check() {
                public boolean done() {
                    return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
                }
            });
            // Drops whatever the background load brought in, so only the three drafts made below
            // are listed.
            DraftManager.getDrafts().clear();
            TopicDraft edited = draft("Edit me");
            final TopicDraft resent = draft("Kept draft");
            TopicDraft deleted = draft("Old draft");
            // Tab 4 holds the profile list, whose row keyed "9" opens the drafts page.
            ExampleStart.tapTab(steps.window, 4);
            steps.idle();
            steps.tap(steps.row((ListView) steps.find(R.id.kt_list), "9"));
            assertTrue(steps.top() instanceof DraftsListController);
            steps.screenshot("drafts-list");

            // Rows are looked up by draft id. The delete button asks for confirmation first, and
            // afterwards neither the row nor the stored draft may remain.
            steps.tap(steps.row(list(steps), deleted.getId()).findViewById(R.id.kt_delete));
            steps.confirm("OK");
            assertNull(steps.row(list(steps), deleted.getId()));
            assertFalse(DraftManager.getDrafts().contains(deleted));

            steps.tap(steps.row(list(steps), resent.getId()).findViewById(R.id.kt_resend));
            // Resending runs in the background, so the test polls until DraftManager no longer
            // holds the draft.
            steps.waitFor(new TopicSteps.Check() {
                public boolean done() {
                    return !DraftManager.getDrafts().contains(resent);
                }
            });
            JSONArray topics = server.state.getJSONArray("topics");
            // The server's newest topic is the last entry of its topics array.
            assertEquals("Kept draft", topics.getJSONObject(topics.length() - 1).getString("title"));
            assertNull(steps.row(list(steps), resent.getId()));

            steps.tap(steps.row(list(steps), edited.getId()).findViewById(R.id.kt_edit));
            // Editing opens CreateTopicPage filled from the draft instead of sending it.
            assertTrue(steps.top() instanceof CreateTopicPage);
            assertEquals("Edit me", ((EditText) steps.find(R.id.lanvotec_createtopic_title)).getText().toString());
        } finally {
            steps.close();
            DraftManager.getDrafts().clear();
            server.stop();
        }
    }

    /** An unsent post kept by the program's draft store. */
    private static TopicDraft draft(String title) throws InterruptedException {
        // a draft's id is its creation time in milliseconds: drafts made in one millisecond are one draft
        Thread.sleep(5);
        // Each draft gets a title and content, then is saved through DraftManager so the drafts
        // page can list it.
        TopicDraft draft = DraftManager.createTopicDraft(RuntimeEnvironment.getApplication());
        draft.title = title;
        draft.content = "Words of " + title;
        DraftManager.saveDraft(RuntimeEnvironment.getApplication(), draft);
        return draft;
    }

    private static ListView list(TopicSteps steps) {
        return (ListView) steps.find(R.id.kt_list);
    }
}
