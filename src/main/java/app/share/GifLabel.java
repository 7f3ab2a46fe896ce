/*
 * Supplies the localized title and the GIF icon that stand for the animated GIF export in the
 * selector.
 */
package app.share;

import app.core.Localizer;

import com.welvilin.stopmotionstudio.R;

class GifLabel extends FormatLabel {

	@Override
	public int getIconResId() {
		return R.drawable.mdi_gif;
	}

	@Override
	public String getTitle() {
		return Localizer.localize("Animated GIF");
	}

}
