package com.welvilin.stopmotionstudio.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import app.camera.legacy.StandInCamera;
import app.core.ContextHolder;
import app.core.PreferenceStore;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CACaptureViewTest {

    private CACaptureView captureView;
    private Bitmap captured;

    @Before
    public void setUp() throws Exception {
        // The bus is a process singleton that Robolectric does not reset: drop earlier tests' views.
        java.lang.reflect.Field bus = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextHolder.getInstance().setContext(activity.getApplication());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PreferenceStore.getInstance().putBoolean("isCameraLegacyModeEnabled", true);
        PreferenceStore.getInstance().putString("LAST_USED_CAPTURESOURCE_ID", "6d7184db-ea4e-49fe-80c5-1f59cadefdc1");

        Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.GREEN);
        // The red square covers x and y from 0 to 15, so pixel (4,4) is red and pixel (40,30)
        // stays green.
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                scene.setPixel(x, y, Color.RED);
            }
        }
        StandInCamera.install(activity, scene);

        captureView = new CACaptureView(activity, null);
        activity.setContentView(captureView);
        // No project is set on the view; the tests read pictures only from the listener.
        captureView.setProject(null);
        captureView.setCACaptureViewListener((image, rawFileUrl) -> captured = image);
        captureView.startPreview();
        // Shutting down and awaiting the executor lets the preview start finish before any test
        // runs. The idle then delivers what it posted to the main thread.
        captureView.executor.shutdown();
        captureView.executor.awaitTermination(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void takePictureDeliversTheCameraPicture() {
        // isReady must already hold after setUp's wait; otherwise takePicture would have no open
        // camera.
        assertTrue(captureView.isReady());
        captureView.takePicture();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(captured);
        // A width of 64 and the red corner at (4,4) show that the picture arrives unscaled and
        // unrotated.
        assertEquals(64, captured.getWidth());
        assertEquals(Color.RED, nearest(captured.getPixel(4, 4)));
        assertEquals(Color.GREEN, nearest(captured.getPixel(40, 30)));
    }

    /** The open source, keying onto a blue backdrop at the stand-in camera's 64x48. */
    private BaseCaptureController sourceWithABlueBackdrop() throws Exception {
        // The source's private backdrop field is set through reflection. captureSize is set to the
        // same 64x48, so backdrop and picture line up pixel for pixel.
        BaseCaptureController source = (BaseCaptureController) captureView.getCaptureSource();
        Bitmap backdrop = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        backdrop.eraseColor(Color.BLUE);
        java.lang.reflect.Field field = BaseCaptureController.class.getDeclaredField("backdrop");
        field.setAccessible(true);
        field.set(source, backdrop);
        source.captureSize = new app.core.SizeD(64, 48);
        return source;
    }

    @Test
    public void chromaKeyReplacesKeyColourWithBackdrop() throws Exception {
        BaseCaptureController source = sourceWithABlueBackdrop();
        // With green as the key and a sensitivity of 0.3, the green background is keyed and
        // replaced by blue. The red square lies far from the key and stays red.
        source.setKeyColor(Color.GREEN);
        source.setSensitivity(0.3f);
        source.setEnabled(true);

        captureView.takePicture();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Color.BLUE, nearest(captured.getPixel(40, 30)));
        assertEquals(Color.RED, nearest(captured.getPixel(4, 4)));
    }

    @Test
    public void reopenedCameraKeysWithTheStoredSensitivity() throws Exception {
        ((BaseCaptureController) captureView.getCaptureSource()).setSensitivity(0.3f);
        // The sensitivity was set on the source that was open before. Sending the selection of the
        // same id again reopens the camera, and the new source must pick up the stored 0.3.
        java.util.Hashtable data = new java.util.Hashtable();
        data.put("CAPTURESOURCE", "6d7184db-ea4e-49fe-80c5-1f59cadefdc1");
        app.core.LocalBroadcaster.sendWithData(captureView.getContext(), "DidSelectCaptureSourceNotification", data);
        shadowOf(Looper.getMainLooper()).idle();
        BaseCaptureController source = sourceWithABlueBackdrop();
        StandInCamera.scene.eraseColor(Color.rgb(191, 255, 191));   // a pale green, outside the stored sensitivity
        source.setKeyColor(Color.GREEN);
        source.setEnabled(true);

        captureView.takePicture();
        shadowOf(Looper.getMainLooper()).idle();

        // The pale green (191,255,191) lies outside 0.3, so it is not keyed. It snaps to white
        // because every channel is above 127; had it been keyed it would have turned blue.
        assertEquals(Color.WHITE, nearest(captured.getPixel(40, 30)));
    }

    @Test
    public void leavingWhileTheCameraLoadsOpensNoCamera() throws Exception {
        captureView.stopPreview();
        // setUp already shut the old executor down, so a new one is needed before startPreview can
        // queue its work.
        captureView.executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        captureView.startPreview();
        captureView.executor.shutdown();
        captureView.executor.awaitTermination(10, TimeUnit.SECONDS);
        // finishUpAndExit runs after the queued open has finished but before its main-thread
        // callbacks are idled, which stands for leaving while the camera loads. The view must end
        // up with no source.
        captureView.finishUpAndExit();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(captureView.getCaptureSource());
    }

    @After
    public void tearDown() {
        captureView.finishUpAndExit(); // as the editor does on close: its observers leave the shared bus
    }

    @Test
    public void remoteCameraIsGatedWhenUnpaid() {
        // Selecting the remote source without a purchase must leave the very same source instance
        // in place.
        CaptureSource before = captureView.getCaptureSource();
        java.util.Hashtable data = new java.util.Hashtable();
        data.put("CAPTURESOURCE", "CARemoteCameraManualCaptureSource");
        app.core.LocalBroadcaster.sendWithData(captureView.getContext(), "DidSelectCaptureSourceNotification", data);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(before, captureView.getCaptureSource());
    }

    /** Snaps a JPEG-decoded pixel to the nearest primary colour. */
    private static int nearest(int pixel) {
        // Each channel above 127 becomes 255 and any other value becomes 0, so every colour maps
        // to one of eight.
        int r = Color.red(pixel) > 127 ? 255 : 0;
        int g = Color.green(pixel) > 127 ? 255 : 0;
        int b = Color.blue(pixel) > 127 ? 255 : 0;
        return Color.rgb(r, g, b);
    }
}
