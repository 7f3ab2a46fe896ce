package com.welvilin.stopmotionstudio.frameeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import app.camera.legacy.StandInCamera;
import app.core.FileManager;
import app.core.PreferenceStore;
import app.core.SessionStore;
import app.core.UndoManager;
import app.project.Frame;
import app.project.Project;
import audio.AudioClip;
import audiorecorder.AudioRecorderViewTest;
import core.FrameSelection;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.capture.CACaptureView;
import com.welvilin.stopmotionstudio.frameeditor.projectsettings.FrameRateSelectionView;
import com.welvilin.stopmotionstudio.frameeditor.projectsettings.ProjectSettingsView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CAFrameEditorActivityTest {
    private Project project;
    private ActivityController<CAFrameEditorActivity> controller;
    private CAFrameEditorActivity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileManager.getInstance().init(context);
        PreferenceStore.getInstance().init(context);
        // no first-run coach marks: they hold the panel area and block the editor's actions
        PreferenceStore.getInstance().putBoolean("isHelpManagerEnabled", false);
        project = new Project(Project.generateFolderPath("Editor"));
        project.create();
        ImageProducer producer = new ImageProducer(project);
        List<Frame> frames = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
            producer.renderAllTypes(solid(colors[i]), 0.0F, frame);
            frames.add(frame);
            indexes.add(i);
        }
        project.getFrameList().insertFrames(frames, indexes);
        project.save();
        SessionStore.getInstance().put("CAProject", project);
        controller = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Frame frame : project.getFrameList()) names.add(frame.getName());
        return names;
    }

    /** Lets the worker threads and the main looper run until the condition holds (at most 5 s). */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    private void runTask(String name, Object param) throws Exception {
        Object task = ReflectionHelpers.callConstructor(Class.forName(CAFrameEditorActivity.class.getName() + "$" + name),
                ClassParameter.from(CAFrameEditorActivity.class, activity));
        ReflectionHelpers.callInstanceMethod(task, "execute", ClassParameter.from(Object.class, param));
    }

    private void call(String method, Class<?> type, Object value) {
        ReflectionHelpers.callInstanceMethod(activity, method, ClassParameter.from(type, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheProjectFromTheSessionStore() {
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.caframeeditor_frame_by_frame));
        // the capture frame plus the three pictures
        assertEquals(4, project.getFrameList().size());
    }

    @Test
    public void deleteReverseAndPasteAreUndone() {
        List<String> original = names();
        Frame first = project.getFrameList().getFrame(0);

        call("removeFrames", List.class, new ArrayList<>(Arrays.asList(first)));
        assertEquals(original.size() - 1, names().size());
        UndoManager.getInstance().undo();
        assertEquals(original, names());

        call("reverseFrames", FrameSelection.class, new FrameSelection(0, 3));
        assertEquals(Arrays.asList(original.get(2), original.get(1), original.get(0), original.get(3)), names());
        UndoManager.getInstance().undo();
        assertEquals(original, names());

        call("copyToClipboard", List.class, new ArrayList<>(Arrays.asList(first)));
        call("pasteFramesAt", int.class, 1);
        waitFor(() -> names().size() > original.size());
        assertEquals(original.size() + 1, names().size());
        UndoManager.getInstance().undo();
        assertEquals(original, names());
    }

    @Test
    public void holdIsWrittenToTheFrames() {
        Frame frame = project.getFrameList().getFrame(1);
        call("showHoldSettings", List.class, new ArrayList<>(Arrays.asList(frame)));
        android.view.ViewGroup container = activity.findViewById(R.id.caframeeditor_configuration_container);
        waitFor(() -> container.getChildCount() > 0);
        // pick a hold on the slider, then confirm the panel
        frameconfig.HoldCountView holdView = (frameconfig.HoldCountView) panelContent().createTabView(0);
        holdView.currentValue = 4;
        activity.findViewById(R.id.cacvh_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, frame.getHold());
    }

    @Test
    public void mergeIsGatedWithoutThePack() {
        List<String> original = names();
        call("startMerge", FrameSelection.class, new FrameSelection(0, 3));
        assertEquals(original, names());
        assertFalse(UndoManager.getInstance().canUndo());
    }

    @Test
    public void mergeBlendsEachFrameWithTheOnesBeforeItAndIsUndone() throws Exception {
        ImageProducer producer = new ImageProducer(project);
        Frame third = project.getFrameList().getFrame(2);
        runTask("MergeFramesTask", new FrameSelection(0, 3));
        waitFor(() -> UndoManager.getInstance().canUndo());
        int merged = producer.getImage(third, ImageProducer.ImageProducerType.ImageProducerTypeFrame, null).getPixel(5, 5);
        // blue with a fifth of green and a tenth of red over it
        assertTrue(Color.red(merged) > 0 && Color.green(merged) > 0 && Color.blue(merged) > 150);
        UndoManager.getInstance().undo();
        producer = new ImageProducer(project);
        int restored = producer.getImage(third, ImageProducer.ImageProducerType.ImageProducerTypeFrame, null).getPixel(5, 5);
        assertEquals(0, Color.red(restored) + Color.green(restored));
    }

    @Test
    public void importedImageBecomesAFrame() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "import.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(Color.YELLOW).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        runTask("ImportImageTask", new Uri[] {Uri.fromFile(file)});
        waitFor(() -> project.getFrameList().size() == 5);
        assertEquals(5, project.getFrameList().size());
    }

    @Test
    public void frameRateChangedInItsTabIsSaved() throws Exception {
        ReflectionHelpers.callInstanceMethod(activity, "showProjectSettings");
        ProjectSettingsView settings = (ProjectSettingsView) panelContent();
        FrameRateSelectionView timing = (FrameRateSelectionView) settings.createTabView(4);
        timing.setSelectedIdentifier(20);
        timing.currentValue = 20;
        activity.findViewById(R.id.cacvh_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Project loaded = new Project(project.getLocation());
        loaded.load();
        assertEquals(20, loaded.getFrameRate());
    }

    @Test
    public void playRunsThroughTheFrames() {
        List<Object> seen = new ArrayList<>();
        app.core.LocalBroadcaster.addObserver(this, activity, "NotificationDidMovePlayhead", new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                java.util.Hashtable data = (java.util.Hashtable) intent.getSerializableExtra("USER_DATA");
                if (data != null && data.containsKey("TIME_IN_MS")) seen.add(data.get("FRAME"));
            }
        });
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        // the audio mix is prepared on a worker thread, then the frames play in step with it
        waitFor(() -> seen.contains(project.getFrameList().getFrame(2)));
        assertTrue(seen.contains(project.getFrameList().getFrame(0)));
        assertTrue(seen.contains(project.getFrameList().getFrame(2)));
    }

    @Test
    @Config(shadows = StandInCamera.class)
    public void capturedPictureIsInsertedBeforeTheLiveFrame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PreferenceStore.getInstance().putBoolean("isCameraLegacyModeEnabled", true);
        StandInCamera.install(activity, solid(Color.YELLOW));
        controller.pause().resume();
        CACaptureView captureView = activity.findViewById(R.id.caframeeditor_capture_view);
        waitFor(captureView::isReady);
        Frame live = project.getFrameList().getFrame(3);

        activity.handleCapture();
        waitFor(() -> names().size() == 5);
        assertEquals(5, names().size());
        assertEquals(live, project.getFrameList().getFrame(4));
        Frame shot = project.getFrameList().getFrame(3);
        int pixel = new ImageProducer(project).getImage(shot, ImageProducer.ImageProducerType.ImageProducerTypeFrame, null).getPixel(5, 5);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 60);
    }

    @Test
    @Config(shadows = audiorecorder.ShadowMicrophone.class)
    public void confirmedVoiceOverLandsOnTheFrameAsARecording() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        audiorecorder.ShadowMicrophone.sound = new short[] {100, -200, 300, -400};
        Frame frame = project.getFrameList().getFrame(1);
        project.getFrameList().setCurrentFrame(frame);
        activity.onAddVoiceOverClick(null);
        waitFor(() -> activity.findViewById(R.id.cacvh_toggle4) != null);
        activity.findViewById(R.id.cacvh_toggle4).performClick();   // record: countdown, then recording
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        activity.findViewById(R.id.cacvh_toggle4).performClick();   // stop
        activity.findViewById(R.id.cacvh_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(frame.getAudio());
        assertEquals(AudioClip.ClipType.Recording, frame.getAudio().getType());
        assertTrue(new File(project.getLocation(), frame.getAudio().getFileName()).length() > 0);
    }

    @Test
    public void frameMenuOnTheCurrentFrameOffersSelectWhichStartsARange() {
        CAFrameByFrameView strip = activity.findViewById(R.id.caframeeditor_frame_by_frame);
        recycler.ItemClickListener tap = ReflectionHelpers.getField(ReflectionHelpers.getField(strip, "adapter"), "clickListener");
        tap.onItemClick(strip, project.getFrameList().getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View item = titled(activity.findViewById(2131230871), "Select");
        while (!item.hasOnClickListeners()) item = (android.view.View) item.getParent();
        item.performClick();
        assertEquals(project.getFrameList().getCurrentIndex(), strip.selectionStart);
    }

    private static android.view.View titled(android.view.View view, String title) {
        if (view instanceof android.widget.TextView && title.contentEquals(((android.widget.TextView) view).getText())) return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = titled(((android.view.ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    private com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent panelContent() {
        android.view.ViewGroup container = activity.findViewById(R.id.caframeeditor_configuration_container);
        return ReflectionHelpers.getField(container.getChildAt(container.getChildCount() - 1), "content");
    }
}
