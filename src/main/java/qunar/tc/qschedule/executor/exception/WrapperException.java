/*
 * Carries any throwable inside an unchecked exception, so it can propagate without a throws
 * clause; getWrappedException returns the original.
 */
package qunar.tc.qschedule.executor.exception;

public class WrapperException extends RuntimeException {
    private static final long serialVersionUID = -1949898044575807949L;
    private final Throwable wrappedException;
    public WrapperException(Throwable e) {
        this.wrappedException = e;
    }
    
    public Throwable getWrappedException() {
        return this.wrappedException;
    }
}
