/*
 * On lifecycle ON_DESTROY of the given activity, this reaches into the activity's
 * InputMethodManager by reflection. It locks on the object read from the manager's mH field. If
 * mServedView is a view no longer attached to a window, it sets mNextServedView to null, then
 * calls isActive(). The three reflected fields are looked up at most once and kept in static
 * fields shared by every instance, with sInitializationState recording the outcome. Any access or
 * cast error ends the call early.
 */
package androidx.mh.activity;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.reflect.Field;

final class ImmLeaksCleaner implements LifecycleEventObserver {
    /**
     * 0 means the lookup has not been tried, 1 means all three fields were found and made
     * accessible, and 2 means a lookup was attempted and failed.
     */
    private static int sInitializationState;
    private static Field sLastSrvViewField;
    private static Field sNextServedViewField;
    private static Field sServedViewField;
    private Activity mActivity;

    ImmLeaksCleaner(Activity activity) {
        this.mActivity = activity;
    }

    private static void initReflection() {
        try {
            // This is set to 2 before the lookups, so a NoSuchFieldException on any of them leaves
            // the state at 2 and onStateChanged never tries again.
            sInitializationState = 2;
            sServedViewField = InputMethodManager.class.getDeclaredField("mServedView");
            sServedViewField.setAccessible(true);
            sNextServedViewField = InputMethodManager.class.getDeclaredField("mNextServedView");
            sNextServedViewField.setAccessible(true);
            sLastSrvViewField = InputMethodManager.class.getDeclaredField("mH");
            sLastSrvViewField.setAccessible(true);
            sInitializationState = 1;
        } catch (NoSuchFieldException ignored) {
        }
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (sInitializationState == 0) {
                initReflection();
            }
            if (sInitializationState == 1) {
                // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
                InputMethodManager inputMethodManager = (InputMethodManager) this.mActivity.getSystemService("input_method");
                try {
                    Object obj = sLastSrvViewField.get(inputMethodManager);
                    if (obj != null) {
                        // The served-view read and the write to mNextServedView both happen while
                        // holding the object read from mH.
                        synchronized (obj) {
                            try {
                                View view = (View) sServedViewField.get(inputMethodManager);
                                if (view != null) {
                                    // Only a served view detached from its window leads to
                                    // clearing mNextServedView; a null or still attached view
                                    // returns without touching the manager.
                                    if (!view.isAttachedToWindow()) {
                                        try {
                                            sNextServedViewField.set(inputMethodManager, null);
                                        } catch (IllegalAccessException ignored) {
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            } catch (IllegalAccessException ignored) {
                                return;
                            } catch (ClassCastException ignored) {
                                return;
                            }
                        }
                        // This is reached only after mNextServedView was cleared, and it runs
                        // outside the synchronized block.
                        inputMethodManager.isActive();
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }
}
