package qunar.tc.qmq;

/**
 * Stand-in for the message client: handles the messages of one subject. The consumer also exports
 * it over Dubbo as the receiver that the broker pushes to.
 */
public interface MessageListener {
    void onMessage(Message message);
}
