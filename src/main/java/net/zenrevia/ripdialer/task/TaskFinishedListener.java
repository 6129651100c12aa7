package net.zenrevia.ripdialer.task;

/**
 * Receives a task's result on the UI thread; the result may be null.
 */
public interface TaskFinishedListener<T> {
    /**
     * The receivers here treat null as a failure and keep their previous data.
     */
    void onTaskFinished(T result);
}
