package qunar.tc.qmq;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the message client: a message that the broker pushes to a consumer. It travels by
 * value; the consumer attaches the broker's ack service on arrival.
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String subject;
    private final String messageId;
    private final Date createdTime;
    private final Map<String, String> properties;

    private transient AckService broker;
    private transient volatile boolean autoAck;

    public Message(String subject, String messageId, Map<String, String> properties) {
        this.subject = subject;
        this.messageId = messageId;
        this.createdTime = new Date();
        this.properties = properties;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessageId() {
        return messageId;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public String getStringProperty(String name) {
        return properties.get(name);
    }

    /**
     * Acks go to this broker; auto-ack is on until the listener turns it off.
     */
    public void attach(AckService broker) {
        this.broker = broker;
        this.autoAck = true;
    }

    public void autoAck(boolean auto) {
        this.autoAck = auto;
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    public void ack(long elapsed, Throwable e) {
        broker.ack(messageId, elapsed, e == null ? null : e.toString());
    }

    @Override
    public String toString() {
        return subject + " " + messageId + " " + properties;
    }
}
