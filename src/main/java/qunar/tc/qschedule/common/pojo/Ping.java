/*
 * Immutable, serializable job-and-task pair sent in heartbeats. It overrides neither equals nor
 * hashCode, so a Set<Ping> keeps two pings with equal fields as separate elements.
 */
package qunar.tc.qschedule.common.pojo;

import java.io.Serializable;

/**
 * Tells the server that a task is still running here.
 */
public class Ping implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String jobName;
    private final String taskId;

    public Ping(String jobName, String taskId) {
        this.jobName = jobName;
        this.taskId = taskId;
    }

    public String getJobName() {
        return jobName;
    }

    public String getTaskId() {
        return taskId;
    }
}
