/*
 * Worker-side handle on one task: logging, progress as a rate against a capacity, acknowledgement
 * by auto-ack or by finish and fail, and a stop flag that the worker polls.
 */
package qunar.tc.schedule;

import org.slf4j.Logger;

/**
 * What a worker sees of its running task: the server-side log, progress, acknowledgement and
 * cancellation.
 */
public interface TaskMonitor {
    Logger getLogger();

    void setRateCapacity(int capacity);

    void addRate(int delta);

    void setRate(int rate);

    void autoAck(boolean auto);

    void finish();

    void fail(Throwable e);

    boolean isStopped();
}
