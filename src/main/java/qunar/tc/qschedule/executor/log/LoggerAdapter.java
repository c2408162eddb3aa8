/*
 * Bridges an AbstractLogger to the scheduler's Logger: each formatted message, with any
 * throwable's stack trace appended, becomes one LogRecord passed on alone.
 */
package qunar.tc.qschedule.executor.log;

import com.google.common.base.Throwables;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import qunar.tc.qschedule.common.base.Logger;
import qunar.tc.qschedule.common.pojo.LogRecord;
import qunar.util.AbstractLogger;

public class LoggerAdapter extends AbstractLogger {

    private static final long serialVersionUID = -8835502933336841272L;
    private final Logger logger;
    /**
     * Sequence shared by every write on this adapter; incrementAndGet numbers the first record 1
     * and keeps numbers unique across threads.
     */
    private final AtomicLong order = new AtomicLong(0);

    public LoggerAdapter(Logger logger) {
        this.logger = logger;
        this.name = "";
    }

    protected void write(StringBuffer buf, Throwable t) {
        if(null != t) {
            buf.append(computeThrowableString(t));
        }
        // Numbering comes after the text is complete, so a write of "start" followed by one of
        // "done" gets orders 1 and 2.
        LogRecord record = new LogRecord(order.incrementAndGet(), buf.toString());
        logger.log(Arrays.asList(record));
    }
    
    private String computeThrowableString(Throwable t) {
        return Throwables.getStackTraceAsString(t);
    }
}
