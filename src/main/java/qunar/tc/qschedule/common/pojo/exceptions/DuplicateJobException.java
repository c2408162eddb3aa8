/*
 * Checked, so every caller of register must deal with a name clash; it carries a message and no
 * cause.
 */
package qunar.tc.qschedule.common.pojo.exceptions;

/**
 * The job name is already registered by another application.
 */
public class DuplicateJobException extends Exception {
    private static final long serialVersionUID = 1L;

    public DuplicateJobException(String message) {
        super(message);
    }
}
