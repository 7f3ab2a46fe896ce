/*
 * Supplies the localized title and the images icon that stand for the all-images export in the
 * selector.
 */
package app.share;

import app.core.Localizer;

import com.welvilin.stopmotionstudio.R;

class AllImagesLabel extends FormatLabel {

	@Override
	public int getIconResId() {
		return R.drawable.mdi_images;
	}

	@Override
	public String getTitle() {
		return Localizer.localize("All Images");
	}

}
