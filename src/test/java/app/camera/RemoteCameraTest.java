/*
 * Runs a RemoteCaptureSource against a StandInRemoteCamera that serves a red 32×24 JPEG, under
 * Robolectric with native graphics so the JPEG is really encoded and decoded. setUp links the
 * source to the server through a stored URL preference, attaches a preview and waits until the
 * source reports ready. Each test then acts on the source and polls for its outcome: the captured
 * bitmap, or the server's status values. tearDown releases the source before stopping the server.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;

import app.camera.remote.RemoteCaptureSource;
import app.core.CodedException;
import app.core.ContextHolder;
import app.core.PreferenceStore;
import app.core.SizeD;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import remote.StandInRemoteCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteCameraTest {

    private StandInRemoteCamera server;
    private CaptureSource source;
    private Activity activity;
    /**
     * Volatile so the polling in waitFor sees a bitmap written by whichever thread calls the
     * listener.
     */
    private volatile Bitmap captured;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextHolder.getInstance().setContext(activity.getApplication());
        Bitmap scene = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        server = new StandInRemoteCamera(jpeg.toByteArray());
        PreferenceStore.getInstance().putString(RemoteCaptureSource.URL_PREFERENCE, server.getUrl());

        source = new RemoteCaptureSource("CARemoteCameraManualCaptureSource", "Remote Camera").createController();
        source.setContext(activity);
        source.captureSize = new SizeD(32, 24);
        source.setListener(new CaptureSource.CaptureListener() {
            @Override
            public void onImageCaptured(Bitmap image, HashMap exifAttributes, CodedException error) {
                captured = image;
            }

            @Override
            public void onStatusChanged(int status) {
            }

            @Override
            public void onError(CodedException exception) {
            }
        });
        source.attachPreview(new FrameLayout(activity));
        waitFor(source::isReady);
    }

    @After
    public void tearDown() {
        source.release();
        server.stop();
    }

    @Test
    public void remoteSourceTakesPictureFromRemoteCamera() throws Exception {
        source.captureImage();
        waitFor(() -> captured != null);

        assertNotNull(captured);
        assertEquals(32, captured.getWidth());
        // JPEG coding may shift the red channel slightly, hence the tolerance of 8.
        assertEquals(255, Color.red(captured.getPixel(10, 10)), 8);
    }

    @Test
    public void settingsTabsSetTheSettingTheyName() throws Exception {
        ExposureCompensationView exposure = new ExposureCompensationView(activity, null);
        exposure.bindDevice(source);
        exposure.onItemSelected(new SelectionItem(1));
        IsoView iso = new IsoView(activity, null);
        iso.bindDevice(source);
        iso.onItemSelected(new SelectionItem(400));
        ShutterView shutter = new ShutterView(activity, null);
        shutter.bindDevice(source);
        // Shutter value 10000 must reach the server as an exposure duration of 0.01, a factor of
        // one million.
        shutter.onItemSelected(new SelectionItem(10000));
        // Waits only for the ISO and the duration; the bias is read without a wait of its own, and
        // all statuses compare as Double values.
        waitFor(() -> Double.valueOf(400).equals(server.getStatus("currentISO")) && Double.valueOf(0.01).equals(server.getStatus("currentExposureDuration")));

        assertEquals(1.0, server.getStatus("exposureTargetBias"));
        assertEquals(400.0, server.getStatus("currentISO"));
        assertEquals(0.01, server.getStatus("currentExposureDuration"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds, about five seconds, and returns quietly on
        // timeout, leaving the failure to the caller's assertions.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
