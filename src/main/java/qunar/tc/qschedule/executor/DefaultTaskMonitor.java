/*
 * Tracks one task started by a schedule message. It turns off the message's own acknowledgement,
 * puts itself in the shared in-process map under the message id, and forwards progress and
 * capacity to the provider. It also builds the worker's logger from the provider and the async log
 * executor. finish, fail and autoFinish all end in ack, which acknowledges the message with the
 * elapsed time and removes the map entry. Heartbeat results arrive through lost and recover,
 * cancellation arrives through stop, and the worker sees both through isStopped.
 */
package qunar.tc.qschedule.executor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.tc.qmq.Message;
import qunar.tc.qschedule.common.base.AsyncLogger;
import qunar.tc.qschedule.executor.log.LoggerAdapter;
import qunar.tc.qschedule.executor.log.RemoteLogger;
import qunar.tc.schedule.TaskMonitor;

class DefaultTaskMonitor implements TaskMonitor {
    private static final Logger logger = LoggerFactory.getLogger(DefaultTaskMonitor.class);

    private final SchedulerProvider provider;
    private final Executor executor;

    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicInteger process = new AtomicInteger(0);
    private volatile int lost = 0;

    final String jobName;
    final String taskId;
    private final Message message;
    private boolean autoAck = true;

    private final ConcurrentHashMap<String, DefaultTaskMonitor> taskInProcess;

    private final long start;
    private Logger remoteLogger;

    public DefaultTaskMonitor(SchedulerProvider provider, Executor executor, Message message, ConcurrentHashMap<String, DefaultTaskMonitor> taskInProcess) {
        try {
            // Acknowledgement is left to ack, so the message is confirmed only when the task ends.
            // A client without this method fails here with NoSuchMethodError, which is logged and
            // rethrown.
            message.autoAck(false);
        } catch (NoSuchMethodError e) {
            logger.error("必须依赖qmq 1.3.1及以上版本", e);
            throw e;
        }
        this.provider = provider;
        this.executor = executor;
        this.message = message;
        this.jobName = message.getSubject();
        this.taskId = message.getMessageId();
        this.taskInProcess = taskInProcess;
        // The task is registered before the worker runs, so heartbeats and cancel lookups can find
        // it.
        this.taskInProcess.put(taskId, this);
        this.start = System.currentTimeMillis();
        this.init();
    }

    private void init() {
        remoteLogger = new LoggerAdapter(new AsyncLogger(new RemoteLogger(provider, taskId), executor));
    }

    @Override
    public Logger getLogger() {
        return remoteLogger;
    }

    @Override
    public void setRateCapacity(int capacity) {
        try {
            provider.reportCapacity(jobName, taskId, capacity);
        } catch (Exception e) {
            logger.warn("汇报任务总量出错", e);
        }
    }

    @Override
    public void addRate(int delta) {
        process.addAndGet(delta);
        reportProcess();
    }

    @Override
    public void setRate(int rate) {
        process.set(rate);
        reportProcess();
    }

    private void reportProcess() {
        try {
            provider.reportProcess(jobName, taskId, process.get());
        } catch (Exception e) {
            logger.warn("汇报进度出错", e);
        }
    }

    @Override
    public void autoAck(boolean auto) {
        this.autoAck = auto;
    }

    @Override
    public void finish() {
        ack(null);
    }

    /**
     * Called after the worker returns. An exception fails the task; otherwise the task is finished
     * only while autoAck is still true. A worker that turned autoAck off must call finish or fail
     * itself, or the message stays unacknowledged and the task keeps being heartbeated.
     */
    void autoFinish(Throwable e) {
        if (e != null) {
            fail(e);
            return;
        }

        if (autoAck) {
            finish();
        }
    }

    @Override
    public void fail(Throwable e) {
        getLogger().error("执行任务出现异常", e);
        ack(e);
    }

    private void ack(Throwable e) {
        try {
            long elapsed = System.currentTimeMillis() - start;
            message.ack(elapsed, e);
        } finally {
            taskInProcess.remove(taskId);
        }
    }

    void stop() {
        stopped.set(true);
    }

    @Override
    public boolean isStopped() {
        // Example: three heartbeat rounds failing in a row bring lost to 3 and the task reports
        // stopped. One successful round resets it, but a stop from a cancel stays.
        return stopped.get() || lost >= 3;
    }

    void lost() {
        lost++;
    }

    void recover() {
        lost = 0;
    }
}
