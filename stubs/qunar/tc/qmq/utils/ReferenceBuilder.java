package qunar.tc.qmq.utils;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

/**
 * Stand-in for the message client's helper: builds Dubbo references, and exports services, on a
 * ZooKeeper registry URL.
 */
public class ReferenceBuilder<T> {
    private static final ApplicationConfig APPLICATION = new ApplicationConfig("qschedule");

    static {
        APPLICATION.setQosEnable(false);
    }

    private final Class<T> type;
    private String registry;

    private ReferenceBuilder(Class<T> type) {
        this.type = type;
    }

    public static <T> ReferenceBuilder<T> newRef(Class<T> type) {
        return new ReferenceBuilder<>(type);
    }

    public ReferenceBuilder<T> withRegistryAddress(String registry) {
        this.registry = registry;
        return this;
    }

    public ReferenceConfig<T> build() {
        ReferenceConfig<T> reference = new ReferenceConfig<>();
        reference.setApplication(APPLICATION);
        reference.setRegistry(new RegistryConfig(registry));
        reference.setInterface(type);
        return reference;
    }

    /**
     * Exports ref over Dubbo on port, registered under registry in the service group (null for
     * none).
     */
    public static <T> ServiceConfig<T> export(Class<T> type, T ref, String registry, int port, String group) {
        ServiceConfig<T> service = new ServiceConfig<>();
        service.setApplication(APPLICATION);
        service.setRegistry(new RegistryConfig(registry));
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(type);
        service.setRef(ref);
        service.setGroup(group);
        service.export();
        return service;
    }
}
