/*
 * Share action that plays the rendered file inside the app by opening CAMovieViewActivity with the
 * file path passed under the "url" extra.
 */
package app.share;

import android.content.Context;
import android.content.Intent;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.projectexplorer.CAMovieViewActivity;
import app.render.RenderFormat;
import app.project.Project;

public class PlayMovieAction extends ShareAction {

    public PlayMovieAction() {
        super("play", "play", R.drawable.play, "video/*");
        // Sets the public opensInApp flag, which the base class leaves false, so callers can tell
        // this action stays in the app.
        opensInApp = true;
    }

    @Override
    public void share(Context context, Project project, RenderFormat exportPayload, String filePath) {
        Intent intent = new Intent(context, CAMovieViewActivity.class);
        intent.putExtra("url", filePath);
        context.startActivity(intent);
        // Success is reported right after the activity is started, with the file path as the
        // message, not after playback ends; onError is not called here.
        if (listener != null) {
            listener.onSuccess(filePath);
        }
    }
}
