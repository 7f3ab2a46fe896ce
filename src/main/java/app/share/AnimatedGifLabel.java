/*
 * Supplies the translated "Animated GIF" title and the GIF icon that the format selector shows for
 * this format.
 */
package app.share;

import app.core.Localizer;
import com.welvilin.stopmotionstudio.R;

class AnimatedGifLabel extends ShareFormatLabel{
    @Override
    public String getLabel() {
        return Localizer.translate("Animated GIF");
    }

    @Override
    public int getIconRes() {
        return R.drawable.gif;
    }
}
