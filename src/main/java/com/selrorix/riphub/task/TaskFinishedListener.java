package com.selrorix.riphub.task;

/**
 * Receives a task's result on the UI thread.
 */
public interface TaskFinishedListener<T> {
    /**
     * Since the call comes on the UI thread, implementations may update views here.
     */
    void onTaskFinished(T result);
}
