/*
 * Share target that hands a rendered file to the save activity along with its UTI, extension and
 * the project name. It accepts video, image and application types plus the all-images identifier.
 */
package app.share;

import android.content.Context;
import android.content.Intent;

import app.render.RenderFormat;
import app.project.Project;
import app.core.Localizer;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.share.CAShareFileSaveActivity;

public class SaveTarget extends ShareTarget {

	public SaveTarget() {
		super("save", Localizer.localizeLabel("Save as"), R.drawable.mdi_save, "video/*");
		// These tags are added to the base list after the constructor's video tag; the last one
		// equals the UTI that AllImagesFormat produces.
		super.getTags().add("image/*");
		super.getTags().add("application/*");
		super.getTags().add("com.welvilin.stopmotion.all-images");
	}

	@Override
	public void launch(Context context, Project project, RenderFormat settings, String filepath) {
	
		Intent saveIntent = new Intent(context,CAShareFileSaveActivity.class);
		saveIntent.putExtra("video file path", filepath);
		saveIntent.putExtra("UTI", settings.getUti());
		saveIntent.putExtra("file extension", settings.getExtension());
		saveIntent.putExtra("project name", project.getName());
		context.startActivity(saveIntent);

		if (callback!=null) {
			callback.onSuccess(filepath);
		}
	}
}
