/*
 * Binds workers to job names; the second overload also takes a ThreadPoolExecutor chosen by the
 * caller.
 */
package qunar.tc.schedule;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Binds a worker to a job name, so that every task of that job runs the worker.
 */
public interface Scheduler {
    void schedule(String jobName, Worker worker);

    void schedule(String jobName, Worker worker, ThreadPoolExecutor executor);
}
