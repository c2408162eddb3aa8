/*
 * Funnels every SLF4J logging call, at any level, into the single abstract write method that a
 * subclass supplies.
 */
package qunar.util;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Stand-in for the common logging helper: every level is on, and each call is formatted as its
 * level and message, with the {} arguments filled in, then written with its Throwable.
 */
public abstract class AbstractLogger extends LegacyAbstractLogger {
    private static final long serialVersionUID = 1L;

    protected abstract void write(StringBuffer buf, Throwable t);

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] arguments, Throwable throwable) {
        write(new StringBuffer(level + " " + MessageFormatter.basicArrayFormat(msg, arguments)), throwable);
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    public boolean isTraceEnabled() {
        return true;
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }
}
