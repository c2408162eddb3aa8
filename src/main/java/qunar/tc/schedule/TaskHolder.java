/*
 * Per-thread holder: init stores a monitor for the current thread, getKeeper reads it, and clear
 * removes it. A pooled thread keeps its value until clear runs, so clear must follow each task.
 */
package qunar.tc.schedule;

/**
 * Holds the monitor of the task that runs on the current thread, from its start until its end.
 */
public class TaskHolder {
    private static final ThreadLocal<TaskMonitor> keeper = new ThreadLocal<>();

    public static void init(TaskMonitor monitor) {
        keeper.set(monitor);
    }

    /**
     * The monitor of the current thread's task, or null outside a task.
     */
    public static TaskMonitor getKeeper() {
        return keeper.get();
    }

    public static void clear() {
        keeper.remove();
    }
}
