/*
 * Holds one Context for the whole process, with the holder created on the first getInstance call;
 * getContext returns null until setContext is called.
 */
package app.core;

import android.content.Context;

public class ContextHolder {

  private static ContextHolder instance;
  private Context context;

  protected ContextHolder() {
  }

  public static ContextHolder getInstance() {
    if (instance == null)
    {
      instance = new ContextHolder();
    }
    return instance;
  }

  public Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    this.context = context;
  }
}
