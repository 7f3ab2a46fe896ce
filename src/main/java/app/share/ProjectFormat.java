package app.share;

import app.export.ExportSettings;
import app.project.Project;
import app.util.CameraDefaults;
import app.util.Localizer;

class ProjectFormat extends ShareFormat {

	public ProjectFormat(Project project) {
		super(project);
	}

	@Override
	FormatLabel createLabel() {
		return new ProjectLabel();
	}

	/**
	 * Builds the project archive at CameraDefaults.projectSize. There are no option rows.
	 */
	@Override
	ExportSettings createExport() {
		return new ExportSettings(Localizer.localizeLabel("Project"),CameraDefaults.projectSize(),"stopmotionstudiomobile","com.welvilin.stopmotion.archive");
	}
}
