/*
 * Shared chroma-key state: the sensitivity view writes the color, the enabled flag and the
 * sensitivity, and the background view writes the bitmap.
 */
package app.chromakey;

import android.graphics.Bitmap;

public interface ChromaKeySettings {
    boolean isEnabled();

    void setEnabled(boolean value);

    float getSensitivity();

    void setSensitivity(float sensitivity);

    void setKeyColor(int color);

    int getKeyColor();

    void setBackground(Bitmap bitmap);
}
