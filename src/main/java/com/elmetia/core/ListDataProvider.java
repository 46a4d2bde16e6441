package com.elmetia.core;

import android.widget.AbsListView;

import com.lanvotec.util.TaskQueue;

import java.util.List;

/**
 * Supplies the rows of a list of queued tasks: the tasks of its queue as list items, with
 * attach/detach around the time a list shows them.
 */
public abstract class ListDataProvider {

    public abstract TaskQueue getTaskQueue();

    public abstract List<ListItem> createItems(AbsListView listView);

    public abstract void onAttach();

    public abstract void onDetach();
}
