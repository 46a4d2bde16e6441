package com.lanvotec.util;

/**
 * A unit of background work run by a TaskQueue (TaskExecutor). The subclass does its work in
 * execute() and reports the end with setState(2, result) or setState(3, error); cancel() is
 * setState(1, null).
 * Status: 0 new or running, 1 cancelled, 2 succeeded, 3 failed, 4 refused (queue limit reached).
 */
public abstract class Task {
    public int status;
    /** names the batch this task belongs to; the queue posts it with the batch's end */
    protected String taskKey;
    private boolean active;
    /** handed to a thread by its queue */
    boolean started;
    private TaskQueue queue;

    /**
     * Queues this task on the executor, which runs it or, when it already holds its maximum,
     * refuses it with onLimitReached.
     */
    public void execute(TaskQueue executor) {
        executor.submit(this);
    }

    /**
     * Runs the work; subclasses call super first, which marks the task running.
     */
    protected void execute() {
        active = true;
    }

    void attach(TaskQueue queue) {
        this.queue = queue;
    }

    /**
     * Ends or changes the task: 2 -> onSucceeded(data), 3 -> onFailed(data); every change first
     * goes to onStateChanged. A finished task ignores later changes.
     */
    protected synchronized void setState(int state, Object data) {
        if (isFinished() || status == 1) {
            return;
        }
        status = state;
        active = false;
        onStateChanged(state);
        if (state == 2) {
            onSucceeded(data);
        } else if (state == 3) {
            onFailed(data);
        }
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
        status = 4;
    }

    public boolean isFinished() {
        return status == 2 || status == 3 || status == 4;
    }

    /** the task is running now */
    public boolean isActive() {
        return active;
    }

    public void cancel() {
        setState(1, null);
    }
}
