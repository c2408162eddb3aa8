package qunar.tc.qmq.consumer;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import qunar.tc.qmq.AckService;
import qunar.tc.qmq.MessageListener;
import qunar.tc.qmq.utils.ReferenceBuilder;
import qunar.tc.qmq.utils.URLUtils;

/**
 * Stand-in for the message client's consumer. Each listener is exported over Dubbo as a receiver,
 * registered under the subject root and keyed by subject and consumer group; the broker pushes
 * messages to it, and acks go back to the broker's AckService under the broker group root.
 */
public class MessageConsumerProvider {
    private final String registryURL;
    private final int port;
    private String subjectRoot;
    private String brokerGroupRoot;
    private ReferenceConfig<AckService> broker;
    private final List<ServiceConfig<MessageListener>> receivers = new CopyOnWriteArrayList<>();

    public MessageConsumerProvider(String registryURL, int port) {
        this.registryURL = registryURL;
        this.port = port;
    }

    /**
     * The Dubbo service group of the receiver for a subject and consumer group.
     */
    public static String receiverGroup(String subject, String group) {
        return subject + "." + group;
    }

    public void setSubjectRoot(String subjectRoot) {
        this.subjectRoot = subjectRoot;
    }

    public void setBrokerGroupRoot(String brokerGroupRoot) {
        this.brokerGroupRoot = brokerGroupRoot;
    }

    public void setVersion(String version) {
        // Receivers of this stand-in take cancel messages at any version.
    }

    public void init() {
        broker = ReferenceBuilder.newRef(AckService.class)
                .withRegistryAddress(URLUtils.buildZKUrl(registryURL, brokerGroupRoot))
                .build();
        broker.setCheck(false);
    }

    /**
     * Each pushed message runs the listener on the executor; while its auto-ack is on when the
     * listener returns, the message is acked here, with the listener's error if it threw.
     */
    public void addListener(String subject, String group, final MessageListener listener, final Executor executor) {
        MessageListener receiver = message -> executor.execute(() -> {
            long start = System.currentTimeMillis();
            message.attach(broker.get());
            Throwable error = null;
            try {
                listener.onMessage(message);
            } catch (Throwable e) {
                error = e;
            }
            if (message.isAutoAck()) {
                message.ack(System.currentTimeMillis() - start, error);
            }
        });
        receivers.add(ReferenceBuilder.export(MessageListener.class, receiver,
                URLUtils.buildZKUrl(registryURL, subjectRoot), port, receiverGroup(subject, group)));
    }

    public void destroy() {
        for (ServiceConfig<MessageListener> receiver : receivers) {
            receiver.unexport();
        }
        receivers.clear();
    }
}
