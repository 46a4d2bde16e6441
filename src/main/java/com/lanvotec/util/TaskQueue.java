/*
 * Keeps submitted tasks in order and starts them on the shared ThreadPool. When a task calls
 * setState, onTaskFinished moves it from tasks to finished and posts its result. Once no task of
 * its queuedKey is left, it posts the whole batch, then calls runNext to start what may run next.
 * All list access holds the queue's lock, and notifications are posted after that lock is
 * released.
 */
package com.lanvotec.util;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs tasks one after another on a background thread. A finished task leaves the queue and
 * posts "kt.queuedtask.succes" or "kt.queuedtask.failed" (obj = task); when no task of its key
 * is left, "kt.queuedtask.execute.complete" is posted with obj = the key and tag = the list of
 * the tasks of that batch.
 */
public class TaskQueue {
    protected final List<Task> tasks = new ArrayList<Task>();
    /**
     * Holds finished tasks until every task of their queuedKey has finished, then hands them out
     * as the batch.
     */
    private final List<Task> finished = new ArrayList<Task>();

    public synchronized List<Task> getTasks() {
        // Returns a copy, so callers may iterate it while tasks are added or removed.
        return new ArrayList<Task>(tasks);
    }

    synchronized void submit(Task task) {
        task.attach(this);
        tasks.add(task);
        runNext();
    }

    /**
     * Starts the waiting tasks this queue may run now (one at a time here).
     */
    protected synchronized void runNext() {
        // Any running task blocks a start. Otherwise the head of the list, the oldest unfinished
        // task, is started.
        for (Task task : tasks) {
            if (task.status == 1) {
                return;
            }
        }
        if (!tasks.isEmpty()) {
            start(tasks.get(0));
        }
    }

    protected void start(final Task task) {
        // The task is marked running before the pool picks it up, so a later runNext sees it as
        // running and won't start it again.
        task.status = 1;
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute();
                } catch (RuntimeException e) {
                    // A task that throws is failed so the queue moves on, and the exception is
                    // then rethrown on the pool thread.
                    task.setState(3, null);
                    throw e;
                }
            }
        });
    }

    void onTaskFinished(Task task) {
        ArrayList<Task> batch = null;
        synchronized (this) {
            // A second finish of the same task finds nothing to remove and is ignored.
            if (!tasks.remove(task)) {
                return;
            }
            finished.add(task);
            boolean keyLeft = false;
            for (Task t : tasks) {
                if (equal(t.queuedKey, task.queuedKey)) {
                    keyLeft = true;
                }
            }
            if (!keyLeft) {
                batch = new ArrayList<Task>();
                // Iterates a copy because matching tasks are removed from finished inside the
                // loop.
                for (Task t : new ArrayList<Task>(finished)) {
                    if (equal(t.queuedKey, task.queuedKey)) {
                        batch.add(t);
                        finished.remove(t);
                    }
                }
            }
        }
        // Every status other than 2, cancelled (4) included, posts the failed notification.
        Notification notification = new Notification(task.status == 2 ? "kt.queuedtask.succes"
                : "kt.queuedtask.failed");
        notification.obj = task;
        NotificationCenter.post(notification);
        if (batch != null) {
            Notification complete = new Notification("kt.queuedtask.execute.complete");
            complete.obj = task.queuedKey;
            complete.tag = batch;
            NotificationCenter.post(complete);
        }
        runNext();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
