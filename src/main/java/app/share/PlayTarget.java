/*
 * Share target that opens the rendered file in the in-app movie viewer; it is tagged for video and
 * marked previewable.
 */
package app.share;

import android.content.Context;
import android.content.Intent;

import app.render.RenderFormat;
import app.project.Project;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.projectexplorer.CAMovieViewActivity;

public class PlayTarget extends ShareTarget {

	public PlayTarget() {
		super("play","play", R.drawable.mdi_play, "video/*");
		this.previewable = true;
	}

	@Override
	public void launch(Context context, Project project, RenderFormat settings, String filepath) {
	
		Intent playIntent = new Intent(context,CAMovieViewActivity.class);
		playIntent.putExtra("url",filepath);
		context.startActivity(playIntent);

		// Success is reported as soon as the viewer activity is started, not after playback.
		if (callback!=null) {
			callback.onSuccess(filepath);
		}
	}
}
