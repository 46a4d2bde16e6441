/*
 * A TaskQueue that starts every waiting task at once on the shared pool, and refuses submissions
 * past a size cap instead of queueing them.
 */
package com.lanvotec.util;

/**
 * A TaskQueue that runs its tasks in parallel and holds at most maxConcurrentCount of them;
 * a task submitted beyond that is refused with onLimitReached(max).
 */
public class TaskExecutor extends TaskQueue {
    private int maxConcurrentCount = 1;

    public void setMaxConcurrentCount(int count) {
        maxConcurrentCount = count;
    }

    @Override
    synchronized void submit(Task task) {
        // The count includes waiting and running tasks. A refused task is never attached or
        // listed, so it posts no notification. With the default of 1, a second submit is refused
        // while the first task is still listed.
        if (tasks.size() >= maxConcurrentCount) {
            task.onLimitReached(maxConcurrentCount);
            return;
        }
        super.submit(task);
    }

    @Override
    protected synchronized void runNext() {
        for (Task task : tasks) {
            if (task.status == 0) {
                start(task);
            }
        }
    }
}
