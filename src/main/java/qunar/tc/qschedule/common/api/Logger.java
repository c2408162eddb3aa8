/*
 * Remote log sink: each call carries a batch of records and the id of the task they belong to.
 */
package qunar.tc.qschedule.common.api;

import java.util.List;

import qunar.tc.qschedule.common.pojo.LogRecord;

/**
 * Remote service of the scheduling server that keeps the log of each task.
 */
public interface Logger {
    void log(String taskId, List<LogRecord> records);
}
