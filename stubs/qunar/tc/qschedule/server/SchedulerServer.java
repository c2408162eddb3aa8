package qunar.tc.qschedule.server;

import com.alibaba.dubbo.config.DubboShutdownHook;
import com.alibaba.dubbo.config.ReferenceConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import qunar.tc.qmq.AckService;
import qunar.tc.qmq.Message;
import qunar.tc.qmq.MessageListener;
import qunar.tc.qmq.consumer.MessageConsumerProvider;
import qunar.tc.qmq.utils.ReferenceBuilder;
import qunar.tc.qmq.utils.URLUtils;
import qunar.tc.qschedule.common.api.JobRegistryService;
import qunar.tc.qschedule.common.api.Logger;
import qunar.tc.qschedule.common.api.ProcessReporter;
import qunar.tc.qschedule.common.pojo.JobDetail;
import qunar.tc.qschedule.common.pojo.LogRecord;
import qunar.tc.qschedule.common.pojo.Ping;
import qunar.tc.qschedule.common.pojo.exceptions.DuplicateJobException;

/**
 * Stand-in for the scheduling server and its message broker. It starts an embedded ZooKeeper on
 * 127.0.0.1, answers the library's remote calls and the broker's acks, printing one line for each,
 * and pushes task and cancel messages on typed commands:
 * run <job> [key=value ...] and cancel <job> <taskId>.
 * Arguments: the ZooKeeper port (2181) and the Dubbo port (20880).
 */
public class SchedulerServer implements JobRegistryService, ProcessReporter, Logger, AckService {
    private static final String ROOT = "/qschedule";

    /**
     * Every line printed so far, for a test in the same JVM.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> jobs = new ConcurrentHashMap<>();
    private final Map<String, ReferenceConfig<MessageListener>> subjects = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final String address;
    private final ServerCnxnFactory zookeeper;

    public SchedulerServer(int zookeeperPort, int dubboPort) throws Exception {
        address = "127.0.0.1:" + zookeeperPort;
        File dir = Files.createTempDirectory("zookeeper").toFile();
        zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zookeeperPort), 100);
        zookeeper.startup(new ZooKeeperServer(dir, dir, 2000));
        String services = URLUtils.buildZKUrl(address, ROOT + "/server/group/default");
        ReferenceBuilder.export(JobRegistryService.class, this, services, dubboPort, null);
        ReferenceBuilder.export(ProcessReporter.class, this, services, dubboPort, null);
        ReferenceBuilder.export(Logger.class, this, services, dubboPort, null);
        ReferenceBuilder.export(AckService.class, this, URLUtils.buildZKUrl(address, ROOT + "/server/group"), dubboPort, null);
    }

    public static void main(String[] args) throws Exception {
        SchedulerServer server = new SchedulerServer(args.length > 0 ? Integer.parseInt(args[0]) : 2181,
                args.length > 1 ? Integer.parseInt(args[1]) : 20880);
        System.out.println("scheduling server, registry " + server.address + "; commands: run <job> [key=value ...], cancel <job> <taskId>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                server.command(line);
            }
        }
        server.stop();
    }

    /**
     * Runs one typed command and gives the id of the message it pushed, or null.
     */
    public String command(String line) {
        String[] words = line.trim().split("\\s+");
        Map<String, String> properties = new HashMap<>();
        String messageId;
        if (words[0].equals("run") && words.length > 1) {
            messageId = System.currentTimeMillis() + "." + sequence.incrementAndGet();
            for (int i = 2; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                properties.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        } else if (words[0].equals("cancel") && words.length == 3) {
            messageId = words[2] + "-cancel";
        } else {
            print("usage: run <job> [key=value ...] | cancel <job> <taskId>");
            return null;
        }
        try {
            subject(words[1]).get().onMessage(new Message(words[1], messageId, properties));
            print("pushed " + messageId + " to " + words[1]);
            return messageId;
        } catch (Exception e) {
            print("push to " + words[1] + " failed: " + e);
            return null;
        }
    }

    private ReferenceConfig<MessageListener> subject(String subject) {
        return subjects.computeIfAbsent(subject, name -> {
            ReferenceConfig<MessageListener> receiver = ReferenceBuilder.newRef(MessageListener.class)
                    .withRegistryAddress(URLUtils.buildZKUrl(address, ROOT + "/task"))
                    .build();
            receiver.setGroup(MessageConsumerProvider.receiverGroup(name, "default"));
            receiver.setScope("remote");
            receiver.setCheck(false);
            return receiver;
        });
    }

    public void stop() {
        DubboShutdownHook.getDubboShutdownHook().destroyAll();
        zookeeper.shutdown();
    }

    private void print(String line) {
        received.add(line);
        System.out.println(line);
    }

    @Override
    public void register(JobDetail jobDetail) throws DuplicateJobException {
        String owner = jobs.putIfAbsent(jobDetail.getName(), jobDetail.getAppCode());
        if (owner != null && !owner.equals(jobDetail.getAppCode())) {
            print("refused job " + jobDetail.getName() + " of app " + jobDetail.getAppCode() + ": app " + owner + " has it");
            throw new DuplicateJobException("job " + jobDetail.getName() + " is registered by app " + owner);
        }
        print("registered job " + jobDetail.getName() + " app " + jobDetail.getAppCode());
    }

    @Override
    public void reportCapacity(String jobName, String taskId, int capacity) {
        print("capacity " + jobName + " task " + taskId + ": " + capacity);
    }

    @Override
    public void reportProcess(String jobName, String taskId, int process) {
        print("progress " + jobName + " task " + taskId + ": " + process);
    }

    @Override
    public void heartbeat(Set<Ping> pings) {
        StringBuilder line = new StringBuilder("heartbeat");
        for (Ping ping : pings) {
            line.append(' ').append(ping.getJobName()).append(" task ").append(ping.getTaskId());
        }
        print(line.toString());
    }

    @Override
    public void log(String taskId, List<LogRecord> records) {
        for (LogRecord record : records) {
            print("log task " + taskId + " #" + record.getOrder() + ": " + record.getMessage());
        }
    }

    @Override
    public void ack(String messageId, long elapsed, String error) {
        print("ack task " + messageId + " elapsed " + elapsed + "ms error " + (error == null ? "none" : error));
    }
}
