/*
 * Implements the scheduler. init connects a message consumer, a job register, remote progress and
 * log services and the thread pools. schedule then registers each job name and subscribes a
 * listener that runs the worker for every schedule message and flags running tasks on cancel
 * messages. Running tasks live in taskInProcess, shared with each DefaultTaskMonitor, which adds
 * and removes itself; a heartbeat thread pings the server for them every 45 seconds and marks them
 * lost or recovered. setRoot and setPort only take effect when called before init, which must
 * precede schedule.
 */
package qunar.tc.qschedule.executor;

import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.concurrent.ManagedExecutors;
import qunar.concurrent.ManagedScheduledThreadPool;
import qunar.tc.qconfig.client.Feature;
import qunar.tc.qconfig.client.MapConfig;
import qunar.tc.qmq.Message;
import qunar.tc.qmq.MessageListener;
import qunar.tc.qmq.consumer.MessageConsumerProvider;
import qunar.tc.qmq.utils.ReferenceBuilder;
import qunar.tc.qmq.utils.URLUtils;
import qunar.tc.qschedule.common.api.ProcessReporter;
import qunar.tc.qschedule.common.config.ApplicationConfiger;
import qunar.tc.qschedule.common.pojo.LogRecord;
import qunar.tc.qschedule.common.pojo.Ping;
import qunar.tc.qschedule.executor.exception.WrapperException;
import qunar.tc.schedule.Scheduler;
import qunar.tc.schedule.TaskHolder;
import qunar.tc.schedule.Worker;

public class SchedulerProvider implements Scheduler {
    private static final Logger logger = LoggerFactory.getLogger(SchedulerProvider.class);

    private static final int HEARTBEAT_THREADS = 1;
    /**
     * The limit applies to the name after any myid suffix added by JobRegister.
     */
    private static final int MAX_OF_JOB_NAME = 50;

    private String root = "qschedule";
    private final String registryURL;
    private int port = 20070;

    private MessageConsumerProvider consumer;
    private ReferenceConfig<ProcessReporter> processReporter;
    private ReferenceConfig<qunar.tc.qschedule.common.api.Logger> remoteLogger;

    private final ConcurrentHashMap<String, DefaultTaskMonitor> taskInProcess;
    private ManagedScheduledThreadPool heartbeatThreadPool;
    private ExecutorService asyncLoggerThreadPool;
    private JobRegister jobRegister;

    private ThreadPoolExecutor taskThreadPool;

    public SchedulerProvider() {
        this(null);
    }

    public SchedulerProvider(String registryURL) {
        if (Strings.isNullOrEmpty(registryURL)) {
            // 默认从配置中心获取registry
            this.registryURL = resolveAddress();
        } else {
            this.registryURL = registryURL;
        }
        this.taskInProcess = new ConcurrentHashMap<>();
    }

    /**
     * Looks up the server key in one config file, then uses its value as the key for the registry
     * address in a second. Any failure is logged and yields null, as does a missing key.
     */
    private String resolveAddress() {
        try {
            MapConfig config = MapConfig.get("tc_qschedule_client", "server.properties", Feature.DEFAULT);
            String server = config.asMap().get("server");
            config = MapConfig.get("tc_public_config", "registry.properties", Feature.DEFAULT);
            return config.asMap().get(server);
        } catch (Throwable e) {
            logger.warn("从配置中心获取配置失败", e);
        }
        return null;
    }


    @PostConstruct
    public void init() {
        // With the default root this points at /qschedule/server/group/default, through which the
        // job register and the remote services are found.
        String registry = URLUtils.buildZKUrl(registryURL, "/" + root + "/server/group/default");
        jobRegister = new JobRegister(new ApplicationConfiger(), registry);
        consumer = new MessageConsumerProvider(registryURL, port);
        consumer.setSubjectRoot("/" + root + "/task"); //设置接受消息subject的root
        consumer.setBrokerGroupRoot("/" + root + "/server/group");//设置broker地址的root
        try {
            // Needed for cancel support. On older clients the call throws and is only logged, and
            // cancel messages will not work.
            consumer.setVersion("1.4.0"); // 设置版本以支持取消功能
        } catch (Throwable e) {
            // 兼容qmq-client 2.0.0之前的版本，消息取消功能将无效
            logger.warn("不能设置consumer version,qmq-client版本过低，无法使用取消功能,如果需要使用该功能，请将qmq-client的版本升级至2.0.0以上");
        }
        consumer.init();

        processReporter = ReferenceBuilder.newRef(ProcessReporter.class)
                .withRegistryAddress(registry)
                .build();
        MethodConfig reportCapacity = new MethodConfig();
        reportCapacity.setName("reportCapacity");
        // Progress and capacity reports are fire-and-forget: the caller waits neither for a return
        // value nor for the send, so reporting does not block on the server.
        reportCapacity.setReturn(Boolean.FALSE);
        reportCapacity.setSent(Boolean.FALSE);
        MethodConfig reportProcess = new MethodConfig();
        reportProcess.setName("reportProcess");
        reportProcess.setReturn(Boolean.FALSE);
        reportProcess.setSent(Boolean.FALSE);
        processReporter.setMethods(Arrays.asList(reportCapacity, reportProcess));
        // Without this, startup would fail when no provider is registered yet.
        processReporter.setCheck(false);

        remoteLogger = ReferenceBuilder.newRef(qunar.tc.qschedule.common.api.Logger.class)
                .withRegistryAddress(registry)
                .build();
        remoteLogger.setCheck(false);
        // Both proxies are created eagerly during init rather than on the first report or log
        // call.
        processReporter.get();
        remoteLogger.get();

        initHeartbeatThreadPool();
        asyncLoggerThreadPool = ManagedExecutors.newSingleThreadExecutor(new NamedThreadFactory("qschedule-async-log", true));
        // This is the default pool for schedule(jobName, worker); both pools use daemon threads.
        taskThreadPool = (ThreadPoolExecutor) ManagedExecutors.newCachedThreadPool(new NamedThreadFactory("qschedule-task-executor", true));
    }

    @Override
    public void schedule(String jobName, Worker worker) {
        schedule(jobName, worker, taskThreadPool);
    }

    @Override
    public void schedule(String jobName, final Worker worker, final ThreadPoolExecutor executor) {
        Preconditions.checkNotNull(worker);
        Preconditions.checkNotNull(executor);
        // The registered name, possibly suffixed, is the subject the listener subscribes to, so
        // validation applies to it.
        final String newJobName = jobRegister.registry(jobName);
        validate(newJobName);
        consumer.addListener(newJobName, "default", new MessageListener() {
            @Override
            public void onMessage(Message message) {
                if (isCanceledMessage(message)) {
                    handleCancelMessage(message);
                } else {
                    handleScheduleMessage(message);
                }
            }

            private boolean isCanceledMessage(Message message) {
                // A cancel message carries the target task's message id followed by -cancel.
                return message.getMessageId().endsWith("-cancel");
            }

            private void handleScheduleMessage(Message message) {
                DefaultTaskMonitor keeper = new DefaultTaskMonitor(SchedulerProvider.this, asyncLoggerThreadPool, message, taskInProcess);
                // Makes the monitor reachable from the worker through TaskHolder until the task
                // ends.
                TaskHolder.init(keeper);

                keeper.getLogger().info("收到的调度消息为: {}", message);
                Throwable ex = null;
                try {
                    worker.doWork(new ExecutionParameter(message));
                } catch (WrapperException e) {
                    // WrapperException is unwrapped so the task fails with the cause the worker
                    // wrapped in it.
                    ex = e.getWrappedException();
                } catch (Throwable e) {
                    ex = e;
                } finally {
                    // Runs even when the worker throws, so the message is acknowledged (unless
                    // autoAck was turned off) and TaskHolder is cleared before the pool thread
                    // takes the next message.
                    keeper.autoFinish(ex);
                    TaskHolder.clear();
                }
            }

            private void handleCancelMessage(Message message) {
                String messageId = message.getMessageId();
                int index = messageId.indexOf("-cancel");
                // Example: id abc-cancel gives task id abc.
                String taskId = messageId.substring(0, index);
                logger.info("收到取消消息,taskid {}", taskId);
                DefaultTaskMonitor monitor = taskInProcess.get(taskId);
                // A task that already finished, or never ran in this process, is absent and the
                // cancel is ignored. stop only raises the flag the worker reads from isStopped.
                if (monitor != null) {
                    monitor.stop();
                }
            }
        }, executor);
    }

    public void log(String taskId, List<LogRecord> records) {
        remoteLogger.get().log(taskId, records);
    }

    protected void reportCapacity(String jobName, String taskId, int capacity) {
        processReporter.get().reportCapacity(jobName, taskId, capacity);
    }

    protected void reportProcess(String jobName, String taskId, int process) {
        processReporter.get().reportProcess(jobName, taskId, process);
    }

    @PreDestroy
    public void destroy() {
        if (consumer != null) {
            consumer.destroy();
        }
        if (heartbeatThreadPool != null && !heartbeatThreadPool.isShutdown()) {
            heartbeatThreadPool.shutdown();
        }
        // taskThreadPool is assigned last in init, so once it is set every resource shut down
        // below is set too.
        if (taskThreadPool != null) {
            taskThreadPool.shutdown();
            asyncLoggerThreadPool.shutdown();
            processReporter.destroy();
            remoteLogger.destroy();
            jobRegister.destroy();
        }
    }

    private void validate(String jobName) {
        Preconditions.checkArgument(jobName != null && jobName.length() != 0, "job name should not empty");
        Preconditions.checkArgument(jobName.length() <= MAX_OF_JOB_NAME, "job name should less than " + MAX_OF_JOB_NAME + " characters");
    }

    private void initHeartbeatThreadPool() {
        heartbeatThreadPool = new ManagedScheduledThreadPool(HEARTBEAT_THREADS, new NamedThreadFactory("qschedule-heartbeat", true));
        heartbeatThreadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Rounds with no running task send nothing.
                if (taskInProcess.isEmpty()) {
                    return;
                }
                sendHeartbeat();
            }
        }, 0, 45, TimeUnit.SECONDS);
    }

    private void sendHeartbeat() {
        Set<Ping> pings = Sets.newHashSet();
        for (DefaultTaskMonitor monitor : taskInProcess.values()) {
            pings.add(new Ping(monitor.jobName, monitor.taskId));
        }

        // Tasks can finish between the emptiness check and the loop, leaving no pings.
        if (pings.isEmpty()) {
            return;
        }
        try {
            processReporter.get().heartbeat(pings);
            // A successful round resets the lost count of each pinged task still running, and a
            // failed one increments it. After three failed rounds in a row, about 90 seconds from
            // the first, isStopped turns true.
            recover(pings);
        } catch (Exception e) {
            logger.error("send heartbeat error", e);
            lost(pings);
        }
    }

    private void recover(Set<Ping> pings) {
        for (Ping ping : pings) {
            DefaultTaskMonitor monitor = taskInProcess.get(ping.getTaskId());
            // Pinged tasks that finished in the meantime are no longer in the map and are skipped.
            if (monitor != null) {
                monitor.recover();
            }
        }
    }

    private void lost(Set<Ping> pings) {
        for (Ping ping : pings) {
            DefaultTaskMonitor monitor = taskInProcess.get(ping.getTaskId());
            if (monitor != null) {
                monitor.lost();
            }
        }
    }


    public void setRoot(String root) {
        this.root = root;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
