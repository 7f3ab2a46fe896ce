/*
 * A back press goes to the most recently added enabled OnBackPressedCallback, or to an optional
 * fallback Runnable when none is enabled. Callbacks sit in a deque, and each registration is
 * paired with a Cancellable that removes it again; the callback is handed every such Cancellable.
 * addCallback ties registration to a lifecycle. The callback sits in the deque from ON_START until
 * ON_STOP and is detached from the lifecycle at ON_DESTROY.
 */
package androidx.mh.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class OnBackPressedDispatcher {
    /**
     * Entries run oldest to newest, and onBackPressed walks the deque from the tail, so later
     * registrations take priority.
     */
    final ArrayDeque<OnBackPressedCallback> mOnBackPressedCallbacks = new ArrayDeque<>();
    private final Runnable mFallbackOnBackPressed;

    private class CallbackCancellable implements Cancellable {
        private final OnBackPressedCallback mCallback;

        CallbackCancellable(OnBackPressedCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void cancel() {
            // This removes the first matching entry from the deque, then unlinks this Cancellable
            // from the callback.
            OnBackPressedDispatcher.this.mOnBackPressedCallbacks.remove(this.mCallback);
            this.mCallback.removeCancellable(this);
        }
    }

    public OnBackPressedDispatcher() {
        this(null);
    }

    public OnBackPressedDispatcher(Runnable runnable) {
        this.mFallbackOnBackPressed = runnable;
    }

    Cancellable addCancellableCallback(OnBackPressedCallback onBackPressedCallback) {
        this.mOnBackPressedCallbacks.add(onBackPressedCallback);
        CallbackCancellable callbackCancellable = new CallbackCancellable(onBackPressedCallback);
        onBackPressedCallback.addCancellable(callbackCancellable);
        return callbackCancellable;
    }

    public void onBackPressed() {
        // With callbacks A then B added and B disabled, the walk checks B, skips it and hands the
        // press to A; at most one callback runs per press.
        Iterator<OnBackPressedCallback> descendingIterator = this.mOnBackPressedCallbacks.descendingIterator();
        while (descendingIterator.hasNext()) {
            OnBackPressedCallback next = descendingIterator.next();
            if (next.isEnabled()) {
                next.handleOnBackPressed();
                return;
            }
        }
        // This runs only when the deque is empty or every callback is disabled; with the
        // no-argument constructor nothing happens.
        Runnable runnable = this.mFallbackOnBackPressed;
        if (runnable != null) {
            runnable.run();
        }
    }

    public void addCallback(LifecycleOwner owner, OnBackPressedCallback onBackPressedCallback) {
        Lifecycle lifecycle = owner.getLifecycle();
        // If the lifecycle is already destroyed, no wrapper is created and the callback is never
        // registered.
        if (lifecycle.getCurrentState() != Lifecycle.State.DESTROYED) {
            onBackPressedCallback.addCancellable(new LifecycleOnBackPressedCancellable(lifecycle, onBackPressedCallback));
        }
    }

    private class LifecycleOnBackPressedCancellable implements LifecycleEventObserver, Cancellable {
        private Cancellable mCurrentCancellable;
        private final OnBackPressedCallback mOnBackPressedCallback;
        private final Lifecycle mWrapped;

        LifecycleOnBackPressedCancellable(Lifecycle lifecycle, OnBackPressedCallback onBackPressedCallback) {
            this.mWrapped = lifecycle;
            this.mOnBackPressedCallback = onBackPressedCallback;
            // With a LifecycleRegistry, adding an observer replays the events up to the current
            // state, so an owner that is already started delivers ON_START at once.
            lifecycle.addObserver(this);
        }

        @Override
        public void cancel() {
            // This stops lifecycle tracking and drops this wrapper from the callback. If a deque
            // registration is held, it is removed as well.
            this.mWrapped.removeObserver(this);
            this.mOnBackPressedCallback.removeCancellable(this);
            Cancellable cancellable = this.mCurrentCancellable;
            if (cancellable != null) {
                cancellable.cancel();
                this.mCurrentCancellable = null;
            }
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                // Each ON_START appends the callback to the tail of the deque again, giving it top
                // priority, and keeps the new registration so it can be removed later.
                this.mCurrentCancellable = OnBackPressedDispatcher.this.addCancellableCallback(this.mOnBackPressedCallback);
            } else if (event == Lifecycle.Event.ON_STOP) {
                Cancellable cancellable = this.mCurrentCancellable;
                if (cancellable != null) {
                    cancellable.cancel();
                }
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                cancel();
            }
        }
    }
}
