/*
 * Runs Robolectric tests on CAFrameEditorActivity, each against a freshly built project of three
 * solid-colour pictures followed by the capture frame. setUp saves that project and places it in
 * SessionStore under "CAProject". It then launches the editor and drops the camera-permission
 * request the capture view starts. tearDown destroys the current controller and clears the
 * CaptureSourceManager instance. Tests reach private methods, inner task classes, fields and
 * adapter click listeners through ReflectionHelpers, and find views by type or text. Imports,
 * pastes, merges and playback finish on worker threads or later looper turns, so waitFor
 * alternates real sleeps with main-looper idling before the asserts.
 */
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
import com.welvilin.stopmotionstudio.painter.CAProjectPainterActivity;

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

/**
 * NATIVE graphics makes Robolectric really draw into bitmaps, which the pixel checks on rendered,
 * merged, imported, captured and thumbnail images depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CAFrameEditorActivityTest {
    /**
     * The project the editor opened; tests that reopen the editor on another project replace it
     * along with controller and activity, and tearDown destroys whichever controller is current
     * then.
     */
    private Project project;
    private ActivityController<CAFrameEditorActivity> controller;
    private CAFrameEditorActivity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both stores get the application before the project is created or any preference is
        // written.
        FileManager.getInstance().init(context);
        PreferenceStore.getInstance().init(context);
        // no first-run coach marks: they hold the panel area and block the editor's actions
        PreferenceStore.getInstance().putBoolean("isHelpManagerEnabled", false);
        project = new Project(Project.generateFolderPath("Editor"));
        project.create();
        ImageProducer producer = new ImageProducer(project);
        List<Frame> frames = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        // One solid 64x36 picture per colour becomes frames 0, 1 and 2; each index travels in the
        // parallel list so insertFrames puts every frame at its own position.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
            producer.renderAllTypes(solid(colors[i]), 0.0F, frame);
            frames.add(frame);
            indexes.add(i);
        }
        // After this insert the list holds four frames with the capture frame last, at index 3,
        // the live index the tests start from.
        project.getFrameList().insertFrames(frames, indexes);
        // Saved to disk so the tests that load a new Project from the same location see these
        // frames plus whatever the editor writes.
        project.save();
        SessionStore.getInstance().put("CAProject", project);
        // setup runs create through resume and makes the activity visible, so the editor reads the
        // project from SessionStore during this call.
        controller = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
        activity = controller.get();
        // Runs what the editor posted while opening before waitFor starts polling.
        shadowOf(Looper.getMainLooper()).idle();
        // CameraX finds no camera here, so the capture view opens on the remote camera and asks for
        // the camera permission: that request is taken off, the tests look at what they start
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Popping the request leaves the started-activity queue empty, so a later check, such as
        // the null one after Erase, sees only activities the test itself caused.
        shadowOf(activity).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        // The full pause, stop, destroy sequence runs the editor's teardown hooks; the onion-skin
        // test relies on this when it reads preferences after destroy.
        controller.pause().stop().destroy();
        // the camera provider is chosen once per process: a legacy stand-in must not reach later tests
        ReflectionHelpers.setStaticField(app.camera.CaptureSourceManager.class, "instance", null);
    }

    /**
     * 64x36 is 16:9, the frame shape the theme and crop tests later check images against.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Frame names in list order, capture frame included; tests compare these lists to check order
     * as well as count.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Frame frame : project.getFrameList()) names.add(frame.getName());
        return names;
    }

    /** Lets the worker threads and the main looper run until the condition holds (at most 5 s). */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 100 rounds of a 50 ms sleep for worker threads and a 50 ms looper advance for
        // posted UI work, about 5 s of each. The condition is checked before every round, and a
        // timeout returns silently, leaving the caller's assert to fail.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds the inner class CAFrameEditorActivity$<name>, whose constructor takes the enclosing
     * activity, then calls its execute looked up with one Object parameter; a Uri[] or a
     * FrameSelection is therefore passed as a single argument.
     */
    private void runTask(String name, Object param) throws Exception {
        Object task = ReflectionHelpers.callConstructor(Class.forName(CAFrameEditorActivity.class.getName() + "$" + name),
                ClassParameter.from(CAFrameEditorActivity.class, activity));
        ReflectionHelpers.callInstanceMethod(task, "execute", ClassParameter.from(Object.class, param));
    }

    /**
     * type must be the method's declared parameter type, such as List.class or int.class, not the
     * value's runtime class, or the reflective lookup fails; idling afterwards runs the work the
     * method posted.
     */
    private void call(String method, Class<?> type, Object value) {
        ReflectionHelpers.callInstanceMethod(activity, method, ClassParameter.from(type, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a half-second sound effect to the second frame, makes it current; the player reports playerMs. */
    private Frame soundOnTheSecondFrame(int playerMs) throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.wav");
        // 11025 silent samples at 22050 Hz are 0.5 s, the half second named above.
        audio.ShadowFileMediaExtractor.writeWav(wav, new short[11025], 22050);
        Frame frame = project.getFrameList().getFrame(1);
        project.getFrameList().setCurrentFrame(frame);
        // The frame is made current first; importAudio turns the WAV into the Uri that
        // addAudioToFrame attaches as a sound effect.
        ReflectionHelpers.callInstanceMethod(activity, "addAudioToFrame", ClassParameter.from(Uri.class, new AudioImportTask(activity).importAudio(Uri.fromFile(wav))),
                ClassParameter.from(AudioClip.ClipType.class, AudioClip.ClipType.SoundEffect));
        // Every MediaPlayer source then reports playerMs as its duration with no preparation
        // delay, whatever the file's real length.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(playerMs, 0));
        return frame;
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
        // original holds the three picture names and the capture frame's name, in order.
        List<String> original = names();
        Frame first = project.getFrameList().getFrame(0);

        scrollTo(0);
        // With frame 0 current, releasing Delete removes it; undo must then restore the exact
        // order, not only the count.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(original.size() - 1, names().size());
        UndoManager.getInstance().undo();
        assertEquals(original, names());

        // The selection covers the three pictures, so reversing gives 2, 1, 0 while the capture
        // frame stays at 3.
        call("reverseFrames", FrameSelection.class, new FrameSelection(0, 3));
        assertEquals(Arrays.asList(original.get(2), original.get(1), original.get(0), original.get(3)), names());
        UndoManager.getInstance().undo();
        assertEquals(original, names());

        // Copy and paste go through the private methods; pasting adds frames off the main thread,
        // hence waitFor before the count check, and undo must take the copy out again.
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
        // The test waits until the panel view is in the container before reading its content.
        waitFor(() -> container.getChildCount() > 0);
        // pick a hold on the slider, then confirm the panel
        frameconfig.HoldCountView holdView = (frameconfig.HoldCountView) panelContent().createTabView(0);
        // The value is set on the field directly, where a slider drag would leave it; Done then
        // writes it to the chosen frame.
        holdView.currentValue = 4;
        activity.findViewById(R.id.cacvh_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, frame.getHold());
    }

    @Test
    public void mergeIsGatedWithoutThePack() {
        List<String> original = names();
        // Without the pack, startMerge must change nothing: same names and nothing to undo.
        call("startMerge", FrameSelection.class, new FrameSelection(0, 3));
        assertEquals(original, names());
        assertFalse(UndoManager.getInstance().canUndo());
    }

    @Test
    public void mergeBlendsEachFrameWithTheOnesBeforeItAndIsUndone() throws Exception {
        ImageProducer producer = new ImageProducer(project);
        Frame third = project.getFrameList().getFrame(2);
        // Running the task directly goes past the pack check that startMerge makes, as the test
        // above shows; canUndo turning true marks the merge as done.
        runTask("MergeFramesTask", new FrameSelection(0, 3));
        waitFor(() -> UndoManager.getInstance().canUndo());
        // Pixel (5, 5) of the third frame, which started pure blue.
        int merged = producer.getImage(third, ImageProducer.ImageProducerType.ImageProducerTypeFrame, null).getPixel(5, 5);
        // blue with a fifth of green and a tenth of red over it
        assertTrue(Color.red(merged) > 0 && Color.green(merged) > 0 && Color.blue(merged) > 150);
        UndoManager.getInstance().undo();
        // A new producer reads the frame as undo left it; red plus green back at 0 means the blue
        // picture is restored.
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
        // The task takes an array of Uris; one yellow PNG grows the list from four frames to five.
        runTask("ImportImageTask", new Uri[] {Uri.fromFile(file)});
        waitFor(() -> project.getFrameList().size() == 5);
        assertEquals(5, project.getFrameList().size());
    }

    @Test
    public void severalImportedImagesLeaveTheStripOnTheLastOfThem() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "import.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(Color.YELLOW).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Frame 1 is made current so both imports go right after it.
        scrollTo(1);
        runTask("ImportImageTask", new Uri[] {Uri.fromFile(file), Uri.fromFile(file)});
        waitFor(() -> project.getFrameList().size() == 6);
        // inserted after the current frame, at 2 and 3; the camera frame moves to 5
        assertEquals(3, project.getFrameList().getCurrentIndex());
    }

    @Test
    public void frameRateChangedInItsTabIsSaved() throws Exception {
        // Frame 1 gets a hold of 6 at the project's 12 fps before the rate changes.
        project.getFrameList().getFrame(1).setHold(6);
        ReflectionHelpers.callInstanceMethod(activity, "showProjectSettings");
        ProjectSettingsView settings = (ProjectSettingsView) panelContent();
        FrameRateSelectionView timing = (FrameRateSelectionView) settings.createTabView(4);
        // Both the selected grid item and the field value are set to 20, the two places a pick
        // would change.
        timing.setSelectedIdentifier(20);
        timing.currentValue = 20;
        activity.findViewById(R.id.cacvh_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh Project loaded from the folder proves the rate and the holds were written to
        // disk, not only changed in memory.
        Project loaded = new Project(project.getLocation());
        loaded.load();
        assertEquals(20, loaded.getFrameRate());
        assertEquals(10, loaded.getFrameList().getFrame(1).getHold());   // holds keep their length: 6 at 12 fps is 10 at 20
    }

    /** The frames that playback moves the playhead to, in order. */
    private List<Object> framesPlayed() {
        List<Object> seen = new ArrayList<>();
        // Only broadcasts whose USER_DATA carries "TIME_IN_MS" count, and their "FRAME" entry is
        // stored; moves before registration are never seen, so callers register before starting
        // playback.
        app.core.LocalBroadcaster.addObserver(this, activity, "NotificationDidMovePlayhead", new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                java.util.Hashtable data = (java.util.Hashtable) intent.getSerializableExtra("USER_DATA");
                if (data != null && data.containsKey("TIME_IN_MS")) seen.add(data.get("FRAME"));
            }
        });
        // The list keeps filling as later broadcasts arrive on the main looper, so callers keep it
        // and poll it.
        return seen;
    }

    @Test
    @Config(shadows = {audio.ShadowFileMediaExtractor.class, audio.ShadowMediaPlayerParams.class})
    public void playRunsThroughAFrameWithASoundClip() throws Exception {
        // The player claims 1500 ms for a file of half a second.
        Frame frame = soundOnTheSecondFrame(1500);
        List<Object> seen = framesPlayed();
        // Releasing Space starts playback; reaching frame 2 shows playback ran through and past
        // the frame with the clip.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        waitFor(() -> seen.contains(project.getFrameList().getFrame(2)));
        assertTrue(seen.contains(frame));
        assertTrue(seen.contains(project.getFrameList().getFrame(2)));
    }

    @Test
    public void stoppingPlaybackOutsideCaptureModeBringsBackTheFullOverlay() {
        android.widget.SeekBar slider = activity.findViewById(R.id.caframeeditor_onionskin).findViewById(R.id.slider);
        // During playback the onion-skin slider drops to 0; a second Space stops playback and,
        // outside capture mode, must bring the slider back to 100.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        waitFor(() -> slider.getProgress() == 0);
        assertEquals(0, slider.getProgress());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        assertEquals(100, slider.getProgress());
    }

    @Test
    public void beginningButtonDuringPlaybackPlaysOnFromTheFirstFrame() {
        project.setFrameRate(2);   // half a second a frame; without sound the clock drives playback
        Frame first = project.getFrameList().getFrame(0);
        project.getFrameList().setCurrentFrame(first);
        List<Object> seen = framesPlayed();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        // Playback has moved on to frame 1 before the button is pressed.
        waitFor(() -> seen.contains(project.getFrameList().getFrame(1)));
        click(R.id.caframeeditor_go_to_beginning);
        seen.clear();
        // 100 ms is shorter than one 500 ms frame at 2 fps, so the last move seen must be the
        // restart at frame 0 and nothing past it; at least one move must arrive in that time or
        // get fails.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(first, seen.get(seen.size() - 1));
    }

    @Test
    @Config(shadows = StandInCamera.class)
    public void capturedPictureIsInsertedBeforeTheLiveFrame() {
        // The capture view runs on StandInCamera, installed with a yellow picture.
        readyCamera();
        Frame live = project.getFrameList().getFrame(3);

        // The shot goes before the live frame: the list reaches five, the live frame moves from 3
        // to 4, and the new frame at 3 must read as yellow, with high red and green and low blue.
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
        // Opens the voice-over panel on the current frame 1; its header toggles exist only once
        // the panel is shown, so the test waits for toggle 4.
        activity.onAddVoiceOverClick(null);
        waitFor(() -> activity.findViewById(R.id.cacvh_toggle4) != null);
        activity.findViewById(R.id.cacvh_toggle4).performClick();   // record: countdown, then recording
        // Five seconds of looper time covers the countdown before the stop press.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        activity.findViewById(R.id.cacvh_toggle4).performClick();   // stop
        // Done confirms the take, which must end up as a Recording clip whose file in the project
        // folder is not empty.
        activity.findViewById(R.id.cacvh_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(frame.getAudio());
        assertEquals(AudioClip.ClipType.Recording, frame.getAudio().getType());
        assertTrue(new File(project.getLocation(), frame.getAudio().getFileName()).length() > 0);
    }

    @Test
    @Config(shadows = audio.ShadowFileMediaExtractor.class)
    public void audioEditorShowsTrimAndFadeAndSavesTheVolumeOnDone() throws Exception {
        // The player reports 500 ms, the clip's real length.
        Frame frame = soundOnTheSecondFrame(500);
        call("showAudioEditor", Frame.class, frame);
        waitFor(() -> activity.findViewById(R.id.cacvh_tabs) != null);
        com.google.android.material.tabs.TabLayout trimFade = activity.findViewById(R.id.cacvh_header_tabs);
        assertTrue(trimFade.isShown());
        // The header shows two tabs, trim and fade, over the panel.
        assertEquals(2, trimFade.getTabCount());
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.cacvh_tabs)).getTabAt(1).select();
        // Tab 1 of the main tabs holds the volume slider; 40 on the slider is saved as 0.4,
        // checked within 0.01 after a reload from disk.
        com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView volume = ReflectionHelpers.getField(panelContent(), "volumeSelectionView");
        volume.setValue(40, false);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.cacvh_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Project saved = new Project(project.getLocation());
        saved.load();
        assertEquals(0.4f, saved.getFrameList().getFrame(1).getAudio().getVolume(), 0.01f);
    }

    @Test
    @Config(shadows = audio.ShadowFileMediaExtractor.class)
    public void anEffectChosenInTheAudioEditorIsSavedOnDone() throws Exception {
        Frame frame = soundOnTheSecondFrame(500);
        call("showAudioEditor", Frame.class, frame);
        waitFor(() -> activity.findViewById(R.id.cacvh_tabs) != null);
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.cacvh_tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        // the effects are paid: the pack is owned for this call only
        List<String> owned = ReflectionHelpers.getField(app.store.StoreManager.getInstance(), "ownedProducts");
        owned.add("stopmotion_featurepack");
        try {
            // Item 1 of the effect grid; Done must save effect index 1 in the reloaded project.
            gridTap(ReflectionHelpers.getField(panelContent(), "effectSelectionView")).onItemClick(null, 1);
        } finally {
            owned.remove("stopmotion_featurepack");
        }
        activity.findViewById(R.id.cacvh_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Project saved = new Project(project.getLocation());
        saved.load();
        assertEquals(1, saved.getFrameList().getFrame(1).getAudio().getEffect());
    }

    @Test
    @Config(shadows = audio.ShadowFileMediaExtractor.class)
    public void aClipStartsOnTimeInThePlaybackMixAfterAnEarlierClipEnds() throws Exception {
        // clip A (50 ms) on frame 0, clip B on frame 2, which the mix starts at 100 ms
        for (int i : new int[] {0, 2}) {
            // 1102 samples at 22050 Hz are about 50 ms for frame 0, and 6615 are 300 ms for frame
            // 2. Every sample is 1000, so any mixed stretch of either clip is far from silence.
            short[] sound = new short[i == 0 ? 1102 : 6615];
            Arrays.fill(sound, (short) 1000);
            File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip" + i + ".wav");
            audio.ShadowFileMediaExtractor.writeWav(wav, sound, 22050);
            // Each clip goes onto the frame made current just before addAudioToFrame.
            project.getFrameList().setCurrentFrame(project.getFrameList().getFrame(i));
            Uri m4a = new AudioImportTask(activity).importAudio(Uri.fromFile(wav));
            ReflectionHelpers.callInstanceMethod(activity, "addAudioToFrame", ClassParameter.from(Uri.class, m4a),
                    ClassParameter.from(AudioClip.ClipType.class, AudioClip.ClipType.SoundEffect));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        // The test takes isPlaying turning true as the sign that the mix in the audiocache folder
        // can be read whole.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "isPlaying"));
        byte[] mix = java.nio.file.Files.readAllBytes(new File(FileManager.getInstance().getCacheSubdirectory("audiocache"), "audio.wav").toPath());
        // 44 bytes of WAV header, then 3307 samples of 2 bytes each: 3307 / 22050 ≈ 0.15 s, after
        // clip A ended at 50 ms and inside clip B, which runs from 100 ms to 400 ms.
        int at150ms = 44 + 3307 * 2;
        // Low byte masked to unsigned, high byte shifted up: a little-endian 16-bit sample; above
        // 500 means clip B's level of 1000 is there on time.
        assertTrue((short) ((mix[at150ms + 1] << 8) | (mix[at150ms] & 0xff)) > 500);
    }

    @Test
    @Config(shadows = audio.ShadowFileMediaExtractor.class)
    public void holdForTheAudioClipLengthWorksForARecording() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.wav");
        // 33075 samples at 22050 Hz are 1.5 s.
        audio.ShadowFileMediaExtractor.writeWav(wav, new short[33075], 22050);
        Uri m4a = new AudioImportTask(activity).importAudio(Uri.fromFile(wav));
        // The shadowed retriever returns only metadata registered this way, so the 1500 ms
        // duration is added for the imported file's path.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(m4a.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        Frame frame = project.getFrameList().getFrame(1);
        project.getFrameList().setCurrentFrame(frame);
        ReflectionHelpers.callInstanceMethod(activity, "addAudioToFrame", ClassParameter.from(Uri.class, m4a),
                ClassParameter.from(AudioClip.ClipType.class, AudioClip.ClipType.Recording));
        call("showHoldSettings", List.class, new ArrayList<>(Arrays.asList(frame)));
        waitFor(() -> activity.findViewById(R.id.cacvh_toggle2) != null);
        // createTabView(0) builds the hold view whose header toggle 2 picks the clip-length
        // option.
        panelContent().createTabView(0);
        click(R.id.cacvh_toggle2);   // "Audio": hold the frame for the clip's length
        click(R.id.cacvh_done);
        assertEquals(18, frame.getHold());   // 1.5 s at 12 fps
    }

    @Test
    public void frameMenuOnTheCurrentFrameOffersSelectWhichStartsARange() {
        CAFrameByFrameView strip = activity.findViewById(R.id.caframeeditor_frame_by_frame);
        // Select in the current frame's menu must start a range at the current index, seen in the
        // strip's selectionStart.
        frameMenu("Select");
        assertEquals(project.getFrameList().getCurrentIndex(), strip.selectionStart);
    }

    @Test
    public void copiedFramesArePastedIntoAnotherProject() throws Exception {
        scrollTo(0);
        // Frame 0, the red picture, is copied before the editor is torn down; the clipboard must
        // outlive the activity.
        frameMenu("Copy");
        controller.pause().stop().destroy();
        // A new project holds only its capture frame, so one pasted frame makes two.
        project = new Project(Project.generateFolderPath("Other"));
        project.create();
        SessionStore.getInstance().put("CAProject", project);
        controller = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        frameMenu("Paste");
        waitFor(() -> project.getFrameList().size() == 2);
        Frame pasted = project.getFrameList().getFrame(0);
        // The pasted frame's image file must exist in the new project's folder under the pasted
        // frame's own name.
        assertTrue(new File(project.getLocation(), "frame-" + pasted.getName() + ".jpg").exists());
    }

    @Test
    public void insertCameraHereMovesTheLiveFrameAndSendCameraToEndMovesItBack() {
        scrollTo(1);
        // With frame 1 current, Insert Camera puts the live frame at 1.
        frameMenu("Insert Camera");
        assertEquals(1, project.getFrameList().getLiveIndex());
        // Frame 1 is now the live frame itself, whose menu offers Send Camera to End; that moves
        // it back to 3, the last of the four.
        scrollTo(1);
        frameMenu("Send Camera to End");
        assertEquals(3, project.getFrameList().getLiveIndex());
    }

    @Test
    public void insertCameraOnTheFrameAfterTheCameraIsUndoneInPlace() {
        // After this insert the camera sits at 0; inserting it before the frame at 1 lands it at 0
        // again, so the names don't move, and undo must keep that order with the live index still
        // 0.
        scrollTo(0);
        frameMenu("Insert Camera");
        scrollTo(1);
        frameMenu("Insert Camera");
        List<String> placed = names();
        UndoManager.getInstance().undo();
        assertEquals(placed, names());
        assertEquals(0, project.getFrameList().getLiveIndex());
    }

    @Test
    public void editOpensThePainterOnTheFrame() {
        scrollTo(1);
        frameMenu("Edit");
        // The painter is asked to open with FRAME_INDEX 1, the current frame.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CAProjectPainterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("FRAME_INDEX", -1));
    }

    @Test
    public void afterThePainterClosesTheStripStillMovesTheProjectsCurrentFrame() {
        scrollTo(1);
        frameMenu("Edit");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The painter is built from the editor's intent and closed, then its OK result is handed
        // back; go-to-beginning must still move the current frame of the project the test holds.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildActivity(CAProjectPainterActivity.class, started).setup().get(), "closePainter");
        shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.caframeeditor_go_to_beginning);
        assertEquals(0, project.getFrameList().getCurrentIndex());
    }

    @Test
    public void eraseShowsTheStoreWithoutThePack() {
        scrollTo(1);
        frameMenu("Erase");
        // Without the pack, Erase shows the store in a dialog and starts no painter.
        assertTrue(dialogShows(app.store.StoreView.class));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void frameAudioOpensTheChooserWithoutAClipAndTheEditorWithOne() {
        scrollTo(1);
        // With no clip, the frame's Audio item opens the chooser dialog.
        frameMenu("Audio");
        assertTrue(dialogShows(com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker.AudioChooserMenu.class));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // a clip whose file is missing gets the editor's delete prompt
        project.getFrameList().getFrame(1).setAudio(new AudioClip("clip.m4a", null, 1000, AudioClip.ClipType.Recording));
        frameMenu("Audio");
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
    }

    @Test
    public void audioChooserOffersTheMusicLibraryByItsName() {
        scrollTo(1);
        frameMenu("Audio");
        // The chooser sits in the latest dialog's window; an item with exactly this text must be
        // in its tree.
        android.view.View chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(titled(chooser, "Music Library"));
    }

    @Test
    public void bundledSoundEffectIsCopiedOutOntoTheFrame() {
        scrollTo(1);
        frameMenu("Audio");
        com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker.AudioChooserMenu menu = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker.AudioChooserMenu.class);
        // A list view built directly over the bundled sound effects; its first entry, a 400 ms
        // clip, is used as the pick.
        android.widget.ListView effects = new com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker.AudioListView(activity, null, project, 2, "Sound Effects").findViewById(R.id.caSelectAudioList);
        AudioClip beep = (AudioClip) effects.getAdapter().getItem(0);
        assertEquals(400, beep.getDuration());
        // unpaid, the row opens the store; the pick that a paid row hands on is made here
        ReflectionHelpers.<com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker.BaseAudioPickerView.AudioSelectionListener>getField(menu, "listener").onAudioChosen(beep);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beep.m4a", project.getFrameList().getFrame(1).getAudio().getFileName());
        // The clip is named after its file, and that file is copied into the project folder with
        // content.
        assertTrue(new java.io.File(project.getFolderPath(), "Beep.m4a").length() > 0);
    }

    @Test
    public void addMenuImportsShowTheStoreWithoutThePack() {
        // Each of the three import items opens the store; its dialog is dismissed before the next,
        // so dialogShows looks at the newest one.
        for (String title : new String[] {"Add Images", "Video", "File"}) {
            addMenu(title);
            assertTrue(title, dialogShows(app.store.StoreView.class));
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        }
        // The png extension is registered so the picked Uri's type resolves as image/png.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // Importing a picked image hits the same gate: store shown, nothing started, still four
        // frames.
        call("importUris", List.class, new ArrayList<>(Arrays.asList(Uri.parse("file:///picked.png"))));
        assertTrue(dialogShows(app.store.StoreView.class));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(4, names().size());
    }

    @Test
    public void imagesAreScaledInWhenChosenInTheCropView() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "square.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40x40 white square, unlike the 16:9 frame it goes into.
            Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            square.eraseColor(Color.WHITE);
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> before = names();
        call("importImages", List.class, new ArrayList<>(Arrays.asList(Uri.fromFile(file))));
        // The crop dialog opens on import; its scale button fits the whole picture into the frame.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.scale_button).performClick();
        waitFor(() -> names().size() == 5);
        assertEquals(5, names().size());
        // the whole square stands in the middle of the 16:9 frame, with bars at its sides
        Frame frame = project.getFrameList().getFrame(names().indexOf(names().stream().filter(n -> !before.contains(n)).findFirst().get()));
        // The frame is found as the one whose name was not in the list before the import.
        Bitmap image = new ImageProducer(project).getImage(frame, ImageProducer.ImageProducerType.ImageProducerTypeFrame, null);
        // In a 16:9 frame of height h the square scales to h by h, leaving about 0.39 h on each
        // side; so the top centre is white, and the left middle, 2 pixels in, is dark.
        assertTrue(Color.red(image.getPixel(image.getWidth() / 2, 2)) > 240);
        assertTrue(Color.red(image.getPixel(2, image.getHeight() / 2)) < 15);
    }

    @Test
    public void themeCardsAreGatedAndAChosenThemeBecomesAHeldFrameWithItsDrawing() throws Exception {
        addMenu("Title and Credits");
        android.app.Dialog popup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The Colors tab lists the theme cards; tapping card 0 without the pack opens the store
        // and adds no frame.
        clickTitled(popup.getWindow().getDecorView(), "Colors");
        app.ui.themes.ThemeCardChooserView chooser = find(popup.getWindow().getDecorView(), app.ui.themes.ThemeCardChooserView.class);
        gridTap(find(chooser, com.welvilin.stopmotionstudio.ui.configuration.SelectionView.class)).onItemClick(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogShows(app.store.StoreView.class));
        assertEquals(4, names().size());
        // the paid path: the chooser hands over the theme's 1x1 picture and shipped drawing
        app.ui.themes.ThemeCardChooserView.ChooserListener listener = ReflectionHelpers.getField(chooser, "listener");
        // Calling the listener directly takes the paid path, with a 1x1 bitmap and the theme's
        // drawing asset.
        listener.onItemChosen(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), FileManager.getInstance().loadDictionaryAsset("theme_title_1.dp3"));
        Frame title = project.getFrameList().getFrame(3);
        // The title frame goes before the live frame, at 3, and holds for fps × 3 frames, three
        // seconds.
        assertEquals(project.getFps() * 3, title.getHold());
        Bitmap image = new ImageProducer(project).getImage(title, ImageProducer.ImageProducerType.ImageProducerTypeFrame, null);
        // width × 9 equals height × 16 exactly, so the 1x1 picture was rendered at a 16:9 frame
        // size.
        assertEquals(image.getWidth() * 9, image.getHeight() * 16);
        Intent painter = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, painter.getIntExtra("FRAME_INDEX", -1));
        // The painter opened with FRAME_INDEX 3, and its layer at index 1 must be the theme's text
        // layer reading "Title".
        List<?> layers = ReflectionHelpers.callInstanceMethod(Robolectric.buildActivity(CAProjectPainterActivity.class, painter).setup().get(), "getLayers");
        assertEquals("Title", ((com.welvilin.stopmotionstudio.painter.TextLayer) layers.get(1)).getText());
    }

    @Test
    public void projectMediaImportsAPickedFileAndDeletesItAfterConfirmation() throws Exception {
        addMenu("Project Media");
        android.app.Dialog popup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The Project Media popup's media view; its grid takes the long press later.
        app.almenex.ProjectMediaView media = find(popup.getWindow().getDecorView(), app.almenex.ProjectMediaView.class);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        java.util.Hashtable<String, Object> picked = new java.util.Hashtable<>();
        picked.put("URIS", new ArrayList<>(Arrays.asList(Uri.fromFile(file))));
        // The picker result arrives as a local broadcast with the chosen Uris under "URIS".
        app.core.LocalBroadcaster.sendWithData(activity, "NotificationFileImportPickerResult", picked);
        shadowOf(Looper.getMainLooper()).idle();
        // The import copies the file into the project folder with an "image_" name prefix, and
        // exactly one such file must exist.
        File[] imported = new File(project.getLocation()).listFiles((dir, name) -> name.startsWith("image_"));
        assertEquals(1, imported.length);
        // a long press previews the file and offers Delete, which asks first
        gridTap(ReflectionHelpers.getField(media, "mediaGrid")).onItemLongClick(null, 0);
        // 300 ms of looper time lets the preview with its Delete item come up.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        // Delete asks first in an AlertDialog, and only its positive button removes the file.
        clickTitled(popup.getWindow().getDecorView(), "Delete");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(imported[0].exists());
    }

    @Test
    public void videoFramesAreExtractedOverTheTrimmedRange() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // The file holds one byte: all the video's data comes from the metadata and frames
        // registered on the shadow retriever.
        java.nio.file.Files.write(file.toPath(), new byte[] {0});
        Uri uri = Uri.fromFile(file);
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(activity, uri);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "250");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(source, 0, solid(Color.GREEN));
        // 250 ms at 12 fps: three frames, 83 ms apart, at the size the device encodes
        for (long time : new long[] {0, 83000, 166000}) {
            // Times are in microseconds, as MediaMetadataRetriever uses them: 0, 83000 and 166000
            // are 0, 83 and 166 ms, each registered at both 1920x1080 and 1280x720.
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addScaledFrame(source, time, 1920, 1080, solid(Color.GREEN));
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addScaledFrame(source, time, 1280, 720, solid(Color.GREEN));
        }
        // importVideo opens the trim dialog; Next accepts the range it shows, and the three frames
        // take the list from four to seven.
        call("importVideo", Uri.class, uri);
        clickTitled(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Next");
        waitFor(() -> names().size() == 7);
        assertEquals(7, names().size());
    }

    @Test
    public void unreadableVideoIsRefusedWithItsMessage() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mp4");
        // Three bytes with no registered metadata are refused with an alert whose message starts
        // with the format text, and no frame is added.
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
        call("importVideo", Uri.class, Uri.fromFile(file));
        android.app.AlertDialog alert = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Video format is not supported."));
        assertEquals(4, names().size());
    }

    @Test
    public void projectFileFramesArePastedAtTheCurrentFrame() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "welcome.stopmotionstudiomobile");
        try (java.io.InputStream in = activity.getAssets().open("welcome/welcome.stopmotionstudiomobile")) {
            java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        ProjectImportTask task = new ProjectImportTask(activity);
        // When the import hands back its Uri, the listener calls pasteFrames, which puts the
        // imported project's frames at the current frame.
        task.setListener(uri -> ReflectionHelpers.callInstanceMethod(activity, "pasteFrames"));
        task.execute(Uri.fromFile(file));
        waitFor(() -> names().size() > 4);
        assertTrue(names().size() > 4);
    }

    @Test
    public void shareButtonOpensTheFormatChooser() {
        // The share button, called with a null view, opens a dialog that holds the format chooser.
        activity.onClickFrameEditorShareBtn(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogShows(app.share.ShareFormatChooser.class));
    }

    private void scrollTo(int index) {
        // Tests rely on this scroll making the frame the project's current one, which frameMenu,
        // the Delete key and Insert Camera then act on.
        CAFrameByFrameView strip = activity.findViewById(R.id.caframeeditor_frame_by_frame);
        strip.scrollToFrame(project.getFrameList().getFrame(index), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the current frame, then the item of its menu. */
    private void frameMenu(String title) {
        CAFrameByFrameView strip = activity.findViewById(R.id.caframeeditor_frame_by_frame);
        // The strip's adapter keeps its tap handler in clickListener; calling it at the current
        // index opens that frame's menu.
        recycler.ItemClickListener tap = ReflectionHelpers.getField(ReflectionHelpers.getField(strip, "adapter"), "clickListener");
        tap.onItemClick(strip, project.getFrameList().getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idle();
        // The title is then looked up under the view with this resource id and clicked.
        clickTitled(activity.findViewById(2131230871), title);
    }

    private void addMenu(String title) {
        // Opens the add-media menu as its button would, passing the button view found by id.
        activity.onAddMediaButtonOnClick(activity.findViewById(2131230877));
        shadowOf(Looper.getMainLooper()).idle();
        clickTitled(activity.findViewById(2131230871), title);
    }

    private static void clickTitled(android.view.View root, String title) {
        // Menu text can be a child of the clickable row, so the search climbs parents until one
        // has a click listener; the title must be present for this to work.
        android.view.View item = titled(root, title);
        while (!item.hasOnClickListeners()) item = (android.view.View) item.getParent();
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean dialogShows(Class<?> type) {
        // True only for a dialog that is still showing and contains a view of the given type, so a
        // dismissed dialog doesn't count.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), type) != null;
    }

    /** The first view of the type in the tree, or null. */
    public static <T> T find(android.view.View view, Class<T> type) {
        // Depth-first, checking the view itself before its children, so the outermost match in the
        // first branch wins.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static recycler.ItemClickListener gridTap(com.welvilin.stopmotionstudio.ui.configuration.SelectionView grid) {
        // SelectionView shows its items in the RecyclerView field caruselView; tests call its
        // adapter's clickListener with a null view and an item index.
        androidx.recyclerview.widget.RecyclerView carousel = ReflectionHelpers.getField(grid, "caruselView");
        return ReflectionHelpers.getField(carousel.getAdapter(), "clickListener");
    }

    private static android.view.View titled(android.view.View view, String title) {
        // contentEquals compares with any CharSequence, so styled text matches when its characters
        // do; the search is depth-first and returns the first match.
        if (view instanceof android.widget.TextView && title.contentEquals(((android.widget.TextView) view).getText())) return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = titled(((android.view.ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void key(int code, int meta) {
        // Down time and event time are 0 and repeat is 0, with the given meta state; only the
        // release is sent, as in the other key tests here.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CACaptureView readyCamera() {
        // Legacy mode and a cleared source manager must both be in place before the pause and
        // resume, when the capture view reopens its camera and the manager is made again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PreferenceStore.getInstance().putBoolean("isCameraLegacyModeEnabled", true);
        // the provider is chosen when the source manager is made, which the editor's open did
        ReflectionHelpers.setStaticField(app.camera.CaptureSourceManager.class, "instance", null);
        // StandInCamera is given a yellow picture, the colour the capture test then looks for.
        StandInCamera.install(activity, solid(Color.YELLOW));
        controller.pause().resume();
        CACaptureView captureView = activity.findViewById(R.id.caframeeditor_capture_view);
        // isReady is polled until the reopened camera can take pictures, or waitFor gives up after
        // about 5 s.
        waitFor(captureView::isReady);
        return captureView;
    }

    @Test
    public void keysButtonsAndSwipesMoveThePlayhead() {
        // The editor opens on the live frame at 3, so one step left makes frame 2 current.
        key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertEquals(2, project.getFrameList().getCurrentIndex());
        click(R.id.caframeeditor_go_to_beginning);
        assertEquals(0, project.getFrameList().getCurrentIndex());
        // From frame 0, B jumps to the live frame at 3.
        key(KeyEvent.KEYCODE_B, 0);   // toggle live
        assertEquals(3, project.getFrameList().getCurrentIndex());
        // swiping the strip three cells to the right reaches the first frame
        androidx.recyclerview.widget.RecyclerView strip = activity.findViewById(R.id.recyclerView);
        // A negative scrollBy of three cell widths moves the strip back three frames, from 3 to 0.
        strip.scrollBy(-3 * strip.getChildAt(0).getWidth(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, project.getFrameList().getCurrentIndex());
    }

    @Test
    public void doubleTapSwitchesBetweenStripAndTimeline() {
        // The double-tap notification is sent directly; two seconds of looper time let the switch
        // finish.
        app.core.LocalBroadcaster.send(activity, "NotificationFrameByFrameViewDoubleTapped");
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.caframeeditor_timeline).getVisibility());
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.caframeeditor_frame_by_frame).getVisibility());
    }

    @Test
    public void fullScreenPlayerAutoPlaysAndExits() {
        // With default preferences full screen starts playing by itself; the exit button must hide
        // the player and stop playback.
        click(R.id.caframeeditor_play_fullscreen);
        android.view.View player = activity.findViewById(R.id.caframeeditor_player);
        waitFor(() -> ReflectionHelpers.getField(activity, "isPlaying"));
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "isPlaying"));
        player.findViewById(R.id.exitFullScreenButton).performClick();
        assertEquals(android.view.View.GONE, player.getVisibility());
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "isPlaying"));
    }

    @Test
    public void fullScreenPlayerToEndShowsTheLastFrame() {
        click(R.id.caframeeditor_play_fullscreen);
        // Waits first for playback to start, then for it to end.
        waitFor(() -> ReflectionHelpers.getField(activity, "isPlaying"));
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(activity, "isPlaying"));
        android.view.View player = activity.findViewById(R.id.caframeeditor_player);
        // Reverse goes to frame 0; End goes to frame 2, the last picture, not the capture frame at
        // 3.
        player.findViewById(R.id.reverseButton).performClick();
        assertEquals(project.getFrameList().getFrame(0), project.getFrameList().getCurrentFrame());
        player.findViewById(R.id.endButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(project.getFrameList().getFrame(2), project.getFrameList().getCurrentFrame());
    }

    @Test
    public void fullScreenPlayerHidesItsControlsAndTheHudButtonBringsThemBack() {
        // With auto playback off the player opens with its controls hidden and only the HUD button
        // shown; tapping it brings the controls back within a second.
        PreferenceStore.getInstance().putBoolean("isFullScreenAutoPlaybackEnabled", false);
        click(R.id.caframeeditor_play_fullscreen);
        android.view.View player = activity.findViewById(R.id.caframeeditor_player);
        android.view.View controls = player.findViewById(R.id.playback_view);
        assertEquals(android.view.View.GONE, controls.getVisibility());
        android.view.View hud = player.findViewById(R.id.hudbutton);
        assertTrue(hud.isShown());
        hud.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(player.findViewById(R.id.exitFullScreenButton).isShown());
    }

    @Test
    public void tapOnThePreviewShowsAndHidesTheControls() {
        android.view.View overlay = activity.findViewById(R.id.caframeeditor_controls_overlay);
        android.view.View touch = activity.findViewById(R.id.caframeeditor_touch_layer);
        // Each tap is a lone ACTION_UP at (5, 5); the first shows the overlay at full alpha and
        // the second hides it, with a second of looper time after each.
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(1.0F, overlay.getAlpha(), 0.01F);
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(android.view.View.GONE, overlay.getVisibility());
    }

    @Test
    public void helpButtonShowsTheTooltips() {
        // The help button toggles: the first press fills the tooltip layout, the second empties
        // it.
        click(R.id.caframeeditor_help);
        android.view.ViewGroup tooltips = activity.findViewById(R.id.caframeeditor_tooltip_layout);
        assertTrue(tooltips.getChildCount() > 0);
        click(R.id.caframeeditor_help);
        assertEquals(0, tooltips.getChildCount());
    }

    @Test
    public void projectSettingsTabsAreSavedOnConfirm() throws Exception {
        click(R.id.caframeeditor_settings);
        ProjectSettingsView settings = (ProjectSettingsView) panelContent();
        // Tab 0 takes item 2, tabs 1 to 3 take item 1 and tab 5 takes item 0; tab 6 holds the
        // last-frames-only switch. Done then saves everything at once, checked on a freshly loaded
        // project and in the preferences.
        gridTap((com.welvilin.stopmotionstudio.ui.configuration.SelectionView) settings.createTabView(0)).onItemClick(null, 2);
        gridTap((com.welvilin.stopmotionstudio.ui.configuration.SelectionView) settings.createTabView(1)).onItemClick(null, 1);
        gridTap((com.welvilin.stopmotionstudio.ui.configuration.SelectionView) settings.createTabView(2)).onItemClick(null, 1);
        gridTap((com.welvilin.stopmotionstudio.ui.configuration.SelectionView) settings.createTabView(3)).onItemClick(null, 1);
        gridTap((com.welvilin.stopmotionstudio.ui.configuration.SelectionView) settings.createTabView(5)).onItemClick(null, 0);
        settings.createTabView(6).findViewById(R.id.config_play_lastframesonly).performClick();
        click(R.id.cacvh_done);
        Project loaded = new Project(project.getLocation());
        loaded.load();
        assertFalse("Default".equals(loaded.getMaskName()));
        assertEquals(1, loaded.getFadeInIndex());
        assertEquals(1, loaded.getEffect());
        assertTrue(new File(project.getLocation(), "foreground.png").exists());
        assertEquals(app.core.ScreenSizes.VideoResolutionType.SD, loaded.getResolution());
        assertTrue(PreferenceStore.getInstance().getBoolean("META_PLAY_LASTFRAMESONLY", false));
    }

    @Test
    public void xRayEffectShowsABlueFrameLight() {
        // Frame 2, the blue picture, is made current before the panel opens.
        project.getFrameList().setCurrentFrame(project.getFrameList().getFrame(2));
        click(R.id.caframeeditor_settings);
        com.welvilin.stopmotionstudio.frameeditor.projectsettings.MovieEffectSelectionView effects =
                (com.welvilin.stopmotionstudio.frameeditor.projectsettings.MovieEffectSelectionView) ((ProjectSettingsView) panelContent()).createTabView(2);
        List<com.welvilin.stopmotionstudio.ui.configuration.SelectionItem> items = ReflectionHelpers.getField(effects, "items");
        // Item 6 of the movie-effect list is rendered as a thumbnail, and its centre pixel must be
        // high in both red and green.
        Bitmap xRay = effects.createThumbnail(items.get(6));
        int c = xRay.getPixel(xRay.getWidth() / 2, xRay.getHeight() / 2);
        assertTrue(Color.red(c) > 200 && Color.green(c) > 200);
    }

    @Test
    public void backClosesAnOpenSettingsPanelAndNotTheEditor() {
        click(R.id.caframeeditor_settings);
        FrameRateSelectionView timing = (FrameRateSelectionView) ((ProjectSettingsView) panelContent()).createTabView(4);
        timing.setSelectedIdentifier(20);
        timing.currentValue = 20;
        // Back with the panel open must close the panel without applying the 20 fps pick, and
        // leave the editor open.
        key(KeyEvent.KEYCODE_BACK, 0);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.caframeeditor_configuration_container).getVisibility());
        assertEquals(12, project.getFrameRate());
    }

    @Test
    public void captureModeIsEnteredWithTheLiveViewAndLeftWithBack() {
        // Capture mode shows its controls and the live view at full alpha; Back must leave capture
        // mode, not the editor.
        click(R.id.caframeeditor_capture_mode_button);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.caframeeditor_capture_controls).getVisibility());
        assertEquals(1.0F, activity.findViewById(R.id.caframeeditor_capture_view).getAlpha(), 0.01F);
        key(KeyEvent.KEYCODE_BACK, 0);
        assertFalse(activity.isFinishing());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.caframeeditor_capture_controls).getVisibility());
    }

    @Test
    public void captureModeWithDefaultSettingsAsksCameraXAndFallsBackToTheRemoteCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.caframeeditor_capture_mode_button);
        controller.pause().resume();
        // CameraX finds no camera here, so the first source is the remote camera, which is gated
        waitFor(() -> dialogShows(app.store.StoreView.class));
        assertTrue(dialogShows(app.store.StoreView.class));
        // Only one capture source is listed.
        assertEquals(1, app.camera.CaptureSourceManager.getInstance().getSources().size());
    }

    @Test
    public void paidCaptureModesOpenTheStore() {
        click(R.id.caframeeditor_capture_mode_label);
        // Item 1 of the capture-mode grid is paid: Done opens the store and the mode stays Photo.
        gridTap((com.welvilin.stopmotionstudio.ui.configuration.SelectionView) panelContent().createTabView(0)).onItemClick(null, 1);
        click(R.id.cacvh_done);
        assertTrue(dialogShows(app.store.StoreView.class));
        assertEquals(app.capturemode.CaptureMode.CACaptureModePhoto, ReflectionHelpers.getField(activity, "captureMode"));
    }

    @Test
    @Config(shadows = StandInCamera.class)
    public void timerCountsDownThenTakesThePicture() {
        readyCamera();
        // Timer mode is set on the field directly, not through the paid mode picker.
        ReflectionHelpers.setField(activity, "captureMode", app.capturemode.CaptureMode.CACaptureModeTimer);
        click(R.id.caframeeditor_duration_label);
        ((com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView) panelContent().createTabView(0)).currentValue = 1;
        click(R.id.cacvh_done);
        // With a one-second countdown, handleCapture must report counting down at once and take
        // the picture once it ends.
        activity.handleCapture();
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "isCountingDown"));
        waitFor(() -> names().size() == 5);
        assertEquals(5, names().size());
    }

    @Test
    @Config(shadows = StandInCamera.class)
    public void multiCaptureHoldsTheShotForTheChosenCount() {
        readyCamera();
        // Multi capture with a count of 3 takes one picture and gives the new frame at 3 a hold of
        // 3.
        ReflectionHelpers.setField(activity, "captureMode", app.capturemode.CaptureMode.CACaptureModeMulti);
        click(R.id.caframeeditor_count_label);
        ((com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView) panelContent().createTabView(0)).currentValue = 3;
        click(R.id.cacvh_done);
        activity.handleCapture();
        waitFor(() -> names().size() == 5);
        assertEquals(3, project.getFrameList().getFrame(3).getHold());
    }

    @Test
    public void capturePlayButtonPlaysAndStopsAtLive() {
        click(R.id.caframeeditor_capture_mode_button);
        // In capture mode the play button starts playback; pressing it again must stop playback
        // with the live frame current.
        click(R.id.caframeeditor_capture_play);
        waitFor(() -> ReflectionHelpers.getField(activity, "isPlaying"));
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "isPlaying"));
        click(R.id.caframeeditor_capture_play);
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "isPlaying"));
        assertEquals(project.getFrameList().getLiveIndex(), project.getFrameList().getCurrentIndex());
    }

    @Test
    public void onionSkinSliderAndEchoButtonAreKept() {
        click(R.id.caframeeditor_capture_mode_button);
        android.view.View onion = activity.findViewById(R.id.caframeeditor_onionskin);
        ((android.widget.SeekBar) onion.findViewById(R.id.slider)).setProgress(40);
        // Progress 40 on the slider sets the live view's alpha to 0.4.
        assertEquals(0.4F, activity.findViewById(R.id.caframeeditor_capture_view).getAlpha(), 0.01F);
        key(KeyEvent.KEYCODE_BACK, 0);
        // After Back, outside capture mode, the echo button stores three echo frames in the
        // preferences.
        onion.findViewById(R.id.echo_button).performClick();
        assertEquals(3, PreferenceStore.getInstance().getInt("onionskinNumberOfEchoFrames", 0));
        // Destroying the editor must leave the overlay value 0.4 in the preferences.
        controller.pause().stop().destroy();
        assertEquals(0.4F, PreferenceStore.getInstance().getFloat("overlaySetting", 1), 0.01F);
        // A new editor is built so tearDown has a live controller to pause, stop and destroy.
        controller = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
    }

    @Test
    public void downKeyLowersTheOnionSkinInEchoMode() {
        click(R.id.caframeeditor_capture_mode_button);
        activity.findViewById(R.id.caframeeditor_onionskin).findViewById(R.id.echo_button).performClick();
        android.view.View live = activity.findViewById(R.id.caframeeditor_capture_view);
        float before = live.getAlpha();
        // In echo mode DPAD_DOWN must lower the live view's alpha.
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertTrue(live.getAlpha() < before);
    }

    @Test
    public void echoOnionSkinValueIsRestoredWhenTheEditorOpensAgain() {
        click(R.id.caframeeditor_capture_mode_button);
        android.view.View onion = activity.findViewById(R.id.caframeeditor_onionskin);
        onion.findViewById(R.id.echo_button).performClick();
        ((android.widget.SeekBar) onion.findViewById(R.id.slider)).setProgress(30);   // the onion skin alone, at 0.4
        key(KeyEvent.KEYCODE_BACK, 0);
        controller.pause().stop().destroy();
        // The editor reopens on the same project; back in capture mode the echo slider must read
        // 30 again.
        controller = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
        activity = controller.get();
        click(R.id.caframeeditor_capture_mode_button);
        assertEquals(30, ((android.widget.SeekBar) activity.findViewById(R.id.caframeeditor_onionskin).findViewById(R.id.slider)).getProgress());
    }

    @Test
    public void gridButtonShowsAndHidesTheGuides() {
        android.view.View guides = activity.findViewById(R.id.caframeeditor_animation_guide);
        // The grid button stores CAPTURE_GRID and shows the guides; a second press must make them
        // INVISIBLE.
        activity.findViewById(R.id.caframeeditor_onionskin).findViewById(R.id.grid_button).performClick();
        assertTrue(PreferenceStore.getInstance().getBoolean("CAPTURE_GRID"));
        assertEquals(android.view.View.VISIBLE, guides.getVisibility());
        activity.findViewById(R.id.caframeeditor_onionskin).findViewById(R.id.grid_button).performClick();
        assertEquals(android.view.View.INVISIBLE, guides.getVisibility());
    }

    @Test
    public void guideButtonOpensTheGuideEditorOverThePreview() {
        click(R.id.caframeeditor_capture_mode_button);
        // The guide editor must receive a previewFrameRect extra that is not empty.
        activity.findViewById(R.id.caframeeditor_onionskin).findViewById(R.id.music_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.welvilin.stopmotionstudio.painter.CAAnimationGuideEditorActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.<android.graphics.Rect>getParcelableExtra("previewFrameRect").isEmpty());
    }

    @Test
    @Config(shadows = StandInCamera.class)
    public void tapOnTheLiveViewFocuses() {
        readyCamera();
        click(R.id.caframeeditor_capture_mode_button);
        android.view.View touch = activity.findViewById(R.id.caframeeditor_touch_layer);
        // A press and release 100 ms apart at (50, 50) is a tap on the live view, which must show
        // the focus indicator.
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.caframeeditor_focus_indicator).getVisibility());
    }

    @Test
    @Config(shadows = StandInCamera.class)
    public void everyCameraSettingsTabOpens() {
        readyCamera();
        click(R.id.caframeeditor_capture_mode_button);
        click(R.id.caframeeditor_camera_settings);
        com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent settings = panelContent();
        // The tab count comes from the panel content, and each tab must build a view.
        for (int i = 0; i < settings.getTabCount(); i++) {
            assertNotNull(settings.createTabView(i));
        }
    }

    private com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent panelContent() {
        android.view.ViewGroup container = activity.findViewById(R.id.caframeeditor_configuration_container);
        // The newest panel is the container's last child; its private content field holds the
        // panel's ConfigurationContent.
        return ReflectionHelpers.getField(container.getChildAt(container.getChildCount() - 1), "content");
    }
}
