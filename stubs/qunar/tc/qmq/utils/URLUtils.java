package qunar.tc.qmq.utils;

/**
 * Stand-in for the message client's helper: registry URLs.
 */
public class URLUtils {
    /**
     * A Dubbo ZooKeeper registry URL for the address, whose root in ZooKeeper is path.
     */
    public static String buildZKUrl(String address, String path) {
        return "zookeeper://" + address + "?group=" + path;
    }
}
