/*
 * Read-only access to a task's job name, creation time and named values; getProperty returns a
 * value typed by the given class.
 */
package qunar.tc.schedule;

import java.util.Date;

/**
 * The task's parameters, as the scheduling server sent them.
 */
public interface Parameter {
    String getJobName();

    Date getCreatedDate();

    String getString(String name);

    <T> T getProperty(String name, Class<T> clazz);
}
