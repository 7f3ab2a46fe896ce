/*
 * Share action that hands the rendered file to CAShareFileSaveActivity so the user can save it. It
 * passes the path, the payload's type identifier and extension, and the project name as intent
 * extras, then reports success through the optional listener.
 */
package app.share;

import android.content.Context;
import android.content.Intent;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.share.CAShareFileSaveActivity;
import app.core.Localizer;
import app.render.RenderFormat;
import app.project.Project;

public class SaveFileAction extends ShareAction {

    public SaveFileAction() {
        super("save", Localizer.translateName("Save as"), R.drawable.save, "video/*");
        getMimeTypes().add("image/*");
        getMimeTypes().add("application/*");
        getMimeTypes().add("com.welvilin.stopmotion.all-images");
    }

    @Override
    public void share(Context context, Project project, RenderFormat exportPayload, String filePath) {
        Intent intent = new Intent(context, CAShareFileSaveActivity.class);
        // The extra keys contain spaces and have to match the names the receiving activity reads.
        intent.putExtra("video file path", filePath);
        intent.putExtra("UTI", exportPayload.getUti());
        intent.putExtra("file extension", exportPayload.getExtension());
        intent.putExtra("project name", project.getName());
        context.startActivity(intent);
        // Success is reported as soon as the activity is launched, not when the file is actually
        // saved.
        if (listener != null) listener.onSuccess(filePath);
    }
}
