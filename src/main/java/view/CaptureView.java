/*
 * Abstract ViewGroup created with a null Context; Overlay implements the empty Callback interface.
 */
package view;

import android.view.ViewGroup;

public abstract class CaptureView extends ViewGroup {

    protected CaptureView() {
        super(null);
    }

    public interface Callback {

    }


    public abstract static class Overlay implements Callback {

    }
}
