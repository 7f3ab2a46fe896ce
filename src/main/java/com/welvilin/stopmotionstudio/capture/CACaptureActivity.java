/*
 * Hosts a full-screen capture screen for the project stored in the session store under
 * "CAProject", and closes with RESULT_CANCELED when no project is stored there. Each image the
 * capture view delivers is rendered into a new image frame, inserted at the project's current
 * frame index and saved. The view's frame strip and preview are then refreshed on the UI thread.
 * The preview starts in onCreate and onResume and stops in onPause. The on-screen back control and
 * the back key both end in finishCapture, while releasing Enter or a volume key fires the shutter.
 */
package com.welvilin.stopmotionstudio.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.welvilin.stopmotionstudio.R;
import app.project.Frame;
import app.project.Project;
import app.core.DebugLog;
import app.core.LocalBroadcaster;
import app.core.SessionStore;
import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationPanel;

public class CACaptureActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Loaded once in onCreate and shared by the capture callback, the capture view and the
     * configuration view.
     */
    private Project project;
    /**
     * Created lazily on the first captured image and reused for every later capture while this
     * activity lives.
     */
    private ImageProducer frameEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        project = (Project) SessionStore.getInstance().get("CAProject");
        if (project == null) {
            DebugLog.log("No project data found in intend.");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.activity_cacapture);

        final CACaptureView cv = (CACaptureView) findViewById(R.id.cacapture_captureview);
        // The callback may run off the UI thread, which is why only the view refresh below is
        // posted back to it.
        cv.setCACaptureViewListener(new CACaptureView.CaptureResultListener() {
            @Override
            public void onImageCaptured(final Bitmap image, final String rawFileUrl) {
                Frame f = new Frame(Frame.FrameType.FrameTypeImage);
                if (frameEditor == null) {
                    frameEditor = new ImageProducer(project);
                }
                // The new frame is filled from the captured bitmap before insertion, so the frame
                // list never receives an empty frame.
                frameEditor.renderAllTypes(image, 0.0F, f);
                project.getFrames().insert(project.getFrames().getCurrentIndex(), f);
                // A failed save is only logged: the frame stays in the in-memory list and
                // capturing continues.
                try {
                    project.save();
                } catch (Exception e) {
                    DebugLog.logException(e);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cv.refreshFrames();
                        cv.refreshPreview();
                    }
                });
            }
        });
        cv.setProject(project);

        LinearLayout settingsView = (LinearLayout) findViewById(R.id.cacaptureview_camerasettingsview);
        // The panel and the capture-source view are handed to the capture view through its public
        // fields, and the source view is then seeded with the view's current capture source.
        ConfigurationPanel configurationPopup = new ConfigurationPanel(this, null, settingsView);
        configurationPopup.setModal(false);
        cv.configurationPopup = configurationPopup;
        CaptureConfigurationView sourceView = new CaptureConfigurationView(this, null, null, project);
        configurationPopup.setConfigurationContentView(sourceView);
        cv.sourceView = sourceView;
        sourceView.setCaptureSource(cv.getCaptureSource());

        ImageButton btn = (ImageButton) findViewById(R.id.cacapture_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCapture();
            }
        });

        final LinearLayout configurationView = (LinearLayout) findViewById(R.id.cacaptureview_configurationview);
        final ImageButton timerButton = (ImageButton) findViewById(R.id.cacaptureactivity_timerbutton);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cv.showTimerConfiguration(configurationView, null);
            }
        });

        // onResume also calls startPreview, and it runs right after onCreate.
        cv.startPreview();
    }

    /**
     * Finshes the capture.
     */
    public void finishCapture() {
        CACaptureView cv = (CACaptureView) findViewById(R.id.cacapture_captureview);
        // The view finishes its own work before the result is set; the caller receives result code
        // 21721 with an empty Intent rather than RESULT_OK.
        cv.finishUpAndExit();
        setResult(21721, new Intent());
        finish();
    }

    /**
     * Back pressed => close window !
     */
    @Override
    public void onBackPressed() {
        finishCapture();
    }

    /**
     * Activity resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CACaptureView cv = (CACaptureView) findViewById(R.id.cacapture_captureview);
        cv.startPreview();
    }

    /**
     * Activity paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        CACaptureView cv = (CACaptureView) findViewById(R.id.cacapture_captureview);
        cv.stopPreview();
    }

    /**
     * Logs the finalization.
     *
     * @throws Throwable
     */
    @Override
    public void finalize() throws Throwable {
        DebugLog.log("Activity will be finalized.");
        super.finalize();
    }

    /**
     * Listen to hard ware keys.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is swallowed on key down and acts on the following event, so one press closes the
        // screen once. Enter and volume keys consume the down event and take one picture on
        // release, so holding a key does not repeat shots. These keys never reach super, so the
        // system does not handle them.
        int keyCode = event.getKeyCode();
        int keyAction = event.getAction();

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    return true;
                }
                onBackPressed();
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if (keyAction == KeyEvent.ACTION_UP) {
                    CACaptureView cv = (CACaptureView) findViewById(R.id.cacapture_captureview);
                    cv.takePicture();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Notification about permission request result.
     *
     * @param requestCode  code
     * @param permissions  permissions
     * @param grantResults results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results are not forwarded; only the notification name is
        // broadcast, so receivers must query permission state themselves.
        LocalBroadcaster.send(this,"NotificationRequestPermissionsResult");
    }
}
