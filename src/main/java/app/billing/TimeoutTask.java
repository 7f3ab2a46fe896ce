/*
 * Runnable meant to fire after a deadline. If the watched future has neither finished nor been
 * cancelled, it cancels it with interruption, logs the message, and then runs the optional
 * fallback.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.zzc;

import java.util.concurrent.Future;

public final class TimeoutTask implements Runnable {
    public final Future future;
    public final Runnable runnable;

    public TimeoutTask(Future future, Runnable runnable) {
        this.future = future;
        this.runnable = runnable;
    }

    public final void run() {
        Future future = this.future;
        if (!future.isDone() && !future.isCancelled()) {
            Object obj = this.runnable;
            future.cancel(true);
            zzc.zzn("BillingClient", "Async task is taking too long, cancel it!");
            // The fallback runs only when this task did the cancelling; a future that already
            // completed leaves the fallback unrun.
            if (obj != null) {
                ((Runnable) obj).run();
            }
        }
    }
}
