/*
 * Single callback per task; its outcome is a normal return or an exception.
 */
package qunar.tc.schedule;

/**
 * Implemented by the application; called once for each task. A checked exception is thrown
 * wrapped in WrapperException and acked as the task's error.
 */
public interface Worker {
    void doWork(Parameter parameter);
}
