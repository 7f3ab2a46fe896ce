/*
 * Shows a debug screen built from activity_debug with four buttons that open the capture, frame
 * editor, project explorer and welcome screens; each handler starts its screen with an explicit
 * Intent that carries no extras.
 */
package com.welvilin.stopmotionstudio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welvilin.stopmotionstudio.capture.CACaptureActivity;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.projectexplorer.CAProjectExplorerActivity;
import com.welvilin.stopmotionstudio.projectexplorer.CAWelcomeActivity;

public class DebugActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
    }

    /**
     * The public void method with one View parameter is the form Android requires for a handler
     * named in a layout's onClick attribute; the View argument is unused.
     */
    public void actionCapture(View b) {
        Intent newActivity = new Intent(this, CACaptureActivity.class);
        startActivity(newActivity);
    }

    public void actionFrameEditor(View b) {
        Intent newActivity = new Intent(this, CAFrameEditorActivity.class);
        startActivity(newActivity);
    }

    public void onProjectExplorerButtonClick(View b) {
        Intent newActivity = new Intent(this, CAProjectExplorerActivity.class);
        startActivity(newActivity);
    }

    public void onProjectDetailButtonClick(View b) {
        Intent newActivity = new Intent(this, CAWelcomeActivity.class);
        startActivity(newActivity);
    }
}
