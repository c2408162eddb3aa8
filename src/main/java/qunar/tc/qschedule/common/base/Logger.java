/*
 * Unlike the remote Logger, log takes no task id, so each instance serves one task.
 */
package qunar.tc.qschedule.common.base;

import java.util.List;

import qunar.tc.qschedule.common.pojo.LogRecord;

/**
 * Takes the log records of one task.
 */
public interface Logger {
    void log(List<LogRecord> records);
}
