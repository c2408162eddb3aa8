/*
 * Integration tests that start one SchedulerServer with embedded ZooKeeper per class and drive one
 * shared SchedulerProvider against it. A test pushes a task with a typed server command and then
 * polls the server's list of printed lines for the registration, ack, log, progress or heartbeat
 * line it expects. The worker passes state back through static atomic references. Since tests
 * share the server, expected prefixes include the task id so that one test never matches another's
 * lines.
 */
package qunar.tc.qschedule.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import qunar.tc.qmq.Message;
import qunar.tc.qschedule.common.pojo.JobDetail;
import qunar.tc.qschedule.executor.exception.WrapperException;
import qunar.tc.qschedule.server.SchedulerServer;
import qunar.tc.schedule.Parameter;
import qunar.tc.schedule.TaskHolder;
import qunar.tc.schedule.TaskMonitor;
import qunar.tc.schedule.Worker;

/**
 * Each job through SchedulerProvider, against the stand-in scheduling server in this JVM. The
 * worker of job "work" does what the task's parameter "mode" says.
 */
public class SchedulerProviderTest {
    private static SchedulerServer server;
    private static String address;
    private static SchedulerProvider provider;
    /**
     * Set by the default mode; parameterReadsTheMessage reads it only after the task's ack
     * arrives.
     */
    private static final AtomicReference<Parameter> parameter = new AtomicReference<>();
    /**
     * Kept so that taskIsAcked can finish the task itself after checking that no ack came.
     */
    private static final AtomicReference<TaskMonitor> manual = new AtomicReference<>();

    private static final Worker worker = new Worker() {
        @Override
        public void doWork(Parameter p) {
            TaskMonitor monitor = TaskHolder.getKeeper();
            // A task without mode gives null here, and a switch on a null String throws
            // NullPointerException; every command in these tests sets mode.
            switch (p.getString("mode")) {
                case "wrap":
                    // Unchecked wrapper; taskIsAcked expects the ack's error to be the wrapped
                    // IOException's text.
                    throw new WrapperException(new IOException("disk"));
                case "manual":
                    // With auto-ack off, returning from doWork sends no ack; the saved monitor is
                    // finished later by the test.
                    monitor.autoAck(false);
                    manual.set(monitor);
                    break;
                case "progress":
                    // Capacity 5, then rate 0+2=2, 2+1=3, then set to 4; progressIsReported waits
                    // for 2, 3 and 4 in turn.
                    monitor.setRateCapacity(5);
                    monitor.addRate(2);
                    monitor.addRate(1);
                    monitor.setRate(4);
                    break;
                case "log":
                    // These become log records #2 and #3, the error one carrying the stack trace.
                    monitor.getLogger().info("a {}", 1);
                    monitor.getLogger().error("b", new IllegalStateException("boom"));
                    break;
                case "wait":
                    // Polls every 50 ms until a cancel, or too many lost heartbeats, stops the
                    // task.
                    while (!monitor.isStopped()) {
                        sleep(50);
                    }
                    break;
                default:
                    // The 100 ms sleep is the lower bound taskIsAcked checks against the acked
                    // elapsed time.
                    parameter.set(p);
                    sleep(100);
            }
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        // Two separate free ports: the first for ZooKeeper, which is also the registry address,
        // the second for the server's Dubbo services.
        int port = freePort();
        server = new SchedulerServer(port, freePort());
        address = "127.0.0.1:" + port;
        provider = started(new SchedulerProvider(address), "work");
    }

    @Test
    public void initResolvesTheRegistry() throws Exception {
        // Points the no-argument provider at this server through registry.properties; finally
        // deletes the file so later tests don't read it.
        write("registry.properties", "local=" + address);
        try {
            started(new SchedulerProvider(), "start_job").destroy();
            await("registered job start_job app qschedule_example", 10);
        } finally {
            write("registry.properties", null);
        }
    }

    @Test
    public void scheduleRegistersTheJob() throws Exception {
        // The expected name sync_a1 shows the myid is trimmed and joined to the job name by an
        // underscore.
        System.setProperty("qschedule.myid", " a1 ");
        try {
            provider.schedule("sync", worker);
            await("registered job sync_a1 app qschedule_example", 10);
        } finally {
            System.clearProperty("qschedule.myid");
        }
        // %051d of 0 gives a name of 51 zeros, which schedule must refuse.
        String longName = String.format("%051d", 0);
        assertThrows(IllegalArgumentException.class, () -> provider.schedule(longName, worker));
        try {
            // As app other, job work clashes with the shared provider's registration, so the
            // server refuses it and the RuntimeException must carry the duplicate-name message.
            write("qunar-app.properties", "name=other\ntoken=t\nserver.app=other");
            assertTrue(assertThrows(RuntimeException.class, () -> provider.schedule("work", worker)).getMessage().contains("重复的job name"));
            // An empty token must also make schedule fail.
            write("qunar-app.properties", "name=other\ntoken=\nserver.app=other");
            assertThrows(RuntimeException.class, () -> provider.schedule("job1", worker));
            // A server.app that differs from the name must also make schedule fail.
            write("qunar-app.properties", "name=other\ntoken=t\nserver.app=another");
            assertThrows(RuntimeException.class, () -> provider.schedule("job2", worker));
        } finally {
            write("qunar-app.properties", null);
        }
        // Neither refused job may have left any line on the server.
        assertEquals(0, count("job1") + count("job2"));
    }

    @Test
    public void taskIsAcked() throws Exception {
        // The returned message id is also the task id in ack and log lines.
        String ok = server.command("run work mode=ok");
        // The trailing space keeps task 12.1 from matching an ack of 12.10, since ids end in a
        // running sequence number.
        Matcher elapsed = Pattern.compile(" elapsed (\\d+)ms error none").matcher(await("ack task " + ok + " ", 10));
        assertTrue(elapsed.find() && Long.parseLong(elapsed.group(1)) >= 100);
        String wrapped = server.command("run work mode=wrap");
        // The error must be the IOException's toString, not the wrapper's.
        assertTrue(await("ack task " + wrapped + " ", 10).endsWith("error java.io.IOException: disk"));
        String manualId = server.command("run work mode=manual");
        // The first log line proves the worker ran; the 500 ms then gives any unwanted auto-ack
        // time to show up.
        await("log task " + manualId + " #1", 10);
        Thread.sleep(500);
        assertEquals(0, count("ack task " + manualId));
        manual.get().finish();
        assertTrue(await("ack task " + manualId + " ", 10).endsWith("error none"));
    }

    @Test
    public void parameterReadsTheMessage() throws Exception {
        // Each pair is split at its first '=' only, and the JSON has no spaces, so it survives the
        // command's whitespace split intact.
        String id = server.command("run work mode=param s=x i=42 l=9000000000 d=1.5 f=2.5 bad=x json={\"name\":\"n\",\"appCode\":\"a\"}");
        await("ack task " + id + " ", 10);
        Parameter p = parameter.get();
        assertEquals("work", p.getJobName());
        assertEquals("x", p.getProperty("s", String.class));
        assertEquals(Integer.valueOf(42), p.getProperty("i", Integer.class));
        // 9000000000 is above the int range, so this checks a full long parse.
        assertEquals(Long.valueOf(9000000000L), p.getProperty("l", Long.class));
        assertEquals(Double.valueOf(1.5), p.getProperty("d", Double.class));
        assertEquals(Float.valueOf(2.5f), p.getProperty("f", Float.class));
        assertNull(p.getProperty("missing", Integer.class));
        assertThrows(NumberFormatException.class, () -> p.getProperty("bad", Long.class));
        assertEquals("a", p.getProperty("json", JobDetail.class).getAppCode());
        // toString must expose the message id as JSON field messageId.
        assertTrue(p.toString().contains("\"messageId\":\"" + id + "\""));
    }

    @Test
    public void progressIsReported() throws Exception {
        String id = server.command("run work mode=progress");
        // Capacity comes first, then one progress line for each of 2, 3 and 4.
        await("capacity work task " + id + ": 5", 10);
        for (int rate = 2; rate <= 4; rate++) {
            await("progress work task " + id + ": " + rate, 10);
        }
    }

    @Test
    public void taskLogArrivesInOrder() throws Exception {
        String id = server.command("run work mode=log");
        // Record #1 is the provider's own line for the received message, so the worker's lines
        // start at #2.
        await("log task " + id + " #1: INFO 收到的调度消息为: work " + id, 10);
        String second = await("log task " + id + " #2: INFO a 1", 10);
        String third = await("log task " + id + " #3: ERROR b", 10);
        assertTrue(third.contains("java.lang.IllegalStateException: boom\n\tat "));
        // Arrival order on the server must match the order of logging.
        assertTrue(server.received.indexOf(second) < server.received.indexOf(third));
    }

    @Test
    public void cancelStopsTheTask() throws Exception {
        String id = server.command("run work mode=wait");
        // Waits until the task is running before any cancel is sent.
        await("log task " + id + " #1", 10);
        // The server gives a cancel the id nosuch-cancel, so its ack is awaited under that id; it
        // must not stop the running task.
        server.command("cancel work nosuch");
        await("ack task nosuch-cancel ", 10);
        // Leaves 300 ms for a wrong stop to show up as an ack of the waiting task.
        Thread.sleep(300);
        assertEquals(0, count("ack task " + id + " "));
        server.command("cancel work " + id);
        await("ack task " + id + " ", 10);
    }

    @Test
    public void heartbeatReachesTheServer() throws Exception {
        String id = server.command("run work mode=wait");
        // Heartbeats are periodic, so up to 50 seconds is allowed for the first.
        await("heartbeat work task " + id, 50);
        server.command("cancel work " + id);
        await("ack task " + id + " ", 10);

        // Built directly with an inline executor and its own map, so lost and recover can be
        // driven without the server.
        DefaultTaskMonitor monitor = new DefaultTaskMonitor(provider, Runnable::run,
                new Message("work", "lost", Collections.emptyMap()), new ConcurrentHashMap<>());
        // Two losses, a recovery and two more leave it running, while the third loss in a row
        // stops it, so recover resets the count.
        monitor.lost();
        monitor.lost();
        monitor.recover();
        monitor.lost();
        monitor.lost();
        assertFalse(monitor.isStopped());
        monitor.lost();
        assertTrue(monitor.isStopped());
    }

    @Test
    public void destroyStopsTasks() throws Exception {
        // A separate provider with its own port and job, so destroying it leaves the shared one
        // running.
        SchedulerProvider gone = started(new SchedulerProvider(address), "gone_job");
        await("ack task " + server.command("run gone_job mode=ok") + " ", 10);
        gone.destroy();
        // The broker hears of it from the registry.
        Thread.sleep(1000);
        // With the receiver gone, the push fails and command gives null.
        assertNull(server.command("run gone_job mode=ok"));
    }

    private static SchedulerProvider started(SchedulerProvider provider, String job) throws IOException {
        // The port is set before init, giving each provider in this JVM its own.
        provider.setPort(freePort());
        provider.init();
        provider.schedule(job, worker);
        return provider;
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free port; the socket closes before the port is used, so
        // another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes a file into the test classpath, which comes before the example's files; null deletes
     * it.
     */
    private static void write(String name, String content) throws Exception {
        // Needs the test classes on the file system: a classpath root inside a jar gives a URI
        // that File rejects.
        File file = new File(new File(SchedulerProviderTest.class.getResource("/").toURI()), name);
        if (content == null) {
            // Files.delete throws when the file is absent, so each delete must follow a write.
            Files.delete(file.toPath());
        } else {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String await(String start, int seconds) throws InterruptedException {
        // Up to seconds * 20 rounds of 50 ms. Every round scans all lines so far, so a line that
        // arrived before the wait began still matches.
        for (int i = 0; i < seconds * 20; i++) {
            for (String line : server.received) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the server did not get: " + start);
    }

    private static int count(String text) {
        int count = 0;
        for (String line : server.received) {
            // Matches text anywhere in a line, unlike await, which matches line starts.
            count += line.contains(text) ? 1 : 0;
        }
        return count;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns the interrupt into an unchecked exception so that doWork can call sleep.
            throw new WrapperException(e);
        }
    }
}
