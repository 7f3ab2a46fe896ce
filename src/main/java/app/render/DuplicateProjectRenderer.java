/*
 * Copies a project's folder into a new folder named by Project.createCopyName, opens the copy as a
 * Project, registers it with ProjectStore and returns the new name as the render result. Running
 * as a renderer lets the same RenderTask flow and the RendererFactory identifier lookup that drive
 * exports also drive duplication. Any failure, including too little disk space, is stored in the
 * error field and gives a null result.
 */
package app.render;

import app.core.CodedException;
import app.core.DebugLog;
import app.core.FileManager;
import app.core.Localizer;
import app.core.NotEnoughSpaceException;
import app.core.ScreenSizes;
import app.project.ProjectStore;
import app.project.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DuplicateProjectRenderer extends Renderer {

    private String duplicateProject(Project project, RenderFormat format) {
        setThreadName("CARendererDuplicate");

        try {
            // Create some files and path for the render task.
            String newProjectName = Project.createCopyName(project.getName());
            File projectFolder = new File(project.getFolderPath());
            File duplicateFolder = new File(newProjectName);

            // Check if there are enough free space to copy the project.
            if(isProjectCopyComplete(project, duplicateFolder) == false) {
                throw new NotEnoughSpaceException();
            }

            // Copy the projects folder.
            FileManager.getInstance().copyFilesInDirectory(projectFolder.getPath(), duplicateFolder.getPath());

            // Open the copied project.
            Project duplicate = new Project(newProjectName);

            // Generate name
            String oldName = project.getName();
            String oldName1 = project.getName();

            if( oldName.length() > 3) {
                char a = oldName.charAt(oldName.length()-3);
                char b = oldName.charAt(oldName.length()-2);
                char c = oldName.charAt(oldName.length()-1);

                if(Character.isDigit(b) && a == '(' && c == ')') {
                    DebugLog.logDebug("Change name.");
                    oldName1 = String.format("%s (%d)", oldName.substring(0, oldName.length()-3), b - '0' +1);
                }
                else {
                    oldName1 = String.format("%s (%d)", oldName1, 0 + 1);
                }
            }

            // Add to library.
            ProjectStore.getInstance().addProject(duplicate);
            return newProjectName;
        } catch (Exception e) {
            DebugLog.logException(e);
            // Every exception, including NotEnoughSpaceException, is wrapped in a new
            // CodedException here.
            this.error = new CodedException(e.getMessage(), "CAExportProjectRenderer", 98, e);
        }
        return null;
    }

    static public boolean isProjectCopyComplete(Project project, File outputFile) {
        // Ensure that there are enough space on disk.
        long avarageFileSize = project.getRequiredSpace();
        long diskSize = FileManager.getAvailableSpace(outputFile);
        if (diskSize == -1 || avarageFileSize == -1) return true;
        return (diskSize > avarageFileSize)? true:false;
    }

    @Override
    protected Object doInBackground(Object param) {
        return renderOutput((RenderRequest)param);
    }

    @Override
    protected String renderOutput(RenderRequest request) {
        return duplicateProject(request.getProject(),request.getFormat());
    }

    @Override
    public List getFormats() {
        List formats = new ArrayList();

        // Only the identifier counts when RendererFactory looks up a renderer; the empty screen
        // size and the extension are not used by that lookup.
        formats.add(new RenderFormat(
                Localizer.localize("Duplicate Project"),
                ScreenSizes.empty(),
                "stopmotionstudiomobile",
                "com.welvilin.stopmotion.duplicate_project"
        ));

        return formats;
    }
}
