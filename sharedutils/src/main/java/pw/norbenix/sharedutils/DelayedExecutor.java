/*
 * Runs a callback once a burst of triggers has gone quiet for delay milliseconds. A trigger sets
 * the status to WAITING, and the worker thread then moves it to READY and sleeps for delay. Any
 * trigger during that sleep sets WAITING again, so execute() only runs after a full delay with no
 * new trigger. An optional Trigger is polled once per delay on a second thread. Started instances
 * join a static pool that a shutdown hook stops.
 */
package pw.norbenix.sharedutils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DelayedExecutor implements Stoppable {
    static {
        // At JVM exit the hook runs stopAll, and stop() waits for VACANT, so each started instance
        // finishes its pending run before its threads end.
        Runtime.getRuntime().addShutdownHook(new Thread(DelayedExecutor::stopAll));
    }

    private static final Logger l = LogManager.getLogger(DelayedExecutor.class);
    private static final long VACANT_LOG_DELAY = 1800000;
    /**
     * Holds every started instance; stop() alone leaves an instance here, and only stopAll removes
     * them.
     */
    private static final Collection<DelayedExecutor> pool = Collections.synchronizedSet(new HashSet<>());
    public static void stopAll(){
        // Iterating a synchronizedSet requires holding its lock; removing through the iterator
        // empties the pool as it goes.
        synchronized (pool){
            Iterator<DelayedExecutor>itr = pool.iterator();
            while (itr.hasNext()){
                DelayedExecutor executor = itr.next();
                executor.stop();
                itr.remove();
            }
        }
    }

    private Trigger trigger;
    private Executor executor;
    private long delay;
    private long sleepInterval;
    private volatile Status status;
    private volatile boolean started;
    private String toString;

    private synchronized void changeStatus(Status status) {
        // Once STOPPED, no change is accepted, so trigger() before start() or after stop() does
        // nothing; a call with the current state is ignored so it doesn't log.
        if (this.status != status && this.status != Status.STOPPED) {
            this.status = status;
            l.info(this + " status: " + status);
        }
    }

    /**
     * Returns early if interrupted, after logging; every caller just goes round its loop again.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            l.error("Exception!", e);
        }
    }

    public DelayedExecutor(long delay, Executor executor, Trigger trigger) {
        this.delay = delay;
        if (executor == null) {
            throw new NullPointerException("Argument[executor] must not be null");
        }
        this.executor = executor;
        this.trigger = trigger;
        // E.g. delay 1000 gives 201 ms and delay 0 gives 1; the +1 keeps it positive, so
        // wait(sleepInterval) never becomes wait(0), which would wait until notified.
        sleepInterval = delay / 5 + 1;
        started = false;
        status = Status.STOPPED;
    }

    public DelayedExecutor(long delay, Executor executor) {
        this(delay, executor, null);
    }

    /**
     * Works from any state but STOPPED: from READY it restarts the delay, and from EXECUTING it
     * queues one more run after the current one.
     */
    public synchronized void trigger() {
        changeStatus(Status.WAITING);
    }

    public void start() {
        if (started) {
            throw new IllegalStateException(this + " is already started");
        }
        started = true;
        // Set directly, because changeStatus refuses to leave STOPPED.
        status = Status.VACANT;
        if (trigger != null) {
            new Thread(() -> {
                // Trigger thread: polls trigger.trigger() once per delay and skips polling while a
                // run is in progress.
                while (status != Status.STOPPED) {
                    while (status == Status.EXECUTING) {
                        sleep(sleepInterval);
                    }
                    // the executor does not start while the trigger runs
                    synchronized (this) {
                        if (status != Status.EXECUTING && trigger.trigger()) {
                            changeStatus(Status.WAITING);
                        }
                    }
                    sleep(delay);
                }
            }).start();
        }
        // Worker thread: WAITING goes to READY and sleeps for delay, and READY runs the executor
        // only if nothing re-triggered meanwhile. E.g. with delay 1000 and triggers at 0 and 600
        // ms, the 600 ms trigger sets WAITING, so at about 1000 ms the loop re-enters READY and
        // execute() runs near 2000 ms.
        new Thread(() -> {
            long count = 0;
            while (status != Status.STOPPED) {
                switch (status) {
                    case WAITING:
                        changeStatus(Status.READY);
                        sleep(delay);
                        break;
                    case READY:
                        changeStatus(Status.EXECUTING);
                        executor.execute();
                        synchronized (this) {
                            // a trigger() during the execution stays WAITING
                            if (status == Status.EXECUTING) {
                                changeStatus(Status.VACANT);
                            }
                        }
                        break;
                    case VACANT:
                        // count climbs back to 0 after VACANT_LOG_DELAY ms of summed vacant sleeps
                        // (1800000 ms is 30 minutes), so the vacant message logs at most once per
                        // that span; count is not reset when the state leaves VACANT.
                        if (count >= 0) {
                            l.info(this + " vacant sleeping");
                            count = -VACANT_LOG_DELAY;
                        } else {
                            count += sleepInterval;
                        }
                        sleep(sleepInterval);
                        break;
                }
            }
        }).start();
        pool.add(this);
        l.info(this + " started");
    }

    /**
     * Blocks until no run is pending or executing. wait() releases this monitor so changeStatus
     * can proceed; nothing calls notify, so it polls every sleepInterval.
     */
    public synchronized void waitTillVacant() {
        if(!started){
            throw new IllegalStateException(this+" is not started");
        }
        while (status != Status.VACANT) {
            try {
                wait(sleepInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits for VACANT so a pending or running execution completes first; STOPPED then ends both
     * thread loops after their current sleep.
     */
    @Override
    public synchronized void stop() {
        if(!started || status == Status.STOPPED){
            l.debug(this+" is already stopped");
            return;
        }
        while (status != Status.VACANT) {
            try {
                wait(sleepInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        changeStatus(Status.STOPPED);
    }

    @Override
    public String toString() {
        if (toString == null) {
            toString = "DelayedExecutor[" + Integer.toHexString(hashCode()) + "]";
        }
        return toString;
    }

    enum Status {
        VACANT, READY, WAITING, EXECUTING, STOPPED
    }

    public interface Executor {
        void execute();
    }

    /**
     * Return true to schedule a run; it is not called while the status is EXECUTING.
     */
    public interface Trigger {
        boolean trigger();
    }
}
