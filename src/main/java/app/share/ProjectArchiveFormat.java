package app.share;

import app.core.Localizer;
import app.core.ScreenSizes;
import app.render.ExportPayload;
import app.project.Project;

class ProjectArchiveFormat extends ShareFormat {

    public ProjectArchiveFormat(Project project) {
        super(project);
    }

    @Override
    ShareFormatLabel createLabel() {
        return new ProjectLabel();
    }

    /**
     * No options. The archive uses ScreenSizes.empty() for its size and its own extension.
     */
    @Override
    ExportPayload createPayload() {
        return new ExportPayload(
                Localizer.translateName("Project"),
                ScreenSizes.empty(),
                "stopmotionstudiomobile",
                "com.welvilin.stopmotion.archive");
    }
}
