/*
 * Wraps another Executor so each task runs inside a try/catch. Only Exception is caught, so an
 * Error thrown by a task still reaches the delegate's thread.
 */
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.runtime.logging.Logging;

import java.util.concurrent.Executor;

// Runs tasks on the wrapped executor and logs their failures.
class f_2 implements Executor {
  private final Executor c;

  f_2(Executor delegate) {
    this.c = delegate;
  }

  @Override
  public void execute(Runnable command) {
    // Every command is wrapped before it is handed on, so the delegate never runs an unwrapped
    // task.
    c.execute(new a_2(command));
  }

  static class a_2 implements Runnable {
    private final Runnable c;

    a_2(Runnable task) {
      this.c = task;
    }

    @Override
    public void run() {
      try {
        c.run();
      } catch (Exception ex) {
        Logging.e("Executor", "Background execution failure.", ex);
      }
    }
  }
}
