/*
 * Immutable and serializable so it can cross the remote Logger; the order number, not arrival,
 * gives a line's place in its task's log.
 */
package qunar.tc.qschedule.common.pojo;

import java.io.Serializable;

/**
 * One line of a task's log; order rises by one per line of the same task.
 */
public class LogRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long order;
    private final String message;

    public LogRecord(long order, String message) {
        this.order = order;
        this.message = message;
    }

    public long getOrder() {
        return order;
    }

    public String getMessage() {
        return message;
    }
}
