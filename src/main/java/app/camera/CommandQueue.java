package app.camera;

import app.core.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs queued camera commands one at a time on a single scheduler thread every 30 ms. At most one
 * command of each type waits in the queue.
 */
public class CommandQueue {

    private final List queue = new ArrayList();
    private final Lock lock = new ReentrantLock();
    private ScheduledExecutorService scheduler;
    /**
     * Only read and written from processNext and takeNext, both on the scheduler thread, so the
     * lock does not guard it.
     */
    private int sequenceCounter;

    public CameraCommand commandTarget;


    /**
     * Try to process the next command on the command queue
     */
    private void processNext() {
        try {

            // Take the next command.
            CameraCommand cur = this.takeNext();

            if (cur != null) {
                if (!cur.process()) {
                    // This blocks the only scheduler thread, so every later tick also waits the
                    // 500 ms.
                    Thread.sleep(500);
                }
            } else if (this.commandTarget != null){
                this.commandTarget.sequence = this.sequenceCounter;
                this.commandTarget.process();
            }
        } catch (Exception exception) {
            // Catching everything keeps the periodic task alive; an exception escaping to
            // scheduleAtFixedRate would cancel all further runs.
            DebugLog.logException(exception);
        }
    }

    /**
     * Remove all queued commands of the same type as the given command.
     */
    private void removeStale(CameraCommand current) {

        List toRemove = new ArrayList();
        // find all stale commands
        for (CameraCommand cur :
                (List<CameraCommand>)this.queue) {
            if (cur.getType().equals(current.getType())) {
                toRemove.add(cur);
            }
        }

        // If we have stale command then trace that and remove it.
        if (toRemove.size() > 0) {
            DebugLog.logDebug("Remove stale commands.");
        }

        this.queue.removeAll(toRemove);
    }

    private CameraCommand takeNext() {
        CameraCommand result = null;
        this.lock.lock();
        try {
            if (this.queue.size() > 0) {
                result = (CameraCommand)this.queue.get(0);
                this.queue.remove(result);
            }
        } finally {
            this.lock.unlock();
        }

        if (result != null) {
            result.sequence = this.sequenceCounter;
            this.sequenceCounter++;
        }

        return result;
    }

    public boolean isStopped() {
        return (this.scheduler == null || this.scheduler.isShutdown());
    }

    /**
     * Add a command to the command queue. If there is an old similar command in the queue,
     * remove that from the queue.
     */
    public void enqueue(CameraCommand command) {
        // Commands offered before start() or after stop() are dropped silently.
        if (!command.isQueueable()) {
            return;
        }

        if (this.isStopped()) {
            return;
        }

        this.lock.lock();
        try {
            // Removing before adding keeps only the newest command of each type.
            this.removeStale(command);
            this.queue.add(command);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Start the command queue.
     */
    public void start() {
        DebugLog.logDebug("Start camera processor.");

        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first tick runs at once, then every 30 ms. A tick that overruns delays the next one
        // rather than overlapping it.
        scheduler.scheduleAtFixedRate(
                () -> processNext(),
                0,
                (long) 30,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Stops the queue processing.
     */
    public synchronized void stop() {
        if (this.scheduler != null) {
            // An in-flight tick finishes, but no further ticks run, and isStopped() then returns
            // true.
            this.scheduler.shutdown();
        }
        DebugLog.logDebug("Stop camera processor.");
    }

    public CommandQueue() {

    }
}
