/*
 * Starts a SchedulerProvider, binds one worker to example_job, and keeps the main thread blocked
 * on standard input, destroying the provider once input ends. For each task, the worker reads the
 * integer count, declares it as the progress capacity, and then logs and adds one unit of progress
 * per second. It checks the monitor's stop flag before each step.
 */
package qunar.tc.qschedule.example;

import java.util.concurrent.TimeUnit;

import qunar.tc.qschedule.executor.SchedulerProvider;
import qunar.tc.qschedule.executor.exception.WrapperException;
import qunar.tc.schedule.Parameter;
import qunar.tc.schedule.TaskHolder;
import qunar.tc.schedule.TaskMonitor;
import qunar.tc.schedule.Worker;

/**
 * An application with one job, example_job: each task counts to its parameter count, one step a
 * second, reporting each step, until it is done or stopped. Runs until standard input ends.
 * Argument: the registry address; without it, the config center gives it.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        SchedulerProvider provider = args.length > 0 ? new SchedulerProvider(args[0]) : new SchedulerProvider();
        provider.init();
        provider.schedule("example_job", new Worker() {
            @Override
            public void doWork(Parameter parameter) {
                // TaskHolder keeps the monitor per thread, so it is read here, on the thread
                // running this task, not when the worker is created.
                TaskMonitor monitor = TaskHolder.getKeeper();
                Integer count = parameter.getProperty("count", Integer.class);
                // With count 3, the loop logs steps 1 to 3 and the rate climbs 1, 2, 3 to meet the
                // capacity of 3, taking about three seconds.
                monitor.setRateCapacity(count);
                // The stop flag is checked only before each step, so a cancel takes effect once
                // the current one-second sleep ends.
                for (int i = 1; i <= count && !monitor.isStopped(); i++) {
                    monitor.getLogger().info("step {} of {}", i, count);
                    monitor.addRate(1);
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        // doWork cannot throw checked exceptions, so the interrupt is wrapped; per
                        // the Worker contract the wrapped cause is acked as the task's error.
                        throw new WrapperException(e);
                    }
                }
            }
        });
        System.out.println("example_job scheduled; end standard input to stop");
        // Reads and discards input until read gives -1 at end of stream, so the provider is
        // destroyed only after input ends.
        while (System.in.read() != -1) {
        }
        provider.destroy();
    }
}
