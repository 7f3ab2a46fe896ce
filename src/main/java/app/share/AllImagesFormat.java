package app.share;

import app.render.RenderFormat;
import app.project.Project;
import app.core.ScreenSizes;
import app.core.Localizer;

class AllImagesFormat extends ShareFormat {

	public AllImagesFormat(Project project) {
		super(project);
	}

	@Override
	FormatLabel createLabel() {
		return new AllImagesLabel();
	}

	/**
	 * Builds a zip of all images at ScreenSizes.fullHd. There are no option rows.
	 */
	@Override
	RenderFormat createExport() {
		return new RenderFormat(Localizer.localizeLabel("All Images"),ScreenSizes.fullHd(),"zip","com.welvilin.stopmotion.all-images");
	}

}
