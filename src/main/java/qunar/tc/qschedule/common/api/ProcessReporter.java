/*
 * Progress goes per task as a capacity and then values against it. A heartbeat carries pings for
 * any number of tasks in one call.
 */
package qunar.tc.qschedule.common.api;

import java.util.Set;

import qunar.tc.qschedule.common.pojo.Ping;

/**
 * Remote service of the scheduling server that takes the progress of running tasks and their
 * heartbeats.
 */
public interface ProcessReporter {
    void reportCapacity(String jobName, String taskId, int capacity);

    void reportProcess(String jobName, String taskId, int process);

    void heartbeat(Set<Ping> pings);
}
