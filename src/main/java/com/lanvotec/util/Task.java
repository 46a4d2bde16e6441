/*
 * Runs a background job whose life is a status number that setState moves. Submitting through a
 * TaskQueue attaches the task and lists it. The queue then marks it running and calls execute() on
 * a pool thread. The work ends the task with setState, which runs the subclass hooks and then
 * hands the task back to the queue. attach sets the owning queue and the batch key once, at
 * submission.
 */
package com.lanvotec.util;

/**
 * A unit of background work run by a TaskQueue (TaskExecutor). The subclass does its work in
 * execute() and reports the end with setState(2, result) or setState(3, error); cancel() is
 * setState(4, null).
 * Status: 0 waiting, 1 running, 2 succeeded, 3 failed, 4 cancelled or refused (queue limit
 * reached). A list of the queue shows the waiting and running tasks, the running ones with their
 * progress.
 */
public abstract class Task {
    /**
     * The queue writes 1 here when it starts the task, and setState and onLimitReached write the
     * rest; the queue's scans read it without the task's lock.
     */
    public int status;
    /** names the batch this task belongs to; the queue posts it with the batch's end */
    protected String taskKey;
    /** the key the task was queued under, which the batch's end reports (a task may drop taskKey) */
    String queuedKey;
    private TaskQueue queue;

    /**
     * Queues this task on the executor, which runs it or, when it already holds its maximum,
     * refuses it with onLimitReached.
     */
    public void execute(TaskQueue executor) {
        executor.submit(this);
    }

    /**
     * Runs the work, on the thread its queue hands it to (the queue has marked it running, 1);
     * subclasses call super first.
     */
    protected void execute() {
    }

    /**
     * TaskQueue.submit calls this before listing the task. Copying taskKey here keeps the batch
     * grouping fixed even if the subclass later changes or clears taskKey.
     */
    void attach(TaskQueue queue) {
        this.queue = queue;
        queuedKey = taskKey;
    }

    /**
     * Ends or changes the task: 2 -> onSucceeded(data), 3 -> onFailed(data); every change first
     * goes to onStateChanged. A finished task ignores later changes.
     */
    protected synchronized void setState(int state, Object data) {
        if (isFinished()) {
            return;
        }
        // Any accepted change, including to 0 or 1, reaches onTaskFinished below, which takes the
        // task off its queue.
        status = state;
        onStateChanged(state);
        if (state == 2) {
            onSucceeded(data);
        } else if (state == 3) {
            onFailed(data);
        }
        // A task that was never submitted has no queue, so its changes run only the hooks.
        if (queue != null) {
            queue.onTaskFinished(this);
        }
    }

    protected void onStateChanged(int state) {
        KTLog.debug("KTTask", "state " + state + " " + taskKey);
    }

    protected void onSucceeded(Object result) {
    }

    protected void onFailed(Object error) {
    }

    /**
     * Called instead of running when the queue already holds its maximum of tasks.
     */
    protected void onLimitReached(int limit) {
        // Only the status is set: no hook runs and nothing is posted. isFinished now makes every
        // later setState, including cancel, do nothing.
        status = 4;
    }

    public boolean isFinished() {
        return status == 2 || status == 3 || status == 4;
    }

    /** the task is over (ended, cancelled or refused): lists no longer show it nor its progress */
    public boolean isActive() {
        return isFinished();
    }

    public void cancel() {
        setState(4, null);
    }
}
