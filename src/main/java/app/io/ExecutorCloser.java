/*
 * Blocks until every task of the executor has finished, and stops the tasks early once the waiting
 * thread is interrupted.
 */
package app.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Closes an executor the way ExecutorService.close() does: no new tasks, then waits until the
 * running ones finish. An interrupt while waiting cancels the tasks and keeps the interrupt flag.
 */
public abstract class ExecutorCloser {

    public static void close(ExecutorService executor) {
        executor.shutdown();
        boolean interrupted = false;
        while (!executor.isTerminated()) {
            try {
                executor.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                // Only the first interrupt calls shutdownNow; later ones just keep the loop
                // waiting.
                if (!interrupted) {
                    executor.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
