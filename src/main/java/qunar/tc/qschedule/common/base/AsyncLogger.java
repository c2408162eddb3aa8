/*
 * Wraps a task Logger so that each log call is queued on the executor and returns at once; order
 * across calls is whatever the executor gives.
 */
package qunar.tc.qschedule.common.base;

import java.util.List;
import java.util.concurrent.Executor;

import qunar.tc.qschedule.common.pojo.LogRecord;

/**
 * Hands each call to the executor, so the caller never waits for the delegate.
 */
public class AsyncLogger implements Logger {
    private final Logger delegate;
    private final Executor executor;

    public AsyncLogger(Logger delegate, Executor executor) {
        this.delegate = delegate;
        this.executor = executor;
    }

    @Override
    public void log(final List<LogRecord> records) {
        // The list is passed on without a copy, so the caller must not change it after log
        // returns.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                delegate.log(records);
            }
        });
    }
}
