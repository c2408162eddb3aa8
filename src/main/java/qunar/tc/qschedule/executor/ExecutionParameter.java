/*
 * Exposes a schedule message's subject, creation time and string properties to a worker as its job
 * parameters.
 */
package qunar.tc.qschedule.executor;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import qunar.tc.qmq.Message;
import qunar.tc.schedule.Parameter;

class ExecutionParameter implements Parameter {
    private final Message message;

    public ExecutionParameter(Message message) {
        this.message = message;
    }

    @Override
    public String getJobName() {
        return message.getSubject();
    }

    @Override
    public Date getCreatedDate() {
        return message.getCreatedTime();
    }

    @Override
    public String getString(String name) {
        return message.getStringProperty(name);
    }

    /**
     * A missing property gives null. String and the boxed Integer, Long, Double and Float are
     * parsed directly, so "42" with Long.class gives 42L and a non-numeric value throws
     * NumberFormatException. Any other class is read from the value as JSON.
     */
    @Override
    public <T> T getProperty(String name, Class<T> clazz) {
        String value = message.getStringProperty(name);
        if (value == null) {
            return null;
        }

        if (String.class.equals(clazz)) {
            return clazz.cast(value);
        } else if (Integer.class.equals(clazz)) {
            return clazz.cast(Integer.parseInt(value));
        } else if (Long.class.equals(clazz)) {
            return clazz.cast(Long.parseLong(value));
        } else if (Double.class.equals(clazz)) {
            return clazz.cast(Double.parseDouble(value));
        } else if (Float.class.equals(clazz)) {
            return clazz.cast(Float.parseFloat(value));
        }

        return JSON.parseObject(value, clazz);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(message);
    }
}
