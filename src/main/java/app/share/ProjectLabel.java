/*
 * Supplies the localized title and the project icon that stand for the project archive export in
 * the selector.
 */
package app.share;

import app.core.Localizer;

import com.welvilin.stopmotionstudio.R;

class ProjectLabel extends FormatLabel {

	@Override
	public int getIconResId() {
		return R.drawable.mdi_project;
	}

	@Override
	public String getTitle() {
		return Localizer.localize("Project");
	}

}
