package app.camera.legacy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Stand-in for the device camera under Robolectric (not app code). install() registers one back
 * camera with Robolectric's camera shadows (camera2 id list and android.hardware.Camera info), so
 * the app's LegacyCameraProvider finds it; a picture taken is the scene in front of the lens (the
 * input bitmap) as JPEG, where Robolectric's own camera returns an empty JPEG.
 */
@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {

    /** The scene in front of the lens. */
    public static Bitmap scene;

    @RealObject
    private Camera camera;

    public static void install(Context context, Bitmap input) {
        scene = input;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Both callbacks run at once on the calling thread and raw is never called, where a device
        // camera delivers them later through its event looper.
        if (shutter != null) {
            shutter.onShutter();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 100, out);
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
