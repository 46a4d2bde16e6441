/*
 * Supplies list rows for the publish tasks in TopicActionHelper's queue that are not active.
 * createItems builds one QueuedTaskAdapter per such task and starts listening for progress
 * notifications; onDetach stops listening and drops the list view. update forwards each progress
 * percentage to the row found by the task's draft id.
 */
package com.elmetia.draft;

import android.widget.AbsListView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Task;
import com.lanvotec.util.TaskQueue;
import com.elmetia.core.ListDataProvider;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.topic.adapter.QueuedTaskAdapter;
import com.elmetia.topic.TopicActionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * This controller shows the queued tasks of topic creation and reply.
 */
public class TopicPublishController extends ListDataProvider implements Observer {
    /**
     * Created lazily under the class lock by getInstance, the only way to obtain one.
     */
    private static TopicPublishController instance;
    private AbsListView listView;

    public static synchronized TopicPublishController getInstance() {
        if (instance == null) {
            instance = new TopicPublishController();
        }
        return instance;
    }

    private TopicPublishController() {
        // Nothing
    }

    @Override
    public TaskQueue getTaskQueue() {
        return TopicActionHelper.getExecutor();
    }

    @Override
    public List<ListItem> createItems(AbsListView listView) {
        // Kept so that update can find rows; cleared by onDetach.
        this.listView = listView;
        List<Task> tasks = getTaskQueue().getTasks();
        List<ListItem> items = new ArrayList<ListItem>();
        for (Task task : tasks) {
            if (!task.isActive()) {
                // The cast assumes every queued task is a TopicPublishTask; the adapter gets a
                // null first argument.
                items.add(new QueuedTaskAdapter(null, (TopicPublishTask) task));
            }
        }
        // Listening starts only once items are created, so progress posted earlier is not seen.
        NotificationCenter.addObserver(this, "kt.createtopic.progress");
        return items;
    }

    @Override
    public void onAttach() {
        // Do nothing
    }

    @Override
    public void onDetach() {
        this.listView = null;
        NotificationCenter.removeObserver(this);
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (arg == null || !(arg instanceof Notification)) {
            return;
        }

        Notification notification = (Notification) arg;
        if (notification.hasName("kt.createtopic.progress")) {
            // After onDetach the list view is null and notifications are ignored.
            if (listView != null) {
                TopicPublishTask task = (TopicPublishTask) notification.obj;
                if (!task.isActive()) {
                    QueuedTaskAdapter adapter = (QueuedTaskAdapter) PageUtils.findListItem(
                            listView, String.valueOf(task.draft.id));
                    if (adapter != null) {
                        KTLog.debug("", "dbg.update:arg1=" + notification.arg1 + ",obj=" + notification.obj);
                        // Action 1 carries the progress percentage from arg1 to the row's view.
                        adapter.onAction(1, notification.arg1, PageUtils.findViewForItem(listView, adapter));
                    }
                }
            }
        }
    }
}
