/*
 * Forwards a task's log records to the scheduler through SchedulerProvider, tagging each batch
 * with the task id fixed at construction.
 */
package qunar.tc.qschedule.executor.log;

import java.util.List;

import org.slf4j.LoggerFactory;

import qunar.tc.qschedule.common.base.Logger;
import qunar.tc.qschedule.common.pojo.LogRecord;
import qunar.tc.qschedule.executor.SchedulerProvider;

public class RemoteLogger implements Logger {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(RemoteLogger.class);

    private final String taskId;
    private final SchedulerProvider provider;


    public RemoteLogger(SchedulerProvider provider, String taskId) {
        this.provider = provider;
        this.taskId = taskId;
    }

    @Override
    public void log(List<LogRecord> records) {
        try {
            this.provider.log(taskId, records);
        } catch (Exception e) {
            logger.warn("汇总log出错", e);
        }
    }
}
