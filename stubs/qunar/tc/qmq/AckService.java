package qunar.tc.qmq;

/**
 * Stand-in for the message client: the broker's service that takes the ack of a message, with the
 * time its handling took and its error text (null for none).
 */
public interface AckService {
    void ack(String messageId, long elapsed, String error);
}
