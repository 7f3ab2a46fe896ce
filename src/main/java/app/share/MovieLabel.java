/*
 * Supplies the localized title and the movie icon that stand for the movie export in the selector.
 */
package app.share;

import app.core.Localizer;

import com.welvilin.stopmotionstudio.R;

class MovieLabel extends FormatLabel {

	@Override
	public int getIconResId() {
		return R.drawable.mdi_movie;
	}

	@Override
	public String getTitle() {
		return Localizer.localize("Movie");
	}

}
