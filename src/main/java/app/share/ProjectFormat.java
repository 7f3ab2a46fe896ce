package app.share;

import app.render.RenderFormat;
import app.project.Project;
import app.core.ScreenSizes;
import app.core.Localizer;

class ProjectFormat extends ShareFormat {

	public ProjectFormat(Project project) {
		super(project);
	}

	@Override
	FormatLabel createLabel() {
		return new ProjectLabel();
	}

	/**
	 * Builds the project archive at ScreenSizes.empty. There are no option rows.
	 */
	@Override
	RenderFormat createExport() {
		return new RenderFormat(Localizer.localizeLabel("Project"),ScreenSizes.empty(),"stopmotionstudiomobile","com.welvilin.stopmotion.archive");
	}
}
