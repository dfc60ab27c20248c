/*
 * Checks DelayedExecutor's timing rules. Triggers that arrive within the delay merge into one run,
 * and a trigger supplier answering true causes a run. The executor action never runs while that
 * supplier is still working, and stopping leaves no thread that keeps the JVM alive. Each test
 * starts the executor, waits on a latch or on waitTillVacant, then stops it.
 */
package pw.norbenix.sharedutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

public class DelayedExecutorTest {

    @Test
    public void quickTriggersRunTheExecutorOnce() {
        AtomicInteger runs = new AtomicInteger();
        DelayedExecutor executor = new DelayedExecutor(200, runs::incrementAndGet);
        executor.start();
        // Both triggers land well inside the 200 ms delay, so the expected count after
        // waitTillVacant is 1, not 2.
        executor.trigger();
        executor.trigger();
        executor.waitTillVacant();
        assertEquals(1, runs.get());
        executor.stop();
    }

    @Test
    public void triggerAnsweringTrueRunsTheExecutor() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        AtomicBoolean pending = new AtomicBoolean(true);
        // getAndSet answers true on the first poll and false on every later one, so exactly one
        // pending trigger is reported.
        DelayedExecutor executor = new DelayedExecutor(100, ran::countDown, () -> pending.getAndSet(false));
        executor.start();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        executor.stop();
    }

    @Test
    public void executorNeverRunsWhileTheTriggerDoes() throws Exception {
        AtomicBoolean triggering = new AtomicBoolean();
        AtomicBoolean overlapped = new AtomicBoolean();
        CountDownLatch runs = new CountDownLatch(3);
        DelayedExecutor executor = new DelayedExecutor(100, () -> {
            overlapped.compareAndSet(false, triggering.get());
            runs.countDown();
        }, () -> {
            triggering.set(true);
            // Holding the flag set for 60 ms lets an overlapping executor run see it. The supplier
            // keeps answering true until three runs have counted down.
            LockSupport.parkNanos(60_000_000);
            triggering.set(false);
            return runs.getCount() > 0;
        });
        executor.start();
        assertTrue(runs.await(10, TimeUnit.SECONDS));
        executor.stop();
        assertFalse(overlapped.get());
    }

    @Test
    public void programThatStopsOneExits() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Running StopAndEnd in a separate JVM on the same classpath shows whether a leftover
        // thread blocks exit. destroyForcibly then removes a hung child either way.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), StopAndEnd.class.getName()).start();
        boolean exited = p.waitFor(20, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue("the JVM hung at exit", exited);
    }

    public static class StopAndEnd {
        public static void main(String[] args) {
            DelayedExecutor executor = new DelayedExecutor(10, () -> { });
            executor.start();
            executor.stop();
        }
    }
}
