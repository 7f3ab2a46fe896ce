package app.share;

import app.export.ExportSettings;
import app.project.Project;
import app.util.CameraDefaults;
import app.util.Localizer;

class AllImagesFormat extends ShareFormat {

	public AllImagesFormat(Project project) {
		super(project);
	}

	@Override
	FormatLabel createLabel() {
		return new AllImagesLabel();
	}

	/**
	 * Builds a zip of all images at CameraDefaults.allImagesSize. There are no option rows.
	 */
	@Override
	ExportSettings createExport() {
		return new ExportSettings(Localizer.localizeLabel("All Images"),CameraDefaults.allImagesSize(),"zip","com.welvilin.stopmotion.all-images");
	}

}
