/*
 * Share format for exporting the whole project as an archive: it provides the project label and a
 * payload with an empty size, and adds no option groups of its own.
 */
package app.share;

import app.core.Localizer;
import app.core.ScreenSizes;
import app.render.RenderFormat;
import app.project.Project;

class ProjectArchiveFormat extends ShareFormat {

    public ProjectArchiveFormat(Project project) {
        super(project);
    }

    @Override
    ShareFormatLabel createLabel() {
        return new ProjectLabel();
    }

    @Override
    RenderFormat createPayload() {
        // Uses ScreenSizes.empty() as the size, unlike the GIF format, which computes one from the
        // chosen options; the two trailing strings are passed to RenderFormat as given.
        return new RenderFormat(
                Localizer.translateName("Project"),
                ScreenSizes.empty(),
                "stopmotionstudiomobile",
                "com.welvilin.stopmotion.archive");
    }
}
