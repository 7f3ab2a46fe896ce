/*
 * Pairs the project to render with the chosen format; both are set only in the constructor and
 * read through getters.
 */
package app.render;

import app.project.Project;

public class RenderRequest {
    public RenderRequest(Project project, RenderFormat format) {
        this.project = project;
        this.format = format;
    }
    public RenderFormat getFormat() {
        return format;
    }
    public Project getProject() {
        return project;
    }

    private RenderFormat format = null;
    private Project project = null;
}
