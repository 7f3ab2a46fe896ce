/*
 * Boots the app as a device launch would and walks the chain of screens it opens, printing what
 * each one shows. launch first sets up the camera and storage shadows, then starts from the
 * package's launch intent. Each activity is built and given up to 50 rounds of looper and real
 * time to start its successor; it is then printed, and its started intent becomes the next one.
 * The chain stops at maxScreens, when an activity starts nothing, or when the next class is not
 * found. The start test runs at most eight screens and asserts nothing.
 */
package com.welvilin.stopmotionstudio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import app.camera.legacy.StandInCamera;
import audio.ShadowFileMediaExtractor;
import audio.ShadowMediaPlayerParams;
import audiorecorder.ShadowMicrophone;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would: the manifest's application (created by Robolectric), then the
 * launcher activity, then each activity that the shown one starts; prints what each screen shows.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, ShadowFileMediaExtractor.class, ShadowMediaPlayerParams.class, ShadowMicrophone.class})
public class AppStart {

    /** Launches the chain and returns the activities shown, in order. */
    public static List<Activity> launch(int maxScreens) throws Exception {
        // This is the application the manifest names, so the printed class shows which one was
        // created.
        Context ctx = RuntimeEnvironment.getApplication();
        // The phone's camera (stubs/shadows): one back camera looking at a grey scene
        Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.GRAY);
        StandInCamera.install(ctx, scene);
        // The phone's storage: this machine's disk, as StatFs reports it to the app
        java.io.File disk = ctx.getFilesDir();
        // StatFs takes block counts, so each byte total is divided by 4096 per block and capped at
        // Integer.MAX_VALUE to fit an int. For example, 1 TB gives 244140625 blocks, which is
        // under the cap.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", (int) Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / 4096),
                (int) Math.min(Integer.MAX_VALUE, disk.getFreeSpace() / 4096), (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / 4096));
        System.out.println("application: " + ctx.getClass().getName());
        // Resolves the manifest's launcher activity; null here means the loop never runs.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        List<Activity> shown = new ArrayList<>();
        while (intent != null && shown.size() < maxScreens) {
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> cls;
            try {
                // asSubclass throws ClassCastException for a class that is not an Activity; only a
                // missing class is caught.
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("screen " + name + ": not in the build yet");
                break;
            }
            // setup() takes the activity to resumed and visible, and the intent becomes the
            // activity's own intent.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Waits at most 50 rounds of 100 ms of looper time plus 100 ms of sleep, about five
            // seconds, and stops once a start is queued. peek leaves the intent in the queue.
            for (int i = 0; i < 50 && Shadows.shadowOf(activity).peekNextStartedActivity() == null; i++) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(100); // real time too: the launcher starts the next screen from a worker thread
            }
            shown.add(activity);
            System.out.println("screen " + name);
            print(activity.getWindow().getDecorView(), activity.getResources(), "  ");
            // getNextStartedActivity removes the intent; null ends the chain.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return shown;
    }

    // Prints visible views depth-first with their resource entry name and text. A visible view
    // with neither is not printed, but its children are still visited. A hidden view is skipped
    // together with its whole subtree. indent is passed on unchanged, so the output is flat.
    static void print(View v, Resources res, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        // Ids of 0 or below have no resource name. An id missing from the resources prints no
        // name.
        if (v.getId() > 0) {
            try { id = " #" + res.getResourceEntryName(v.getId()); } catch (Resources.NotFoundException e) { id = ""; }
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), res, indent);
        }
    }

    @Test
    public void start() throws Exception {
        launch(8);
    }
}
