/*
 * Supplies the localized title and the flipbook icon that stand for the flipbook export in the
 * selector.
 */
package app.share;

import app.core.Localizer;

import com.welvilin.stopmotionstudio.R;

class FlipbookLabel extends FormatLabel {

	@Override
	public int getIconResId() {
		return R.drawable.mdi_flipbook;
	}

	@Override
	public String getTitle() {
		return Localizer.localize("Flipbook");
	}

}
