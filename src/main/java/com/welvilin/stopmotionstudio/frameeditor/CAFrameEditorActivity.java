package com.welvilin.stopmotionstudio.frameeditor;

import analytics.AnalyticsTracker;

import audio.AudioClip;
import audio.AudioController;
import audio.AudioMixer;

import data.PropertyMap;

import app.capturemode.CaptureMode;
import app.capturemode.CaptureModeConfigView;

import app.ui.dialogs.ImportTask;
import com.welvilin.stopmotionstudio.ui.CAAlertView;
import app.ui.dialogs.MediaPickerActivity;
import app.ui.dialogs.TooltipHelper;
import app.ui.dialogs.WideScreenController;

import app.core.AppUtils;
import app.core.Cancellable;
import app.core.ColorUtils;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.FileManager;
import core.FrameSelection;
import app.core.Localizer;
import app.core.LocalBroadcaster;
import app.core.PointD;
import app.core.PreferenceStore;
import app.core.ScreenSizes;
import app.core.SessionStore;
import app.core.SizeD;
import app.core.SoundPlayer;
import app.core.UndoManager;

import app.io.UriSource;

import androidx.exifinterface.media.ExifInterface;

import framemenu.FrameMenuPopover;

import app.ui.dialogs.HelpManager;

import frameconfig.HoldFramesConfiguration;

import app.importer.ImportCropView;
import app.importer.VideoImportController;

import app.almenex.ProjectMediaView;

import popover.PopoverMenuItem;
import popover.PopoverMenu;

import app.project.Frame;
import app.project.FrameList;
import app.project.Project;

import multicapture.MultiCaptureView;

import popover.PopoverView;

import app.ui.dialogs.PopupContainer;

import app.share.MediaShareAction;
import app.share.ShareView;

import app.core.AppRater;

import app.store.StoreManager;
import app.store.StoreView;

import app.ui.themes.ThemeCardChooserView;
import app.ui.themes.ThemeSettingsView;

import timer.TimerConfiguration;

import audiorecorder.AudioRecorderView;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;

import com.welvilin.stopmotionstudio.capture.CACaptureButton;
import com.welvilin.stopmotionstudio.capture.CACaptureControls;
import com.welvilin.stopmotionstudio.capture.CACaptureView;
import com.welvilin.stopmotionstudio.capture.CAOnionskinController;
import com.welvilin.stopmotionstudio.capture.CaptureConfigurationView;
import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor.AudioEditorView;
import com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker.BaseAudioPickerView;
import com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker.AudioChooserMenu;
import com.welvilin.stopmotionstudio.frameeditor.projectsettings.ProjectSettingsView;
import com.welvilin.stopmotionstudio.painter.CAAnimationGuideEditorActivity;
import com.welvilin.stopmotionstudio.painter.CAProjectPainterActivity;
import com.welvilin.stopmotionstudio.ui.CATextButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationPanel;
import com.welvilin.stopmotionstudio.R;
import com.ryanharter.android.tooltips.ToolTipLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CAFrameEditorActivity
		extends
		MediaPickerActivity {

	/**
	 * The full-screen player. showFullscreenPlayer shows it and installs a listener whose stop
	 * callback hides it again and puts the editor layout back.
	 */
	private CAPlayerViewController playerView;
	/**
	 * Phone controls overlay that taps on the touch layer fade in and out outside capture mode. A
	 * layout may not contain it, so onCreate and the touch listener check it for null.
	 */
	private View controlsOverlay;
	private Project project;
	/**
	 * True from play() until stopPlaying(). While it is set, isActionEnabled refuses every action
	 * except play, back, go_to_live and go_to_beginning, and scrollToFrame seeks the playback
	 * controller instead of moving a strip.
	 */
	private boolean isPlaying;
	/**
	 * Which strip is showing: the timeline when true, the frame-by-frame view when false.
	 * toggleTimeline flips it, and saveProjectChanges reloads the timeline at once only while it
	 * is visible.
	 */
	private boolean isTimelineVisible;
	/**
	 * Request code that viewDidAppear replays together with pendingResultIntent; zero means
	 * nothing is pending.
	 */
	int pendingRequestCode;
	/**
	 * Set when the project was saved while the timeline was hidden, so the timeline reloads before
	 * it is next shown or used by the audio editor or the voice-over panel.
	 */
	private boolean needsTimelineReload;
	Intent pendingResultIntent;
	/**
	 * Derived in onCreate from the layout: true when the capture mode button is missing. Tablets
	 * keep the capture controls on screen, while phones switch into a separate capture mode.
	 */
	private boolean isTablet;
	/**
	 * Onion-skin value saved by play() before it sets the overlay to 0; stopPlaying() puts it
	 * back.
	 */
	float overlayOpacity;
	private PlaybackController playbackController;
	/**
	 * True between onAddCaptureButtonOnClick and onBackFromCaptureButtonClick. It decides whether
	 * touches focus and zoom the camera, whether volume keys take pictures, and whether Back
	 * leaves capture mode instead of closing the editor.
	 */
	private boolean isInCaptureMode;
	private AudioController audioController;
	/**
	 * Onion-skin value used in capture mode. It is kept while the editor is outside capture mode,
	 * where the overlay is forced to 1.0, and onDestroy writes it to the "overlaySetting"
	 * preference.
	 */
	float captureOverlayValue;
	private CATimelineView timelineView;
	/**
	 * The 100 ms timer built by startUpdateTimer. It is null after stopUpdateTimer, so a stop
	 * before any start does nothing.
	 */
	private Timer updateTimer;
	private CAFrameByFrameView frameByFrameView;
	private CACaptureView captureView;
	/**
	 * Countdown state for timer and timelapse capture. Together with countdownStartDate and
	 * shutterSoundPlayed it is set by startCountdown, read every 100 ms by updateCountdown and
	 * cleared by stopCountdown.
	 */
	private boolean isCountingDown;
	private CAPreviewView previewView;
	private Date countdownStartDate;
	private CACaptureButton captureButton;
	private CAAnimationGuideView animationGuideView;
	private boolean shutterSoundPlayed;
	private CAPreviewForegroundView previewForegroundView;
	/**
	 * Stream id returned when the countdown shutter sound was played. stopCountdown stops this
	 * stream, so a cancelled countdown cuts the sound short.
	 */
	private int shutterStreamId;
	private CAPreviewMaskView previewMaskView;
	private CAPreviewFadeView previewFadeView;
	private TooltipHelper helpTooltips;
	private TextView frameCounterLabel;
	/**
	 * Frame to jump back to when toggleLive leaves the capture frame. It is set each time
	 * toggleLive goes to live from another frame.
	 */
	private Frame liveToggleFrame;
	private CACaptureControls captureControls;
	private CAOnionskinController onionskinController;
	/**
	 * True while the focus indicator animates; a new tap-to-focus is ignored until the animation
	 * ends.
	 */
	private boolean isFocusAnimating;
	private ImageProducer imageProducer;
	private SoundPlayer soundPool;
	/**
	 * Sound id loaded in onCreate and played by removeFrames on each delete.
	 */
	private int clickSoundId;
	private ImageButton playButton;
	private ImageButton backButton;
	private ImageButton addMediaButton;
	private ImageButton goToBeginningButton;
	private ImageButton goToLiveButton;
	private ImageButton settingsButton;
	private ImageButton undoButton;
	private ImageButton voiceOverButton;
	private ImageButton helpButton;
	private ImageButton shareButton;
	/**
	 * Null in the tablet layout, which is how onCreate detects a tablet; updateButtons checks it
	 * before use.
	 */
	private ImageButton captureModeButton;
	private ImageButton captureBackButton;
	private ImageButton cameraSettingsButton;
	private CATextButton captureModeLabel;
	private CATextButton durationLabel;
	private CATextButton countLabel;
	/**
	 * The most recently started background job (merge, import, paste or audio preparation). onStop
	 * cancels it and clears the field.
	 */
	private Cancellable activeTask;
	/**
	 * Frames removed by removeFrames. They are remembered so their image and audio files survive
	 * while undo could still reinsert them; deleteUnusedFrames deletes the files of those that are
	 * neither back in the list nor on the pasteboard.
	 */
	private List deletedFrames;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Set first thing in onDestroy; from then on key events and touches are swallowed.
	 */
	private Boolean isDestroyed;
	/**
	 * True while the animation guide editor is open; onPause then keeps the camera preview
	 * running.
	 */
	private Boolean isGuideEditorOpen;
	/**
	 * True while the camera settings panel is open; onPause then keeps the camera preview running.
	 */
	private Boolean isCameraSettingsOpen;
	CaptureMode captureMode;
	/**
	 * System time of the last pinch-zoom step. A tap that comes less than 500 ms later is not
	 * treated as a focus tap.
	 */
	private long lastScaleTime;
	/**
	 * These launchers are registered in the constructor because AndroidX requires
	 * registerForActivityResult to be called before the activity is started. Each launcher routes
	 * its result to the handler written beside it.
	 */
	private final ActivityResultLauncher<Intent> importLauncher;
	private final ActivityResultLauncher<Intent> painterLauncher;
	private final ActivityResultLauncher<Intent> guideEditorLauncher;
	private final ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher;
	private final ActivityResultLauncher<PickVisualMediaRequest> videoPickerLauncher;
	/**
	 * Hold given to each frame captured in multi mode. updateMultipleCaptureCount refreshes it
	 * from the "CaptureMultipleCount" preference.
	 */
	private int multipleCaptureCount;
	/**
	 * Milliseconds on the System.nanoTime clock at the last camera information refresh.
	 * CaptureTimerTask refreshes again once more than 1000 have passed since then.
	 */
	private long lastSourceRefreshMillis;
	/**
	 * Countdown length for timer and timelapse modes. It is 5 by default, changed in the timer
	 * panel, and shown by the duration label.
	 */
	private long timerDurationSeconds;
	/**
	 * -1 until startCountdown loads the shutter sound, so the sound is loaded only once, on the
	 * first countdown.
	 */
	private int shutterSoundId;

	public CAFrameEditorActivity() {
		// These Boolean objects are unboxed by conditions such as if (isDestroyed), so they need
		// values before any callback runs; a null would throw there.
		isDestroyed = Boolean.FALSE;
		isGuideEditorOpen = Boolean.FALSE;
		isCameraSettingsOpen = Boolean.FALSE;
		captureMode = CaptureMode.CACaptureModePhoto;
		lastScaleTime = 0L;
		importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> onImportResult(result));
		// Handles the result of both the painter and the magic eraser, since openPainter and
		// openEraser launch through this same launcher.
		painterLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Other results leave the editor unchanged.
					if (result.getResultCode() == RESULT_OK) {
						try {
							// The painter changed frame images, so thumbnails, buttons and the
							// preview are refreshed now. The timeline is only flagged and reloads
							// when it is next shown.
							frameByFrameView.reloadData();
							updateButtons(true);
							previewView.showPlayheadFrame(project.getFrameList().getCurrentFrame());
							needsTimelineReload = true;
							return;
						} catch (Exception e) {
							showError(e, 727);
							return;
						}
					}
				});
		// Undoes what openAnimationGuideEditor changed before launching: it clears the open flag,
		// restores the dimmed thumbnails and the hidden capture controls, re-enables the
		// onion-skin control and reloads the guides.
		guideEditorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == RESULT_OK) {
						try {
							isGuideEditorOpen = Boolean.FALSE;
							updateButtons(true);
							findViewById(R.id.caframeeditor_thumbnails).setAlpha(1.0F);
							captureControls.setVisibility(View.VISIBLE);
							onionskinController.setEnabled(true);
							animationGuideView.reload();
							return;
						} catch (Exception e) {
							showError(e, 718);
							return;
						}
					}
				});
		// The multi-select photo picker hands back a list that is empty when nothing was chosen; a
		// non-empty list goes straight to importImages.
		photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(),
				uris -> {
					if (!uris.isEmpty()) {
						DebugLog.logf("PhotoPicker", "Number of items selected: " + uris.size());
						importImages(uris);
						return;
					}
					DebugLog.logf("PhotoPicker", "No media selected");
				});
		// The single video picker hands back null when nothing was chosen.
		videoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
				uri -> {
					if (uri != null) {
						importVideo(uri);
						return;
					}
					DebugLog.logf("PhotoPicker", "No media selected");
				});
		// Starting value only. onCreate stores 1 in the preference, and updateMultipleCaptureCount
		// then replaces this field.
		multipleCaptureCount = 2;
		// CaptureTimerTask refreshes camera information once the monotonic millisecond clock is
		// more than 1000 past this value.
		lastSourceRefreshMillis = 9999L;
		timerDurationSeconds = 5L;
		shutterSoundId = -1;
	}

	/**
	 * Collects the URIs picked in the file chooser started by pickFile and hands them to
	 * importUris, which decides by MIME type how each is imported.
	 */
	private void onImportResult(ActivityResult result) {
		if (result.getResultCode() == RESULT_OK) {
			try {
				Intent intent = result.getData();
				if (intent != null) {
					List list = new ArrayList<>();
					// With multiple selection the URIs arrive as ClipData items; a single pick
					// comes only through getData.
					if (intent.getClipData() != null) {
						for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
							list.add(intent.getClipData().getItemAt(i).getUri());
						}
					} else {
						list.add(intent.getData());
					}
					if (!list.isEmpty()) {
						importUris(list);
						return;
					}
				}
			} catch (Exception e) {
				showError(e, 718);
			}
		}
	}

	/**
	 * Entry point from the menus. Both the action gate and canAddAudio, which shows a message for
	 * the capture frame, must pass before the chooser opens; any exception becomes an error
	 * dialog.
	 */
	private void addAudio() {
		if (!isActionEnabled("add_audio")) {
			return;
		}
		if (!canAddAudio()) {
			DebugLog.log("Can't add audio here.");
			return;
		}
		try {
			showAudioChooser();
			return;
		} catch (Exception e) {
			showError(e, 2448);
			return;
		}
	}

	/**
	 * Reversing the same selection a second time restores the order, so the undo action is this
	 * same method with the same selection. Only the frames in the selection are reloaded in the
	 * strip.
	 */
	private void reverseFrames(FrameSelection selection) {
		UndoManager.getInstance().registerUndo(Localizer.localized("Reverse Frames"), () -> reverseFrames(selection));
		project.getFrameList().reverseFrames(selection);
		frameByFrameView.reloadFrames(project.getFrameList().framesInSelection(selection));
		updateButtons(true);
		previewView.showPlayheadFrame(project.getFrameList().getCurrentFrame());
		saveProject();
	}

	/**
	 * One of several gate-then-call wrappers. When the action is disabled nothing happens, and any
	 * exception from the call is turned into an error dialog carrying its own code.
	 */
	private void addFile() {
		if (!isActionEnabled("add_file")) {
			return;
		}
		try {
			pickFile();
			return;
		} catch (Exception e) {
			showError(e, 2361);
			return;
		}
	}

	/**
	 * Shows the audio chooser popup. The chosen clip is attached to the current frame as a sound
	 * effect through addAudioToFrame, and failures are reported to analytics and shown.
	 */
	private void showAudioChooser() {
		AudioChooserMenu chooser = new AudioChooserMenu(this, null, project);
		PopupContainer popup = new WideScreenController(this, null, chooser);
		popup.tag = "CAFrameEditorActivity 3011";
		chooser.setAudioChooserListener(new BaseAudioPickerView.AudioSelectionListener() {
			@Override
			public void onAudioChosen(AudioClip clip) {
				popup.dismiss();
				try {
					// For clips flagged enabled, the file at the clip's path is copied with
					// copyAssetToCache and the clip's URI is replaced by a file URI of the copy,
					// so addAudioToFrame receives a local file.
					if (clip.enabled) {
						clip.setUri(Uri.fromFile(FileManager.getInstance().copyAssetToCache(clip.getPath())));
					}
					CAFrameEditorActivity.this.addAudioToFrame(clip.getUri(), AudioClip.ClipType.SoundEffect);
					return;
				} catch (Exception e) {
					AnalyticsTracker.getInstance().reportError("CAFrameEditor showAudioChooserForFrame", e);
					AppUtils.showError(CAFrameEditorActivity.this, e, "CAFrameEditor", 2864);
					return;
				}
			}
		});
		popup.show();
	}

	private void addImages() {
		if (!isActionEnabled("add_images")) {
			return;
		}
		try {
			pickImages();
			return;
		} catch (Exception e) {
			showError(e, 2231);
			return;
		}
	}

	private void addTheme() {
		if (!isActionEnabled("add_theme")) {
			return;
		}
		try {
			showThemeChooser();
			return;
		} catch (Exception e) {
			showError(e, 2379);
			return;
		}
	}

	private void addVideo() {
		if (!isActionEnabled("add_video")) {
			return;
		}
		try {
			pickVideo();
			return;
		} catch (Exception e) {
			showError(e, 2295);
			return;
		}
	}

	/**
	 * Builds the long-press menu for a frame. The first list holds frame actions and the second
	 * holds edit actions, and each item is greyed out by the same isActionEnabled check its action
	 * runs when tapped.
	 */
	private void showFrameMenu(Frame frame, Rect rect, FrameSelection selection) {
		List list = new ArrayList<>();
		String insertTitle = Localizer.localized("Insert Camera");
		// On the capture frame the camera item reads "Send Camera to End", because moveCaptureTo
		// then targets the end of the list instead of the current frame's position.
		String cameraTitle = frame.getType() == Frame.FrameType.FrameTypeCapture
				? Localizer.localized("Send Camera to End")
				: insertTitle;
		PopoverMenuItem cameraItem = new PopoverMenuItem(cameraTitle, R.drawable.ic_menu_camera, () -> insertCaptureHere());
		cameraItem.setEnabled(isActionEnabled("insert_capture_here"));
		list.add(cameraItem);
		PopoverMenuItem holdItem = new PopoverMenuItem(Localizer.localized("Hold"), R.drawable.ic_hold, () -> holdFrames());
		holdItem.setEnabled(isActionEnabled("hold"));
		list.add(holdItem);
		// The audio item adds a clip when the frame has none and opens the audio editor when it
		// already has one.
		PopoverMenuItem audioItem = new PopoverMenuItem(Localizer.localized("Audio"), R.drawable.ic_menu_audio, () -> {
			if (frame.getAudio() == null) {
				addAudio();
				return;
			}
			editAudio();
		});
		audioItem.setEnabled(isActionEnabled("add_audio"));
		list.add(audioItem);
		PopoverMenuItem editItem = new PopoverMenuItem(Localizer.localized("Edit"), R.drawable.ic_menu_edit, () -> paintFrame());
		editItem.setEnabled(isActionEnabled("paint"));
		list.add(editItem);
		PopoverMenuItem eraseItem = new PopoverMenuItem(Localizer.localized("Erase"), R.drawable.ic_menu_erase, () -> eraseFrame());
		eraseItem.setEnabled(isActionEnabled("erase"));
		list.add(eraseItem);
		PopoverMenuItem mergeItem = new PopoverMenuItem(Localizer.localized("Merge"), R.drawable.ic_menu_merge, () -> mergeFrames());
		mergeItem.setEnabled(isActionEnabled("merge"));
		list.add(mergeItem);
		List editList = new ArrayList<>();
		String deselectTitle = Localizer.localized("Deselect");
		// "Select" is offered only for a single frame with no range begun, where selectionStart is
		// -1. With a range or a started selection, the item ends it instead.
		String selectTitle = selection.getLength() == 1 && frameByFrameView.selectionStart == -1
				? Localizer.localized("Select")
				: deselectTitle;
		PopoverMenuItem selectItem = new PopoverMenuItem(selectTitle, R.drawable.ic_menu_select, () -> toggleSelection());
		selectItem.setEnabled(isActionEnabled("select"));
		editList.add(selectItem);
		PopoverMenuItem cutItem = new PopoverMenuItem(Localizer.localized("Cut"), R.drawable.ic_menu_cut, () -> cutFrames());
		cutItem.setEnabled(isActionEnabled("cut"));
		editList.add(cutItem);
		PopoverMenuItem copyItem = new PopoverMenuItem(Localizer.localized("Copy"), R.drawable.ic_menu_copy, () -> copyFrames());
		copyItem.setEnabled(isActionEnabled("copy"));
		editList.add(copyItem);
		PopoverMenuItem pasteItem = new PopoverMenuItem(Localizer.localized("Paste"), R.drawable.ic_menu_paste, () -> paste());
		pasteItem.setEnabled(isActionEnabled("paste"));
		editList.add(pasteItem);
		PopoverMenuItem reverseItem = new PopoverMenuItem(Localizer.localized("Reverse"), R.drawable.ic_menu_reverse, () -> reverse());
		reverseItem.setEnabled(isActionEnabled("reverse"));
		editList.add(reverseItem);
		PopoverMenuItem deleteItem = new PopoverMenuItem(Localizer.localized("Delete"), R.drawable.at_remove, () -> deleteFrames());
		deleteItem.setEnabled(isActionEnabled("delete"));
		editList.add(deleteItem);
		// Moves the rect's top to its vertical middle so the downward arrow points at the
		// thumbnail's centre; for top 100 and bottom 200, the top becomes 150.
		rect.set(rect.left, rect.top + rect.height() / 2, rect.right, rect.bottom);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.caframeeditor_root);
		PopoverView popover = new FrameMenuPopover(this, R.layout.popover_frame_menu, list, editList);
		// The width is the root width capped at 575 dp, and the height is a fixed 160 dp.
		popover.setContentSizeForViewInPopover(new Point(getPopoverWidth(), DeviceInfo.dpToPx(160)));
		popover.present(layout, rect, PopoverView.ARROW_DOWN, true);
	}

	private void showCameraSettings() {
		if (!isActionEnabled("camera_settings")) {
			return;
		}
		try {
			showCameraSettingsPanel();
			return;
		} catch (Exception e) {
			showError(e, 2898);
			return;
		}
	}

	/**
	 * Slides between the frame-by-frame strip and the timeline. Both animations keep their end
	 * state, and the outgoing view is made invisible and the incoming one brought to front only in
	 * onAnimationEnd, so both stay drawn while sliding.
	 */
	private void toggleTimeline() {
		if (isTimelineVisible) {
			isTimelineVisible = false;
			// The strip is scrolled to the current frame before it slides in, so it shows the
			// frame the timeline was on.
			frameByFrameView.scrollToFrame(project.getFrameList().getCurrentFrame(), false);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.timeline_out);
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					CAFrameEditorActivity.this.timelineView.setVisibility(View.INVISIBLE);
					CAFrameEditorActivity.this.frameByFrameView.bringToFront();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			timelineView.startAnimation(animation);
			frameByFrameView.setVisibility(View.VISIBLE);
			Animation showAnimation = AnimationUtils.loadAnimation(this, R.anim.framebyframe_in);
			showAnimation.setFillAfter(true);
			frameByFrameView.startAnimation(showAnimation);
			return;
		}
		// Catches up on saves made while the timeline was hidden.
		if (needsTimelineReload) {
			timelineView.reloadData();
		}
		isTimelineVisible = true;
		timelineView.scrollToFrame(project.getFrameList().getCurrentFrame(), false);
		timelineView.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.timeline_in);
		animation.setFillAfter(true);
		timelineView.startAnimation(animation);
		Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.framebyframe_out);
		hideAnimation.setFillAfter(true);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				CAFrameEditorActivity.this.frameByFrameView.setVisibility(View.INVISIBLE);
				CAFrameEditorActivity.this.timelineView.bringToFront();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		frameByFrameView.startAnimation(hideAnimation);
	}

	/**
	 * Capture entry point for the button, the keys and the remote shutter. It is disabled while
	 * the capture view is not ready.
	 */
	private void capture() {
		if (!isActionEnabled("capture")) {
			return;
		}
		handleCapture();
	}

	/**
	 * Called when the playhead lands on an ordinary frame; the onion-skin overlay is hidden there.
	 */
	private void showFrameOverlay() {
		onionskinController.hideOverlay();
	}

	private void multipleCapture() {
		if (!isActionEnabled("capture")) {
			return;
		}
		showMultipleCaptureSettings();
	}

	/**
	 * Called when the playhead lands on the capture frame, where the live overlay is shown.
	 */
	private void showLiveOverlay() {
		onionskinController.showOverlay();
	}

	/**
	 * Lists media already stored in the project. A chosen path is wrapped as a file URI and sent
	 * through importUris, so its MIME type picks the same import path an outside file would take.
	 */
	private void showProjectMedia() {
		ProjectMediaView mediaView = new ProjectMediaView(this, null, project);
		PopupContainer popup = new PopupContainer(this, null, mediaView);
		popup.tag = "CAFrameEditorActivity 2908";
		mediaView.setProjectMediaListener(new ProjectMediaView.ProjectMediaListener() {
			@Override
			public void onMediaSelected(String path) {
				List list = new ArrayList<>();
				list.add(Uri.fromFile(new File(path)));
				CAFrameEditorActivity.this.importUris(list);
			}

			@Override
			public void onDone() {
			}
		});
		popup.show();
	}

	/**
	 * Copies the selected frames to the pasteboard and clears the selection; the frames themselves
	 * stay in place.
	 */
	private void copyFrames() {
		if (!isActionEnabled("copy")) {
			return;
		}
		try {
			FrameSelection selection = frameByFrameView.getSelection();
			copyToClipboard(project.getFrameList().framesInSelection(selection));
			frameByFrameView.resetSelection();
			return;
		} catch (Exception e) {
			showError(e, 2481);
			return;
		}
	}

	/**
	 * Nothing is shared when FileManager reports too little storage space.
	 */
	private void shareProject(Project project) {
		if (!FileManager.checkStorageSpace(this, true)) {
			return;
		}
		MediaShareAction options = new MediaShareAction();
		new ShareView(this, null).showShare(project, options);
		AnalyticsTracker.getInstance().logEvent("share");
	}

	/**
	 * Copies first, then removes. removeFrames skips frames that cannot be deleted, so the
	 * pasteboard can end up holding more frames than left the list.
	 */
	private void cutFrames() {
		if (!isActionEnabled("cut")) {
			return;
		}
		try {
			FrameSelection selection = frameByFrameView.getSelection();
			List list = project.getFrameList().framesInSelection(selection);
			copyToClipboard(list);
			removeFrames(list);
			frameByFrameView.resetSelection();
			return;
		} catch (Exception e) {
			showError(e, 2292);
			return;
		}
	}

	/**
	 * Removes the selected frames, which with a single selection is just the current frame;
	 * removeFrames registers the undo.
	 */
	private void deleteFrames() {
		if (!isActionEnabled("delete")) {
			return;
		}
		try {
			FrameSelection selection = frameByFrameView.getSelection();
			removeFrames(project.getFrameList().framesInSelection(selection));
			frameByFrameView.resetSelection();
			return;
		} catch (Exception e) {
			showError(e, 2561);
			return;
		}
	}

	/**
	 * Runs CaptureTimerTask at once and then every 100 ms on the Timer's own thread, not the UI
	 * thread. onCreate starts it and onDestroy stops it.
	 */
	private void startUpdateTimer() {
		updateTimer = new Timer();
		updateTimer.schedule(new CaptureTimerTask(), 0L, 100L);
	}

	/**
	 * Opens the audio editor for the current frame. The "audio" gate allows this only when that
	 * frame has a clip and exactly one frame is selected.
	 */
	private void editAudio() {
		if (!isActionEnabled("audio")) {
			return;
		}
		try {
			showAudioEditor(project.getFrameList().getCurrentFrame());
			return;
		} catch (Exception e) {
			showError(e, 2682);
			return;
		}
	}

	/**
	 * Arms the countdown that updateCountdown turns into a picture. The shutter sound is loaded on
	 * the first call only, and the capture button shows as selected while counting.
	 */
	private void startCountdown() {
		if (shutterSoundId == -1) {
			shutterSoundId = soundPool.load(getContext(), R.raw.countdown_shutter, 1);
		}
		isCountingDown = true;
		captureButton.setSelected(true);
		countdownStartDate = new Date();
		shutterSoundPlayed = false;
	}

	/**
	 * Erase is enabled only for a one-frame selection on a non-capture frame, so the first frame
	 * of the selection is the one opened.
	 */
	private void eraseFrame() {
		if (!isActionEnabled("erase")) {
			return;
		}
		try {
			FrameSelection selection = frameByFrameView.getSelection();
			openEraser((Frame) project.getFrameList().framesInSelection(selection).get(0));
			frameByFrameView.resetSelection();
			return;
		} catch (Exception e) {
			showError(e, 2935);
			return;
		}
	}

	/**
	 * cancel stops future runs and purge drops the cancelled task from the queue. Setting the
	 * field to null lets startUpdateTimer build a fresh Timer, since a cancelled Timer cannot be
	 * scheduled again.
	 */
	private void stopUpdateTimer() {
		Timer timer = updateTimer;
		if (timer != null) {
			timer.cancel();
			updateTimer.purge();
			updateTimer = null;
		}
	}

	/**
	 * Scrolls to the first frame. scrollToFrame decides whether the timeline, the strip or the
	 * playback position moves.
	 */
	private void goToBeginning() {
		if (!isActionEnabled("go_to_beginning")) {
			return;
		}
		scrollToFrame(project.getFrameList().getFrame(0));
	}

	private void goToLive() {
		if (!isActionEnabled("go_to_live")) {
			return;
		}
		scrollToLive();
	}

	/**
	 * Jumps between the capture frame and the last ordinary frame visited. From frame 7 it records
	 * frame 7 and goes live; from live it returns to frame 7. If nothing is recorded yet, it uses
	 * the frame just before the capture frame.
	 */
	private void toggleLive() {
		if (project.getFrameList().getCurrentFrame().getType() == Frame.FrameType.FrameTypeCapture) {
			if (liveToggleFrame == null) {
				liveToggleFrame = project.getFrameList().getCurrentFrame();
				liveToggleFrame = project.getFrameList().getPreviousFrame(liveToggleFrame);
			}
			frameByFrameView.scrollToFrame(liveToggleFrame, false);
			return;
		}
		liveToggleFrame = project.getFrameList().getCurrentFrame();
		goToLive();
	}

	/**
	 * Opens the hold settings for the selected frames, then clears the selection; the panel itself
	 * saves when confirmed.
	 */
	private void holdFrames() {
		if (!isActionEnabled("hold")) {
			return;
		}
		try {
			FrameSelection selection = frameByFrameView.getSelection();
			showHoldSettings(project.getFrameList().framesInSelection(selection));
			frameByFrameView.resetSelection();
			return;
		} catch (Exception e) {
			showError(e, 1596);
			return;
		}
	}

	/**
	 * Undo action for a merge. Each frame's pre-merge image is loaded from the undo cache folder
	 * the merge wrote and rendered back into the frame. The finally block refreshes the strip,
	 * preview and buttons even when loading fails part way, and saving passes false so the
	 * prepared audio is kept.
	 */
	private void restoreFrames(List list, String directoryName) {
		try {
			File directory = getUndoDirectory(directoryName, false);
			for (Frame frame : (List<Frame>) list) {
				File file = new File(directory, frame.getName());
				Bitmap bitmap = FileManager.getInstance().loadBitmapFromFile(file);
				imageProducer.renderAllTypes(bitmap, 0.0F, frame);
			}
			saveProjectChanges(false);
		} catch (Exception e) {
			showError(e, 3997);
		} finally {
			frameByFrameView.reloadFrames(list);
			previewView.showPlayheadFrame(project.getFrameList().getCurrentFrame());
			updateButtons(true);
		}
	}

	/**
	 * Uses the same selection rule as eraseFrame, but opens the painter in normal mode for the
	 * single selected frame.
	 */
	private void paintFrame() {
		if (!isActionEnabled("paint")) {
			return;
		}
		try {
			FrameSelection selection = frameByFrameView.getSelection();
			openPainter((Frame) project.getFrameList().framesInSelection(selection).get(0));
			frameByFrameView.resetSelection();
			return;
		} catch (Exception e) {
			showError(e, 2961);
			return;
		}
	}

	/**
	 * The usual save after an edit. Passing true also invalidates the prepared audio, so the next
	 * playback prepares it again.
	 */
	private void saveProject() {
		saveProjectChanges(true);
	}

	/**
	 * Panel for the number of frames per multi capture. Whichever way the panel closes, its count
	 * is written back to the preference, and updateMultipleCaptureCount then refreshes the field
	 * and the label.
	 */
	private void showMultipleCaptureSettings() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.caframeeditor_configuration_container);
		ConfigurationPanel panel = new ConfigurationPanel(this, null, layout);
		int count = PreferenceStore.getInstance().getInt("CaptureMultipleCount", 1);
		MultiCaptureView multiCaptureView = new MultiCaptureView(getContext(), null);
		multiCaptureView.count = count;
		panel.setConfigurationContentView(multiCaptureView);
		updateButtons(false);
		panel.setConfigurationViewListener(() -> {
			updateButtons(true);
			int newCount = multiCaptureView.count;
			PreferenceStore.getInstance().putInt("CaptureMultipleCount", newCount);
			updateMultipleCaptureCount();
		});
	}

	/**
	 * Moves the capture frame to the current frame's position, or to the end of the list when the
	 * current frame is the capture frame itself.
	 */
	private void insertCaptureHere() {
		if (!isActionEnabled("insert_capture_here")) {
			return;
		}
		try {
			moveCaptureTo(project.getFrameList().getCurrentFrame());
			return;
		} catch (Exception e) {
			showError(e, 2194);
			return;
		}
	}

	/**
	 * Saves the project. When resetAudio is true, the prepared audio is dropped. The timeline is
	 * reloaded now when visible, otherwise flagged through needsTimelineReload. Save errors are
	 * shown, not thrown.
	 */
	private void saveProjectChanges(boolean resetAudio) {
		if (resetAudio) {
			audioController.invalidate();
		}
		if (isTimelineVisible) {
			timelineView.reloadData();
			needsTimelineReload = false;
		} else {
			needsTimelineReload = true;
		}
		try {
			project.save();
			return;
		} catch (Exception e) {
			showError(e, 1508);
			return;
		}
	}

	/**
	 * Puts the player over the editor and fits the preview into the largest 16:9 box centred in
	 * the container.
	 */
	private void showFullscreenPlayer() {
		playerView.listener = new CAPlayerViewController.PlaybackListener() {
			@Override
			public void onPlayRequested() {
				// The player's play button toggles playback on the editor's own playback
				// controller.
				if (CAFrameEditorActivity.this.isPlaying) {
					CAFrameEditorActivity.this.stopPlaying();
					return;
				}
				CAFrameEditorActivity.this.startPlaying();
			}

			@Override
			public void onStopRequested() {
				// Stop reverses the layout changes made below: the side panels or capture controls
				// come back, the margins are reset, and viewDidAppear recomputes the normal sizes.
				CAFrameEditorActivity.this.playerView.setVisibility(View.GONE);
				CAFrameEditorActivity.this.stopPlaying();
				View contentView = CAFrameEditorActivity.this.findViewById(R.id.caframeeditor_content);
				CAFrameEditorActivity.this.findViewById(R.id.caframeeditor_thumbnails).setVisibility(View.VISIBLE);
				if (!CAFrameEditorActivity.this.isTablet) {
					View leftView = CAFrameEditorActivity.this.findViewById(R.id.caframeeditor_left);
					View rightView = CAFrameEditorActivity.this.findViewById(R.id.caframeeditor_right);
					leftView.setVisibility(View.VISIBLE);
					rightView.setVisibility(View.VISIBLE);
					// Zero margins undo the centering set when the player opened.
					ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, 0);
					contentView.setLayoutParams(params);
				} else {
					// On tablets the content view sits in a FrameLayout and on phones in a
					// LinearLayout, so the matching LayoutParams class is used in each case.
					ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, 0);
					contentView.setLayoutParams(params);
					CAFrameEditorActivity.this.captureControls.setVisibility(View.VISIBLE);
				}
				CAFrameEditorActivity.this.viewDidAppear();
			}
		};
		playerView.setVisibility(View.VISIBLE);
		playerView.reloadFrames();
		View container = findViewById(R.id.caframeeditor_container);
		View contentView = findViewById(R.id.caframeeditor_content);
		View thumbnailsView = findViewById(R.id.caframeeditor_thumbnails);
		View previewContainer = findViewById(R.id.caframeeditor_preview_container);
		if (!isTablet) {
			View leftView = findViewById(R.id.caframeeditor_left);
			View rightView = findViewById(R.id.caframeeditor_right);
			leftView.setVisibility(View.GONE);
			rightView.setVisibility(View.GONE);
			controlsOverlay.setVisibility(View.GONE);
			controlsOverlay.setAlpha(0.0F);
		} else {
			captureControls.setVisibility(View.GONE);
		}
		thumbnailsView.setVisibility(View.GONE);
		contentView.getLayoutParams().height = container.getHeight();
		contentView.getLayoutParams().width = container.getWidth();
		int height = container.getHeight();
		// Fits 16:9 inside the container. For 1000x500 the width becomes 888, which fits. For
		// 800x600 it would be 1066, so the width is set to 800 and the height to 450.
		int width = (int) (height * 16.0 / 9.0);
		if (width > container.getWidth()) {
			width = container.getWidth();
			height = (int) (width * 9.0 / 16.0);
		}
		previewContainer.getLayoutParams().width = width;
		previewContainer.getLayoutParams().height = height;
		// Centring margins: an 800x450 box in an 800x600 container gives a top margin of 75 and a
		// left margin of 0.
		float topMargin = (container.getHeight() - height) * 0.5F;
		float leftMargin = (container.getWidth() - width) * 0.5F;
		if (!isTablet) {
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins((int) leftMargin, (int) topMargin, 0, 0);
			contentView.setLayoutParams(params);
		} else {
			ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins((int) leftMargin, (int) topMargin, 0, 0);
			contentView.setLayoutParams(params);
		}
		// When playback is not already running and the preference is on, which is the default, the
		// player starts its auto-hide.
		boolean autoPlay = PreferenceStore.getInstance().getBoolean("isFullScreenAutoPlaybackEnabled", true);
		if (!isPlaying && autoPlay) {
			playerView.startAutoHide();
		}
	}

	/**
	 * Starts the merge for the current selection, which needs more than one frame, and clears the
	 * selection right away; the task updates the frames later.
	 */
	private void mergeFrames() {
		if (!isActionEnabled("merge")) {
			return;
		}
		try {
			startMerge(frameByFrameView.getSelection());
			frameByFrameView.resetSelection();
			return;
		} catch (Exception e) {
			showError(e, 3274);
			return;
		}
	}

	/**
	 * Shows the capture mode name in upper case. Timer and timelapse also show the duration, and
	 * multi shows the count; both extra labels start hidden, so photo and video leave only the
	 * name.
	 */
	private void updateCaptureModeLabels() {
		durationLabel.setVisibility(View.GONE);
		countLabel.setVisibility(View.GONE);
		String title;
		switch (captureMode) {
			case CACaptureModeTimelapse:
				title = "Timelapse";
				break;
			case CACaptureModeTimer:
				title = "Timer";
				break;
			case CACaptureModeVideo:
				title = "Video";
				break;
			case CACaptureModeMulti:
				title = "Multi";
				break;
			default:
				title = "Photo";
				break;
		}
		String label = Localizer.localizedText(title).toUpperCase();
		captureModeLabel.setText(label);
		switch (captureMode) {
			case CACaptureModeTimelapse:
			case CACaptureModeTimer:
				durationLabel.setText(AppUtils.formatDuration(timerDurationSeconds));
				durationLabel.setVisibility(View.VISIBLE);
				return;
			case CACaptureModeMulti:
				updateMultipleCaptureCount();
				countLabel.setVisibility(View.VISIBLE);
				return;
			default:
				return;
		}
	}

	/**
	 * Opens the guide editor over the live image and passes the capture view's rectangle so the
	 * editor can line up with it. The thumbnails stay dimmed and the onion-skin control disabled
	 * until guideEditorLauncher receives the result.
	 */
	private void openAnimationGuideEditor() {
		DebugLog.log("Open animation guides editor.");
		if (isPlaying) {
			return;
		}
		updateButtons(false);
		Rect rect = new Rect();
		captureView.getDrawingRect(rect);
		ViewGroup group = (ViewGroup) findViewById(R.id.caframeeditor_root);
		// The drawing rect is converted into root coordinates, then shifted by the root padding
		// set from the window insets. For a view at (120, 40) in the root with left padding 30 and
		// top padding 10, the rect starts at (90, 30) with its width and height unchanged.
		group.offsetDescendantRectToMyCoords(captureView, rect);
		int width = rect.width();
		int height = rect.height();
		rect.right = (rect.left -= group.getPaddingLeft()) + width;
		rect.bottom = (rect.top -= group.getPaddingTop()) + height;
		captureControls.setVisibility(View.GONE);
		findViewById(R.id.caframeeditor_thumbnails).setAlpha(0.5F);
		isGuideEditorOpen = Boolean.TRUE;
		onionskinController.setEnabled(false);
		Intent intent = new Intent(this, CAAnimationGuideEditorActivity.class);
		intent.putExtra("previewFrameRect", rect);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		guideEditorLauncher.launch(intent);
	}

	/**
	 * Moves one frame to the right; on the last frame nothing happens.
	 */
	private void nextFrame() {
		if (isActionEnabled("next_frame")) {
			Frame frame = project.getFrameList().getCurrentFrame();
			int index = project.getFrameList().indexOf(frame);
			if (index < project.getFrameList().count() - 1) {
				index++;
				frameByFrameView.scrollToFrame(project.getFrameList().getFrame(index), false);
			}
		}
	}

	/**
	 * Refreshes every button's enabled state from isActionEnabled. Passing false also stops a
	 * running countdown, which callers do when a panel opens. Buttons missing from one of the
	 * layouts are null checked, and the onion-skin overlay is refreshed only when there is more
	 * than one frame.
	 */
	private void updateButtons(boolean keepCountdown) {
		if (!keepCountdown) {
			stopCountdown();
		}
		playButton.setEnabled(isActionEnabled("play"));
		voiceOverButton.setEnabled(isActionEnabled("voiceover"));
		settingsButton.setEnabled(isActionEnabled("project_settings"));
		addMediaButton.setEnabled(isActionEnabled("add_media"));
		undoButton.setEnabled(isActionEnabled("undo"));
		View beginningButton = this.goToBeginningButton;
		if (beginningButton != null) {
			beginningButton.setEnabled(isActionEnabled("go_to_beginning"));
		}
		View liveButton = this.goToLiveButton;
		if (liveButton != null) {
			liveButton.setEnabled(isActionEnabled("go_to_live"));
		}
		helpButton.setEnabled(isActionEnabled("help"));
		shareButton.setEnabled(isActionEnabled("share"));
		backButton.setEnabled(isActionEnabled("back"));
		captureButton.setEnabled(isActionEnabled("capture"));
		captureBackButton.setEnabled(isActionEnabled("back"));
		View modeButton = this.captureModeButton;
		if (modeButton != null) {
			modeButton.setEnabled(isActionEnabled("capture_mode"));
		}
		cameraSettingsButton.setEnabled(isActionEnabled("camera_settings"));
		updateFrameCounter();
		Project current = project;
		if (current != null && current.getFrameList() != null && onionskinController != null
				&& project.getFrameList().count() > 1) {
			onionskinController.refreshOverlay();
		}
	}

	/**
	 * Attaches an audio file to the current frame. Anything other than a local .m4a file is first
	 * converted by AudioImportTask, and the converted URI comes back into this method as a sound
	 * effect.
	 */
	private void addAudioToFrame(Uri uri, AudioClip.ClipType type) throws Exception {
		if (!canAddAudio()) {
			DebugLog.log("Can't add audio here.");
			return;
		}
		if (uri.getScheme() == null || uri.getPath() == null) {
			throw new Exception("Media format not supported.");
		}
		boolean isFile = uri.getScheme().equals("file");
		// Reads as (not file or m4a) ? not file : true, so only a local m4a skips conversion. A
		// content URI gives true, a local m4a gives false, and a local mp3 gives true.
		if (!uri.getScheme().equals("file")
				|| FileManager.getExtension(new File(uri.getPath()).getName()).equals("m4a") ? !isFile : true) {
			AudioImportTask task = new AudioImportTask(this);
			task.setOnAudioConvertedListener(convertedUri -> {
				try {
					addAudioToFrame(convertedUri, AudioClip.ClipType.SoundEffect);
					return;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			activeTask = task.execute(uri);
			return;
		}
		String name = new File(uri.getPath()).getName();
		if (!FileManager.getExtension(name).equals("m4a")) {
			throw new Exception("Media format not supported.");
		}
		// A new clip for the file. Its title and file name default to the file's base name and
		// full name.
		AudioClip clip = new AudioClip(null, name, 0L, type);
		clip.setPath(uri.getPath());
		File file = new File(clip.getPath());
		if (clip.getTitle() == null) {
			clip.setTitle(FileManager.getBaseName(file.getName()));
		}
		if (clip.getFileName() == null) {
			clip.setFileName(file.getName());
		}
		// A sound effect longer than 60000 ms, which is one minute, is stored as background music
		// instead. The duration is read first, so that a clip of any type keeps its length.
		if (clip.getDuration() > 60000L && clip.getType() == AudioClip.ClipType.SoundEffect) {
			clip.setType(AudioClip.ClipType.BackgroundMusic);
		}
		// The file is copied into the project under the clip's file name before the frame refers
		// to it.
		project.addFile(new File(clip.getPath()), clip.getFileName());
		Frame frame = project.getFrameList().getCurrentFrame();
		// The frame gets its own AudioClip built from the clip's properties. The capture frame
		// never receives one, and canAddAudio already stops that case above.
		if (frame.getType() != Frame.FrameType.FrameTypeCapture) {
			frame.setAudio(new AudioClip(clip.getProperties()));
			frameByFrameView.reloadFrame(frame);
			saveProject();
		}
	}

	private void decreaseOnionskin() {
		onionskinController.decreaseValue();
	}

	/**
	 * Keeps each held frame's on-screen time when the frame rate changes by scaling holds above 1
	 * by newFps / oldFps and rounding up. Hold 4 going from 12 to 24 fps becomes 8; hold 3 going
	 * from 24 to 10 fps gives 1.25 and becomes 2. Holds of 1 stay as they are. Returns whether any
	 * hold changed.
	 */
	private boolean updateHoldForFps(int oldFps, int newFps) {
		boolean changed = false;
		for (Frame frame : (Iterable<Frame>) project.getFrameList()) {
			if (frame.getHold() > 1) {
				frame.setHold((int) Math.ceil(frame.getHold() * ((float) newFps / oldFps)));
				DebugLog.log("Update hold for new fps.");
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Imports require the feature pack; without it the store opens instead. The chooser accepts
	 * any openable file type and several files at once.
	 */
	private void pickFile() {
		if (!StoreManager.getInstance().isFeaturePackPurchased()) {
			StoreView.showStore(this);
			return;
		}
		Intent intent = new Intent("android.intent.action.GET_CONTENT");
		intent.addCategory("android.intent.category.OPENABLE");
		intent.setType("*/*");
		intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
		importLauncher.launch(Intent.createChooser(intent, Localizer.localized("Import")));
	}

	private void increaseOnionskin() {
		onionskinController.increaseValue();
	}

	/**
	 * Routes picked URIs by the MIME type of the first one. For images, every image URI in the
	 * list goes to the crop step; for video and audio, only the first URI is used. Another
	 * application type is imported as a project only with the stopmotionstudiomobile extension.
	 * Any other type shows an unsupported message, and a first URI without a MIME type does
	 * nothing.
	 */
	private void importUris(List list) {
		if (!list.isEmpty()) {
			Uri uri = (Uri) list.get(0);
			String mimeType = FileManager.getMimeType(getContext(), uri);
			if (mimeType != null) {
				DebugLog.log(mimeType);
				// The purchase check comes before the type branches, so users without the pack see
				// the store even for a file that would be rejected.
				if (!StoreManager.getInstance().isFeaturePackPurchased()) {
					StoreView.showStore(this);
					return;
				}
				if (mimeType.toLowerCase().startsWith("image")) {
					DebugLog.log("It's an image");
					List images = new ArrayList<>();
					for (Uri item : (List<Uri>) list) {
						String itemType = FileManager.getMimeType(getContext(), item);
						if (itemType != null && itemType.toLowerCase().startsWith("image")) {
							images.add(item);
						}
					}
					importImages(images);
					return;
				}
				if (mimeType.toLowerCase().startsWith("video")) {
					DebugLog.log("It's a movie");
					importVideo(uri);
					return;
				}
				if (mimeType.toLowerCase().startsWith("audio")) {
					DebugLog.log("It's a audio");
					try {
						// Audio files picked here are added as recordings, not as sound effects.
						addAudioToFrame(uri, AudioClip.ClipType.Recording);
						return;
					} catch (Exception e) {
						DebugLog.logException(e);
						AnalyticsTracker.getInstance().reportError("CAFrameEditor addAudioToFrame", e);
						AppUtils.showError(this, e, "CAFrameEditor", 2896);
						return;
					}
				}
				if (!mimeType.toLowerCase().startsWith("application")) {
					DebugLog.log("unknown fiole format, not supported");
					AppUtils.showMessage(this, Localizer.localized("The media format is unsupported."), CAAlertView.AlertViewType.CAAlertViewTypInfo);
					return;
				}
				UriSource document = UriSource.fromUri(this, uri);
				// With no document the literal "unknown" is used, so the extension cannot match
				// and nothing is imported.
				String extension = FileManager.getExtension(document != null ? document.getPath() : "unknown");
				if (extension != null && extension.compareToIgnoreCase("stopmotionstudiomobile") == 0) {
					ProjectImportTask task = new ProjectImportTask(this);
					// When the project import finishes, pasteFrames inserts the pasteboard
					// contents at the current frame.
					task.setListener(importedUri -> pasteFrames());
					activeTask = task.execute(uri);
				}
			}
		}
	}

	private void paste() {
		if (!isActionEnabled("paste")) {
			return;
		}
		pasteFrames();
	}

	/**
	 * Reads the count, defaulting to 2, into multipleCaptureCount and shows it on the count label.
	 */
	private void updateMultipleCaptureCount() {
		int count = multipleCaptureCount = PreferenceStore.getInstance().getInt("CaptureMultipleCount", 2);
		countLabel.setText(String.format(Locale.US, "%d", count));
	}

	/**
	 * Inserts before the current frame, so the current frame moves right by the number of inserted
	 * frames.
	 */
	private void insertFramesAtCurrent(List list) {
		insertFrames(list, project.getFrameList().indexOf(project.getFrameList().getCurrentFrame()));
	}

	private void togglePlay() {
		if (!isActionEnabled("play")) {
			return;
		}
		if (isPlaying) {
			stopPlaying();
			return;
		}
		startPlaying();
	}

	/**
	 * The capture frame never takes audio; the user gets a message and the method returns false.
	 */
	private boolean canAddAudio() {
		if (project.getFrameList().getCurrentFrame().getType() == Frame.FrameType.FrameTypeCapture) {
			AppUtils.showMessage(this,
					Localizer.localizedText("Can't add audio here. Select a different frame to add the audio clip."),
					CAAlertView.AlertViewType.CAAlertViewTypInfo);
			return false;
		}
		return true;
	}

	/**
	 * Places the frames consecutively: index 5 with three frames gives indexes 5, 6 and 7.
	 */
	private void insertFrames(List list, int index) {
		List indexes = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			indexes.add(Integer.valueOf(index + i));
		}
		insertFramesAt(list, indexes);
	}

	/**
	 * The undo action removes the same frame objects, so it still finds them after they have
	 * moved. The undo is registered before the insert, after which buttons are updated and the
	 * project is saved.
	 */
	private void insertFramesAt(List list, List indexes) {
		UndoManager undoManager = UndoManager.getInstance();
		String actionName = Localizer.localized(list.size() > 1 ? "Add Frames" : "Add Frame");
		undoManager.registerUndo(actionName, () -> removeFrames(list));
		project.getFrameList().insertFrames(list, indexes);
		frameByFrameView.insertFrames(list, indexes);
		updateButtons(true);
		saveProject();
	}

	/**
	 * Moves one frame to the left; on the first frame nothing happens.
	 */
	private void previousFrame() {
		if (isActionEnabled("previous_frame")) {
			Frame frame = project.getFrameList().getCurrentFrame();
			int index = project.getFrameList().indexOf(frame);
			if (index > 0) {
				index--;
				frameByFrameView.scrollToFrame(project.getFrameList().getFrame(index), false);
			}
		}
	}

	/**
	 * Checks the feature pack, then opens the system photo picker limited to images.
	 */
	private void pickImages() {
		if (!StoreManager.getInstance().isFeaturePackPurchased()) {
			StoreView.showStore(this);
			return;
		}
		photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
				.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
	}

	private void projectSettings() {
		if (!isActionEnabled("project_settings")) {
			return;
		}
		try {
			showProjectSettings();
			return;
		} catch (Exception e) {
			showError(e, 1580);
			return;
		}
	}

	/**
	 * Registers the broadcast observers. It is called from onStart, and onStop and onDestroy
	 * remove the observers again, so they exist only while the activity is started.
	 */
	private void addNotifications() {
		DebugLog.log("CAFrameEditorActivity addNotifications");
		// Double-tapping either strip switches strips, except during playback.
		LocalBroadcaster.addObserver(this, this, "NotificationTimelineViewDoubleTapped", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!CAFrameEditorActivity.this.isPlaying) {
					CAFrameEditorActivity.this.toggleTimeline();
				}
			}
		});
		LocalBroadcaster.addObserver(this, this, "NotificationFrameByFrameViewDoubleTapped", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!CAFrameEditorActivity.this.isPlaying) {
					CAFrameEditorActivity.this.toggleTimeline();
				}
			}
		});
		LocalBroadcaster.addObserver(this, this, "NotificationDidSelectFrame", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The frame, its rectangle and the selection arrive in a Hashtable under
				// USER_DATA; the menu opens only when a frame is present.
				Hashtable userData = (Hashtable) intent.getSerializableExtra("USER_DATA");
				if (userData == null) {
					DebugLog.log("No user data!");
					return;
				}
				Frame frame = (Frame) userData.get("FRAME");
				if (frame != null) {
					Rect rect = (Rect) userData.get("VIEWRECT");
					FrameSelection selection = (FrameSelection) userData.get("SELECTION");
					CAFrameEditorActivity.this.showFrameMenu(frame, rect, selection);
				}
			}
		});
		LocalBroadcaster.addObserver(this, this, "NotificationDidMovePlayhead", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Hashtable userData = (Hashtable) intent.getSerializableExtra("USER_DATA");
				if (userData == null) {
					DebugLog.log("No user data!");
					return;
				}
				// Fired whenever the playhead moves, including from onAudioPositionChanged. During
				// playback an EXPANDED_INDEX seeks the controller. The overlay then follows the
				// frame type, and on the capture frame the live overlay shows unless playback
				// without the live frame is running.
				Frame frame = (Frame) userData.get("FRAME");
				CAFrameEditorActivity.this.updateButtons(true);
				if (frame != null) {
					if (CAFrameEditorActivity.this.isPlaying && userData.containsKey("EXPANDED_INDEX")) {
						Integer expandedIndex = (Integer) userData.get("EXPANDED_INDEX");
						if (expandedIndex != null) {
							CAFrameEditorActivity.this.playbackController.seekToIndex(expandedIndex);
						}
					}
					if (frame.getType() != Frame.FrameType.FrameTypeCapture) {
						CAFrameEditorActivity.this.showFrameOverlay();
						return;
					}
					boolean playWithLive = CAFrameEditorActivity.this.playbackController.playWithLive;
					if (!CAFrameEditorActivity.this.isPlaying || playWithLive) {
						CAFrameEditorActivity.this.showLiveOverlay();
						return;
					}
				}
			}
		});
		LocalBroadcaster.addObserver(this, this, "NotificationDidStopPlaying", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CAFrameEditorActivity.this.stopPlaying();
			}
		});
		LocalBroadcaster.addObserver(this, this, "NotificationDidStartDraggingTimeline", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CAFrameEditorActivity.this.playbackController.beginScrubbing();
			}
		});
		LocalBroadcaster.addObserver(this, this, "NotificationDidEndDraggingTimeline", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CAFrameEditorActivity.this.playbackController.endScrubbing();
			}
		});
		// Both undo notifications re-read canUndo for the undo button.
		LocalBroadcaster.addObserver(this, this, "CAUndoManagerWillCloseUndoGroupNotification", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CAFrameEditorActivity.this.undoButton.setEnabled(UndoManager.getInstance().canUndo());
			}
		});
		LocalBroadcaster.addObserver(this, this, "CAUndoManagerDidUndoChangeNotification", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CAFrameEditorActivity.this.undoButton.setEnabled(UndoManager.getInstance().canUndo());
			}
		});
		// Fired once the camera source is ready. updateButtons then enables capture, which
		// onCreate had disabled.
		LocalBroadcaster.addObserver(this, getContext(), "DidInitCaptureSourceNotification", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CAFrameEditorActivity.this.updateButtons(true);
				CAFrameEditorActivity.this.updateCaptureModeLabels();
			}
		});
	}

	private void reverse() {
		if (!isActionEnabled("reverse")) {
			return;
		}
		try {
			reverseFrames(frameByFrameView.getSelection());
			frameByFrameView.resetSelection();
			return;
		} catch (Exception e) {
			showError(e, 2253);
			return;
		}
	}

	/**
	 * Shared error display; the number is passed to AppUtils.showError together with the
	 * CAFrameEditor tag.
	 */
	private void showError(Exception e, int code) {
		AppUtils.showError(this, e, "CAFrameEditor", code);
	}

	/**
	 * Adds a title or credits card as a new image frame at the current position.
	 */
	private void showThemeChooser() {
		ThemeSettingsView chooser = new ThemeSettingsView(this, null);
		PopupContainer popup = new WideScreenController(this, null, chooser);
		popup.tag = "CAFrameEditorActivity 2948";
		chooser.setProject(project);
		chooser.setCAThemeCardChooserViewListener(new ThemeCardChooserView.ChooserListener() {
			@Override
			public void onPurchaseRequired() {
				popup.dismiss();
			}

			@Override
			public void onItemChosen(Bitmap bitmap, PropertyMap document) {
				popup.dismiss();
				try {
					Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
					CAFrameEditorActivity.this.imageProducer.renderAllTypes(bitmap, 0.0F, frame);
					// The hold is three times the frame rate, for example 36 at 12 fps.
					frame.setHold(CAFrameEditorActivity.this.project.getFps() * 3);
					CAFrameEditorActivity.this.insertFramesAtCurrent(Collections.singletonList(frame));
					// When the card comes with an editable drawing, the drawing is saved as
					// canvas-<frame name>.cv2 and the painter opens on the new frame.
					if (document != null) {
						String fileName = String.format(Locale.US, "canvas-%s.cv2", frame.getName());
						CAFrameEditorActivity.this.project.saveDrawing(document, fileName);
						CAFrameEditorActivity.this.openPainter(frame);
						return;
					}
					return;
				} catch (Exception e) {
					CAFrameEditorActivity.this.showError(e, 2455);
					return;
				}
			}
		});
		popup.show();
	}

	/**
	 * With at most one frame selected and no range begun, the current frame starts a range;
	 * otherwise the range is ended.
	 */
	private void toggleSelection() {
		if (!isActionEnabled("select")) {
			return;
		}
		try {
			FrameSelection selection = frameByFrameView.getSelection();
			List list = project.getFrameList().framesInSelection(selection);
			if (list.size() <= 1) {
				CAFrameByFrameView view = frameByFrameView;
				if (view.selectionStart == -1) {
					view.beginSelection((Frame) list.get(0));
					return;
				}
			}
			frameByFrameView.endSelection();
			return;
		} catch (Exception e) {
			showError(e, 1544);
			return;
		}
	}

	private void pickVideo() {
		if (!StoreManager.getInstance().isFeaturePackPurchased()) {
			StoreView.showStore(this);
			return;
		}
		videoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
				.setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build());
	}

	/**
	 * Checks whether an action is currently available; no action is while a
	 * configuration panel or the blocking overlay is shown.
	 */
	private boolean isActionEnabled(String action) {
		// While the blocking overlay or the configuration panel container is showing, every action
		// is disabled, including back.
		int visibility = findViewById(R.id.caframeeditor_blocking_overlay).getVisibility();
		if (visibility != View.GONE) {
			return false;
		}
		if (findViewById(R.id.caframeeditor_configuration_container).getVisibility() != View.GONE) {
			return false;
		}
		// Back is allowed whenever no panel or overlay blocks it, even with no project loaded.
		if (action.compareToIgnoreCase("back") == 0) {
			return true;
		}
		// Without a loaded frame list, every other action is disabled.
		Project current = project;
		if (current != null && current.getFrameList() != null) {
			// go_to_live and go_to_beginning skip the playback check and only need more than one
			// frame, so they also work while playing.
			if (!action.equals("go_to_live") && !action.equals("go_to_beginning")) {
				// During playback, only play itself stays available, so it can stop playback.
				if (isPlaying && action.compareToIgnoreCase("play") != 0) {
					return false;
				}
				switch (action) {
					// Deleting or cutting is allowed when the current frame can be deleted or a
					// range of several frames is selected.
					case "delete":
					case "cut": {
						FrameSelection selection = frameByFrameView.getSelection();
						return project.getFrameList().getCurrentFrame().canDelete() || selection.getLength() > 1;
					}
					case "add_file":
					case "voiceover":
					case "next_frame":
					case "select":
					case "toggle":
					case "grid":
					case "help":
					case "timer":
					case "project_settings":
					case "previous_frame":
					case "add_audio":
					case "add_media":
					case "add_theme":
					case "add_video":
					case "camera_settings":
					case "onionskin_settings":
					case "capture_mode":
					case "onionskin":
					case "add_images":
						// These actions are always allowed once the checks above pass.
						break;
					case "copy": {
						FrameSelection selection = frameByFrameView.getSelection();
						// Copying needs a copyable current frame or a range of several frames.
						if (!project.getFrameList().getCurrentFrame().canCopy() && selection.getLength() <= 1) {
							return false;
						}
						break;
					}
					case "hold": {
						FrameSelection selection = frameByFrameView.getSelection();
						return project.getFrameList().getCurrentFrame().canHold() || selection.getLength() > 1;
					}
					case "play":
						// Play needs at least three frames in the list.
						return project.getFrameList().count() >= 3;
					case "undo":
						return UndoManager.getInstance().canUndo();
					case "audio":
						if (project.getFrameList().getCurrentFrame().getAudio() == null) {
							return false;
						}
						return frameByFrameView.getSelection().getLength() == 1;
					case "erase":
					case "paint":
						if (project.getFrameList().getCurrentFrame().getType() == Frame.FrameType.FrameTypeCapture) {
							return false;
						}
						return frameByFrameView.getSelection().getLength() == 1;
					case "merge":
					case "reverse":
						return frameByFrameView.getSelection().getLength() > 1;
					case "paste":
						// Asks the pasteboard on every call, so the menu reflects its current
						// contents.
						return new PasteboardImporter().getPasteboardFrameCount() > 0;
					case "share":
						return project.getFrameList().count() > 1;
					case "insert_capture_here":
						if (project.getFrameList().count() == 1) {
							return false;
						}
						return frameByFrameView.getSelection().getLength() == 1;
					case "capture":
						// Capture waits until the capture view reports ready.
						return captureView.isReady();
					case "help_tips":
						return !isCountingDown;
					// Any action name not listed here is disabled.
					default:
						return false;
				}
				return true;
			}
			// Reached only for go_to_live and go_to_beginning.
			if (project.getFrameList().count() > 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Phone capture-mode play. It plays the last frames before the live frame, without looping and
	 * including the live frame; pressed again, it stops and jumps back to live.
	 */
	private void toggleCapturePlay() {
		if (!isActionEnabled("play")) {
			return;
		}
		if (isPlaying) {
			stopPlaying();
			scrollToLive();
			return;
		}
		int end = project.getFrameList().getLiveIndex();
		int start;
		if (end > 0) {
			// Plays up to 12 frames before live: live index 20 plays 8 to 20, and live index 5
			// plays 0 to 5. With live index 0, the range -1, -1 is passed, the same one
			// startPlaying uses when it is not limited to the last frames.
			start = Math.max(end - 12, 0);
		} else {
			start = -1;
			end = -1;
		}
		play(start, end, 1.0F, false, true, true);
	}

	/**
	 * Scans every frame; a file counts as in use while any frame's clip has that file name.
	 */
	private boolean isAudioFileUnused(String fileName) {
		for (Frame frame : (Iterable<Frame>) project.getFrameList()) {
			if (frame.getAudio() != null && frame.getAudio().getFileName().compareTo(fileName) == 0) {
				DebugLog.logf("Audio file still in use: %s", fileName);
				return false;
			}
		}
		return true;
	}

	private void timerAction() {
		if (!isActionEnabled("timer")) {
			return;
		}
		try {
			showTimerSettings();
			return;
		} catch (Exception e) {
			showError(e, 3151);
			return;
		}
	}

	/**
	 * Picks the requested capture size from the project resolution, using HD for any other value.
	 * The raw flag is reset first, so only UHDTVPLUS asks for a raw image alongside the picture.
	 */
	private void takePicture() {
		captureView.setRequestRawImageCapture(false);
		switch (project.getResolution()) {
			case SD:
				captureView.setRequestedPictureSize(ScreenSizes.sdSize());
				break;
			case UHDTV:
				captureView.setRequestedPictureSize(ScreenSizes.uhdSize());
				break;
			case UHDTVPLUS:
				captureView.setRequestedPictureSize(ScreenSizes.uhdSize());
				captureView.setRequestRawImageCapture(true);
				break;
			default:
				captureView.setRequestedPictureSize(ScreenSizes.hdSize());
				break;
		}
		captureView.takePicture();
	}

	private void toggleAction() {
		if (!isActionEnabled("toggle")) {
			return;
		}
		toggleLive();
	}

	/**
	 * Runs on the timer thread every 100 ms. Progress runs from 0 to 1 across the duration; with a
	 * 5 s timer and 2100 ms elapsed it is 0.42.
	 */
	private void updateCountdown() {
		if (isCountingDown && updateTimer != null && countdownStartDate != null) {
			long elapsed = new Date().getTime() - countdownStartDate.getTime();
			double progress = elapsed / 1000.0 / timerDurationSeconds;
			captureButton.setProgress(progress);
			// Whole seconds elapsed plus 3. With a 5 s timer the sound starts at 3000 ms, when 3 +
			// 3 > 5. Timers shorter than 3 s play no sound.
			long secondsAhead = elapsed / 1000L + 3L;
			long duration = timerDurationSeconds;
			// The shutter sound starts three seconds before the picture is taken.
			if (secondsAhead > duration && !shutterSoundPlayed && duration >= 3L) {
				shutterSoundPlayed = true;
				if (PreferenceStore.getInstance().getBoolean("isShutterSoundEnabled", true)) {
					shutterStreamId = soundPool.play(shutterSoundId, 1.0F, 1.0F, 1, 3, 1.0F);
				}
			}
			// The picture is taken on the first tick past the full duration, 5000 ms for a 5 s
			// timer, so it can land up to one 100 ms tick late.
			if (elapsed > timerDurationSeconds * 1000L) {
				stopCountdown();
				takePicture();
			}
		}
	}

	/**
	 * Project media uses the add_theme gate.
	 */
	private void projectMediaAction() {
		if (!isActionEnabled("add_theme")) {
			return;
		}
		try {
			showProjectMedia();
			return;
		} catch (Exception e) {
			showError(e, 3240);
			return;
		}
	}

	/**
	 * Shown at start when HelpManager decides it should be. Failures are only logged and reported,
	 * never shown to the user.
	 */
	private void showHelp() {
		try {
			LinearLayout layout = (LinearLayout) findViewById(R.id.caframeeditor_configuration_container);
			HelpManager helpManager = new HelpManager(this, null, layout);
			if (helpManager.shouldShowHelp()) {
				helpManager.setHelpManagerListener(() -> updateButtons(true));
				helpManager.show();
				return;
			}
			return;
		} catch (Exception e) {
			DebugLog.logException(e);
			AnalyticsTracker.getInstance().reportError("CAFrameEditor", e);
			return;
		}
	}

	/**
	 * Hold panel for the given frames. When audio needs preparation, preparation runs first and
	 * onPrepared calls this method again; a cancelled preparation drops the request.
	 */
	private void showHoldSettings(List frames) {
		if (audioController.needsPreparation()) {
			audioController.setPrepareListener(new AudioController.PrepareListener() {
				@Override
				public void onCancelled() {
				}

				@Override
				public void onPrepared() {
					CAFrameEditorActivity.this.timelineView.reloadData();
					CAFrameEditorActivity.this.showHoldSettings(frames);
				}
			});
			activeTask = audioController.prepare(this);
			return;
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.caframeeditor_configuration_container);
		ConfigurationPanel panel = new ConfigurationPanel(this, null, layout);
		panel.setConfigurationContentView(new HoldFramesConfiguration(this, null, frames, project));
		updateButtons(false);
		// On close the preview scale is restored. When confirmed, the frames reload, the project
		// saves and clearUndo drops the undo history, which also deletes the files of deleted
		// frames that no undo can bring back any more.
		panel.setConfigurationViewListener(() -> {
			updateButtons(true);
			resetPreviewScale();
			if (!panel.isCancelled) {
				frameByFrameView.reloadFrames(frames);
				saveProject();
				clearUndo();
			}
		});
		// On phones, shrinks the preview so it stays visible above the panel.
		scalePreviewForConfiguration(panel);
	}

	/**
	 * The order matters: undo actions are removed first, then the files of deleted frames that are
	 * no longer reachable, then the undo cache folder that holds pre-merge images.
	 */
	private void clearUndo() {
		UndoManager.getInstance().removeAllActions();
		View button = this.undoButton;
		if (button != null) {
			button.setEnabled(UndoManager.getInstance().canUndo());
		}
		deleteUnusedFrames();
		clearUndoCache();
	}

	/**
	 * Shows the crop dialog with the first image loaded at up to 500x500 for preview. The user's
	 * choice to keep the original size is passed to ImportImageTask, which imports all the URIs in
	 * the background.
	 */
	private void importImages(List list) {
		try {
			if (list != null && !list.isEmpty()) {
				Bitmap bitmap = FileManager.getInstance().loadUriBitmap(this, (Uri) list.get(0), new SizeD(500.0, 500.0));
				ImportCropView cropView = new ImportCropView(getContext(), null, bitmap);
				PopupContainer popup = new PopupContainer(getContext(), null, cropView);
				cropView.setImageCropViewListener(keepOriginalSize -> {
					popup.dismiss();
					ImportImageTask task = new ImportImageTask(this);
					task.keepOriginalSize = keepOriginalSize;
					activeTask = task.execute((Uri[]) list.toArray(new Uri[0]));
				});
				cropView.present();
				return;
			}
			DebugLog.log("No images selected!");
			return;
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportError("CAFrameEditor", e);
			DebugLog.logException(e);
			AppUtils.showError(this, e, "CAFrameEditor", 2065);
			return;
		}
	}

	private void clearUndoCache() {
		File directory = FileManager.getInstance().getCacheSubdirectory("undocache");
		FileManager.getInstance().deleteRecursively(directory);
	}

	/**
	 * The video controller does the import, and the frames it produces are inserted at the frame
	 * list's insert index.
	 */
	private void importVideo(Uri uri) {
		try {
			VideoImportController importer = new VideoImportController(this, project);
			activeTask = importer;
			importer.setListener(frames -> insertFrames(frames, project.getFrameList().getInsertIndex()));
			importer.importVideo(uri);
			return;
		} catch (Exception e) {
			DebugLog.logException(e);
			AnalyticsTracker.getInstance().reportError("CAFrameEditor importVideoAtUri", e);
			AppUtils.showError(this, e, "CAFrameEditor", 2157);
			return;
		}
	}

	/**
	 * Moves the capture frame to the given frame's position, or past the last frame when the given
	 * frame is the capture frame. When the target equals the capture frame's own index, nothing
	 * moves.
	 */
	private void moveCaptureTo(Frame frame) {
		DebugLog.log("Capture here.");
		FrameList frames = project.getFrameList();
		int index = frames.indexOf(frame);
		if (frame.getType() == Frame.FrameType.FrameTypeCapture) {
			index = frames.count();
		}
		int liveIndex = frames.getLiveIndex();
		if (index == liveIndex) {
			DebugLog.log("This is the capture frame.");
			return;
		}
		moveFrames(new FrameSelection(liveIndex, 1), index);
	}

	private void copyToClipboard(List list) {
		new PasteboardImporter().storePasteboard(project, list);
	}

	/**
	 * Removes the file from the project only when no frame still uses it; a null name is ignored.
	 */
	private void deleteAudioFile(String fileName) {
		if (fileName == null || !isAudioFileUnused(fileName)) {
			return;
		}
		DebugLog.logf("Audio file will be deleted. %s", fileName);
		project.removeAudio(fileName);
	}

	/**
	 * Merging requires the feature pack; without it the store opens and nothing changes.
	 */
	private void startMerge(FrameSelection selection) {
		if (!StoreManager.getInstance().isFeaturePackPurchased()) {
			StoreView.showStore(this);
			return;
		}
		activeTask = new MergeFramesTask(this).execute(selection);
	}

	/**
	 * Removes only the deletable frames in the list; when none qualify, nothing happens.
	 */
	private void removeFrames(List list) {
		ArrayList removable = new ArrayList<>();
		for (Frame frame : (List<Frame>) list) {
			if (frame.canDelete()) {
				removable.add(frame);
			}
		}
		if (removable.isEmpty()) {
			DebugLog.log("No clean frames to delete. None of the selected frames can be deleted.");
			return;
		}
		// Indexes are read before removal, so undo can put each frame back where it was through
		// insertFramesAt.
		List indexes = new ArrayList<>();
		for (Object item : removable) {
			Frame frame = (Frame) item;
			indexes.add(Integer.valueOf(project.getFrameList().indexOf(frame)));
		}
		UndoManager undoManager = UndoManager.getInstance();
		String actionName = Localizer.localized(removable.size() > 1 ? "Delete Frames" : "Delete Frame");
		undoManager.registerUndo(actionName, () -> insertFramesAt(removable, indexes));
		// The frames are remembered so their files stay on disk until clearUndo.
		if (deletedFrames == null) {
			deletedFrames = new ArrayList<>();
		}
		deletedFrames.addAll(removable);
		project.getFrameList().removeFrames(removable);
		soundPool.playSound(clickSoundId);
		frameByFrameView.removeFrames(indexes);
		updateButtons(true);
		saveProject();
	}

	/**
	 * Moves a block and registers the reverse move. Moving left, the block at 8 with length 2 sent
	 * to index 3 lands at 3 and 4, and undo moves 3..4 to index 10. Moving right, the block at 2
	 * with length 2 sent to index 7 lands at 5 and 6 (7 minus 2), and undo moves 5..6 to index 2.
	 */
	private void moveFrames(FrameSelection selection, Integer index) {
		// The undo name is "Move Camera" when the block is just the capture frame.
		String actionName = selection.getLocation() == project.getFrameList().getLiveIndex() && selection.getLength() == 1
				? Localizer.localized("Move Camera")
				: Localizer.localized(selection.getLength() > 1 ? "Move Frames" : "Move Frame");
		FrameSelection undoSelection;
		int undoIndex;
		if (index.intValue() < selection.getLocation()) {
			undoSelection = new FrameSelection(index.intValue(), selection.getLength());
			undoIndex = selection.getLocation() + selection.getLength();
			DebugLog.logf("Move left undo range:[%d:%d] index:%d", undoSelection.getLocation(),
					undoSelection.getLength(), undoIndex);
		} else {
			undoSelection = new FrameSelection(index.intValue() - selection.getLength(), selection.getLength());
			undoIndex = selection.getLocation();
			DebugLog.logf("Move right undo range:[%d:%d] index:%d", undoSelection.getLocation(),
					undoSelection.getLength(), undoIndex);
		}
		// Effectively final copies for the undo lambda.
		Integer boxedUndoIndex = undoIndex;
		FrameSelection finalUndoSelection = undoSelection;
		UndoManager.getInstance().registerUndo(actionName, () -> moveFrames(finalUndoSelection, boxedUndoIndex));
		project.getFrameList().moveFrames(selection, index);
		frameByFrameView.reloadData();
		updateButtons(true);
		previewView.showPlayheadFrame(project.getFrameList().getCurrentFrame());
		saveProject();
	}

	/**
	 * For each remembered deleted frame that is neither back in the list nor on the pasteboard,
	 * deletes its image file and, when no remaining frame uses it, its audio file. The first
	 * exception ends the pass and is reported.
	 */
	private void deleteUnusedFrames() {
		if (deletedFrames != null) {
			PasteboardImporter clipboard = new PasteboardImporter();
			try {
				for (Frame frame : (List<Frame>) deletedFrames) {
					if (project.getFrameList().indexOf(frame) == -1 && !clipboard.containsFrame(frame)) {
						DebugLog.log("Delete frame " + frame.getName());
						project.removeFrameFile(frame.getName());
						if (frame.getAudio() != null) {
							deleteAudioFile(frame.getAudio().getFileName());
						}
					}
				}
			} catch (Exception e) {
				AnalyticsTracker.getInstance().reportError("CAFrameEditor", e);
				return;
			}
		}
	}

	/**
	 * Opens the painter in magic eraser mode for the frame at its index; painterLauncher handles
	 * the result.
	 */
	private void openEraser(Frame frame) {
		if (!StoreManager.getInstance().isFeaturePackPurchased() && !StoreManager.getInstance().isFeaturePackPurchased()) {
			StoreView.showStore(this);
			return;
		}
		DebugLog.logf("Open painter for frame:%s", frame.getName());
		Intent intent = new Intent(this, CAProjectPainterActivity.class);
		intent.putExtra("FRAME_INDEX", project.getFrameList().indexOf(frame));
		intent.putExtra("MAGIC_ERASER", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		painterLauncher.launch(intent);
	}

	/**
	 * Callback of the capture view. A new image frame is inserted at the live index, which pushes
	 * the capture frame one place to the right, and the strip then scrolls to the new live
	 * position.
	 */
	private void onPictureTaken(Bitmap bitmap, String rawPath) {
		try {
			if (bitmap != null) {
				Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
				imageProducer.renderAllTypes(bitmap, 0.0F, frame);
				// In multi mode each capture becomes a single frame held for multipleCaptureCount.
				if (captureMode == CaptureMode.CACaptureModeMulti) {
					frame.setHold(multipleCaptureCount);
				}
				int liveIndex = project.getFrameList().getLiveIndex();
				insertFrames(Collections.singletonList(frame), liveIndex);
				int newLiveIndex = project.getFrameList().getLiveIndex();
				frameByFrameView.scrollToFrame(project.getFrameList().getFrame(newLiveIndex), true);
				// A raw file, if one came with the picture, is stored as raw-<frame
				// name>.<extension>.
				if (rawPath != null) {
					File file = new File(rawPath);
					String extension = FileManager.getExtension(file.getName());
					String rawName = String.format(Locale.US, "raw-%s.%s", frame.getName(), extension);
					project.addFile(file, rawName);
				}
			}
			// Timelapse arms the next countdown, even when no bitmap arrived.
			if (captureMode == CaptureMode.CACaptureModeTimelapse) {
				startCountdown();
			}
		} catch (Exception e) {
			showError(e, 2923);
		}
		// Runs after both success and failure.
		updateButtons(true);
	}

	private void openPainter(Frame frame) {
		DebugLog.logf("Open painter for frame:%s", frame.getName());
		Intent intent = new Intent(this, CAProjectPainterActivity.class);
		intent.putExtra("FRAME_INDEX", project.getFrameList().indexOf(frame));
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		painterLauncher.launch(intent);
	}

	/**
	 * The frame rate from before the panel is kept for comparison on close. Only when it changed
	 * and some hold was rescaled are the audio invalidated and the strip reloaded. Any confirmed
	 * change saves the project and drops the undo history.
	 */
	private void showProjectSettings() {
		int oldFps = project.getFps();
		LinearLayout layout = (LinearLayout) findViewById(R.id.caframeeditor_configuration_container);
		ConfigurationPanel panel = new ConfigurationPanel(this, null, layout);
		panel.setConfigurationContentView(new ProjectSettingsView(this, null, project));
		updateButtons(false);
		panel.setConfigurationViewListener(() -> {
			updateButtons(true);
			resetPreviewScale();
			if (!panel.isCancelled) {
				if (oldFps != project.getFps() && updateHoldForFps(oldFps, project.getFps())) {
					audioController.invalidate();
					frameByFrameView.reloadData();
				}
				saveProject();
				clearUndo();
			}
		});
		scalePreviewForConfiguration(panel);
	}

	/**
	 * Prepares audio first when needed, then decodes the clip with AudioMixer.toPcm as a check. If
	 * decoding fails, the user is offered to delete the clip instead of opening the editor.
	 */
	private void showAudioEditor(Frame frame) {
		if (audioController.needsPreparation()) {
			audioController.setPrepareListener(new AudioController.PrepareListener() {
				@Override
				public void onCancelled() {
				}

				@Override
				public void onPrepared() {
					CAFrameEditorActivity.this.timelineView.reloadData();
					CAFrameEditorActivity.this.showAudioEditor(frame);
				}
			});
			activeTask = audioController.prepare(this);
			return;
		}
		AudioMixer validator = new AudioMixer();
		validator.setTimeline(project);
		try {
			validator.toPcm(frame.getAudio());
		} catch (Exception e) {
			CAAlertView alert = new CAAlertView(this);
			alert.setMessage(Localizer.localizedText("Audio file not found or in incorrect format."));
			alert.setType(CAAlertView.AlertViewType.CAAlertViewTypDelete);
			alert.setPositiveButton(Localizer.localized("Delete"), (dialog, which) -> {
				frame.setAudio(null);
				frameByFrameView.reloadFrame(frame);
				clearUndo();
				saveProject();
			});
			alert.setNegativeButton(Localizer.localized("Cancel"), (dialog, which) -> {
			});
			alert.show();
			return;
		}
		// Copy of the clip from before editing. On close it is compared field by field, and the
		// audio is invalidated and saved only when some field changed.
		AudioClip original = new AudioClip(frame.getAudio().getProperties());
		LinearLayout layout = (LinearLayout) findViewById(R.id.caframeeditor_configuration_container);
		ConfigurationPanel panel = new ConfigurationPanel(this, null, layout);
		AudioEditorView editorView = new AudioEditorView(this, null, frame, project);
		panel.setConfigurationContentView(editorView);
		updateButtons(false);
		// Closing always restores the controller's audio source and scrolls both views to the
		// frame. A clip removed in the editor makes the frame reload and the project save.
		panel.setConfigurationViewListener(() -> {
			updateButtons(true);
			resetPreviewScale();
			timelineView.scrollToFrame(frame, false);
			playbackController.setAudioSource(audioController);
			if (!panel.isCancelled) {
				AudioClip edited = frame.getAudio();
				if (edited == null) {
					frameByFrameView.reloadFrame(frame);
					saveProject();
					return;
				}
				if (original.getStartTime() != edited.getStartTime() || original.getFadeInDuration() != edited.getFadeInDuration()
						|| original.getFadeOutDuration() != edited.getFadeOutDuration()
						|| original.getOffset() != edited.getOffset() || original.getVolume() != edited.getVolume()
						|| original.getEndTime() != edited.getEndTime() || original.getSpeed() != edited.getSpeed()
						|| original.getEffect() != edited.getEffect()) {
					audioController.invalidate();
					saveProject();
				}
			}
			frameByFrameView.scrollToFrame(frame, false);
		});
		// While the editor is open, playback takes its audio from the editor view, without looping
		// and without the live frame.
		playbackController.setAudioSource(editorView);
		PlaybackController controller = playbackController;
		controller.loop = false;
		controller.playWithLive = false;
		if (needsTimelineReload) {
			needsTimelineReload = false;
			timelineView.reloadData();
		}
		editorView.setAudioEditorListener(new AudioEditorView.AudioEditorListener() {
			@Override
			public void onStop() {
				CAFrameEditorActivity.this.playbackController.stop();
			}

			@Override
			public void onPlay() {
				CAFrameEditorActivity.this.playbackController.play(-1, -1);
			}

			@Override
			public void onMovePlayhead(int position) {
				CAFrameEditorActivity.this.onAudioPositionChanged(position);
			}
		});
		scalePreviewForConfiguration(panel);
	}

	/**
	 * Pastes at the current frame's index, which pushes the current frame right, then clears the
	 * selection.
	 */
	private void pasteFrames() {
		try {
			Frame frame = project.getFrameList().getCurrentFrame();
			pasteFramesAt(project.getFrameList().indexOf(frame));
			frameByFrameView.resetSelection();
			return;
		} catch (Exception e) {
			showError(e, 2349);
			return;
		}
	}

	private Context getContext() {
		return this;
	}

	/**
	 * Reads the pasteboard count first. When fewer frames come back, some could not be loaded, and
	 * the user is told.
	 */
	private void pasteFramesAt(int index) {
		PasteboardImporter clipboard = new PasteboardImporter();
		int count = clipboard.getPasteboardFrameCount();
		activeTask = clipboard.importFromPasteboard(this, project, frames -> {
			insertFrames(frames, index);
			if (count != frames.size()) {
				AppUtils.showMessage(this,
						Localizer.localized("One or more of the items may have been deleted or are no longer available."), CAAlertView.AlertViewType.CAAlertViewTypInfo);
			}
		});
	}

	/**
	 * The root width capped at 575 dp, or 575 dp when the root is missing.
	 */
	private int getPopoverWidth() {
		View view = (RelativeLayout) findViewById(R.id.caframeeditor_root);
		if (view != null) {
			return Math.min(view.getWidth(), DeviceInfo.dpToPx(575));
		}
		return DeviceInfo.dpToPx(575);
	}

	/**
	 * Does nothing unless playing. Otherwise it switches strips through toggleTimeline, resets the
	 * play button and stops the controller.
	 */
	private void stopPlaying() {
		if (isPlaying) {
			DebugLog.log("Stop playing.");
			isPlaying = false;
			updateButtons(true);
			DeviceInfo.clearKeepScreenOn(this);
			toggleTimeline();
			playButton.setImageResource(R.drawable.ic_play);
			playButton.setSelected(false);
			playbackController.stop();
			float opacity = overlayOpacity;
			// The saved overlay value is put back unless it was 0, the value play() set.
			if (opacity != 0.0F) {
				onionskinController.setValue(opacity);
			}
		}
	}

	/**
	 * Folder inside the undo cache. When create is true it is made if missing; a failure is only
	 * logged.
	 */
	private File getUndoDirectory(String name, boolean create) {
		File cacheDirectory = FileManager.getInstance().getCacheSubdirectory("undocache");
		File directory = new File(cacheDirectory, name);
		if (create && !directory.exists()) {
			DebugLog.logf("Create directory for undo cache:%s", directory.getAbsolutePath());
			if (!directory.mkdirs()) {
				DebugLog.log("Error creating undo cache folder.");
			}
		}
		return directory;
	}

	/**
	 * Reads three play preferences. With last-frames-only set and a live index above 0, it plays
	 * up to 12 frames before live; otherwise it passes -1, -1.
	 */
	private void startPlaying() {
		boolean lastFramesOnly = PreferenceStore.getInstance().getBoolean("META_PLAY_LASTFRAMESONLY", false);
		boolean asLoop = PreferenceStore.getInstance().getBoolean("META_PLAY_ASLOOP", true);
		boolean withLive = PreferenceStore.getInstance().getBoolean("META_PLAY_WITH_LIVE", false);
		int end;
		int start;
		if (lastFramesOnly && (end = project.getFrameList().getLiveIndex()) > 0) {
			start = Math.max(end - 12, 0);
		} else {
			start = -1;
			end = -1;
		}
		play(start, end, 1.0F, asLoop, withLive, false);
	}

	private void scrollToLive() {
		scrollToFrame(project.getFrameList().getFrame(project.getFrameList().getLiveIndex()));
	}

	/**
	 * Refuses to play with fewer than two frames and stops any countdown first.
	 */
	private void play(int start, int end, float rate, boolean loop, boolean withLive, boolean showTimeline) {
		if (project.getFrameList().count() < 2) {
			DebugLog.log("Not enough frames to play. ");
			return;
		}
		stopCountdown();
		// When audio is not ready, preparation runs and onPrepared calls play again with the same
		// arguments.
		if (!isPlaying && audioController.needsPreparation()) {
			audioController.setPrepareListener(new AudioController.PrepareListener() {
				@Override
				public void onCancelled() {
				}

				@Override
				public void onPrepared() {
					CAFrameEditorActivity.this.timelineView.reloadData();
					CAFrameEditorActivity.this.play(start, end, rate, loop, withLive, showTimeline);
				}
			});
			activeTask = audioController.prepare(this);
			return;
		}
		if (!isPlaying) {
			DebugLog.log("Start playing.");
			// The onion-skin value is saved and set to 0 for playback.
			overlayOpacity = onionskinController.getValue();
			onionskinController.setValue(0.0F);
			PlaybackController controller = playbackController;
			controller.loop = loop;
			controller.playWithLive = withLive;
			isPlaying = true;
			playButton.setImageResource(R.drawable.ic_hold);
			playButton.setSelected(true);
			updateButtons(false);
			// When showTimeline is set, the timeline is shown directly, without animation and
			// without changing isTimelineVisible; otherwise the timeline slides in if it is
			// hidden.
			if (showTimeline) {
				timelineView.setVisibility(View.VISIBLE);
				frameByFrameView.setVisibility(View.INVISIBLE);
			} else if (!isTimelineVisible) {
				toggleTimeline();
			}
			audioController.setPlaybackRate(rate);
			DeviceInfo.keepScreenOn(this);
			playbackController.play(start, end);
		}
	}

	/**
	 * While playing, the controller seeks to the frame's position in the expanded frames list
	 * between beginScrubbing and endScrubbing; a frame not found there only scrolls the timeline.
	 */
	private void scrollToFrame(Frame frame) {
		if (frame == null) {
			DebugLog.log("No frame");
			return;
		}
		if (isPlaying) {
			playbackController.beginScrubbing();
			timelineView.scrollToFrame(frame, false);
			int indexOf = project.getFrameList().getExpandedFrames().indexOf(frame);
			if (indexOf >= 0) {
				playbackController.seekToIndex(indexOf);
			}
			playbackController.endScrubbing();
			return;
		}
		if (isTimelineVisible) {
			timelineView.scrollToFrame(frame, false);
			return;
		}
		frameByFrameView.scrollToFrame(frame, false);
	}

	/**
	 * Phones only: animates the preview back to full scale at y 0 over 200 ms, undoing
	 * scalePreviewForConfiguration.
	 */
	private void resetPreviewScale() {
		if (DeviceInfo.isTablet()) {
			return;
		}
		((FrameLayout) findViewById(R.id.caframeeditor_preview_container)).animate().setDuration(200L).scaleX(1.0F).scaleY(1.0F).y(0.0F);
	}

	/**
	 * Converts a position in ms to a frame index: at 12 fps a frame lasts 83.33 ms, so 500 ms
	 * gives index 6. An index out of range is ignored; otherwise that frame becomes current and
	 * NotificationDidMovePlayhead is sent.
	 */
	private void onAudioPositionChanged(int position) {
		int index = (int) (position / (1.0 / project.getFps() * 1000.0));
		List frames = project.getFrameList().getFrames();
		if (index >= 0 && index < frames.size()) {
			Frame frame = (Frame) frames.get(index);
			project.getFrameList().setCurrentFrame(frame);
			LocalBroadcaster.sendWithData(getContext(), "NotificationDidMovePlayhead", new Hashtable() {
				{
					put("FRAME", frame);
					put("EXPANDED_INDEX", index);
					put("EXPANDED_TOTAL_FRAMES", frames.size());
				}
			});
		}
	}

	/**
	 * Phones only: scales the preview to fit the height left above the panel. Root 1000, panel 400
	 * and preview 800 give a scale of 0.75. Scaling about the default centre pivot leaves 100
	 * above the preview, so y is set to -100 and the visible top sits at 0. Nothing changes when
	 * the preview already fits.
	 */
	private void scalePreviewForConfiguration(ConfigurationPanel panel) {
		if (!DeviceInfo.isTablet()) {
			SizeD configurationSize = panel.getConfigurationSize();
			View rootView = findViewById(R.id.caframeeditor_root);
			View previewContainer = (FrameLayout) findViewById(R.id.caframeeditor_preview_container);
			float scale = (float) (rootView.getHeight() - configurationSize.getHeight()) / previewContainer.getHeight();
			if (scale < 1.0F) {
				int offset = (int) ((previewContainer.getHeight() * scale - previewContainer.getHeight()) * 0.5F);
				previewContainer.animate().setDuration(200L).scaleX(scale).scaleY(scale).y(offset);
			}
		}
	}

	/**
	 * Jumps to the live frame first. isCameraSettingsOpen keeps the preview running if onPause
	 * comes while the panel is open.
	 */
	public void showCameraSettingsPanel() {
		onForwardButton(null);
		updateButtons(false);
		LinearLayout layout = (LinearLayout) findViewById(R.id.caframeeditor_configuration_container);
		ConfigurationPanel panel = new ConfigurationPanel(this, null, layout);
		panel.setConfigurationContentView(new CaptureConfigurationView(getContext(), null, captureView.getCaptureSource(),
				project));
		isCameraSettingsOpen = Boolean.TRUE;
		panel.setConfigurationViewListener(() -> {
			isCameraSettingsOpen = Boolean.FALSE;
			updateButtons(true);
		});
	}

	/**
	 * Stops a running countdown first. A confirmed choice updates captureMode and the labels.
	 */
	public void showCaptureModeSettings() {
		if (isCountingDown) {
			stopCountdown();
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.caframeeditor_configuration_container);
		ConfigurationPanel panel = new ConfigurationPanel(this, null, layout);
		CaptureModeConfigView modeView = new CaptureModeConfigView(getContext(), null);
		modeView.captureMode = captureMode;
		panel.setConfigurationContentView(modeView);
		updateButtons(false);
		panel.setConfigurationViewListener(() -> {
			updateButtons(true);
			if (!panel.isCancelled) {
				captureMode = modeView.captureMode;
				updateCaptureModeLabels();
			}
		});
	}

	/**
	 * Stops a running countdown first. When the panel closes, its seconds are stored as the
	 * countdown length and shown on the duration label.
	 */
	public void showTimerSettings() {
		if (isCountingDown) {
			stopCountdown();
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.caframeeditor_configuration_container);
		ConfigurationPanel panel = new ConfigurationPanel(this, null, layout);
		TimerConfiguration timerView = new TimerConfiguration(getContext(), null);
		timerView.seconds = (int) timerDurationSeconds;
		panel.setConfigurationContentView(timerView);
		updateButtons(false);
		panel.setConfigurationViewListener(() -> {
			updateButtons(true);
			long seconds = timerDurationSeconds = timerView.seconds;
			durationLabel.setText(AppUtils.formatDuration(seconds));
		});
	}

	/**
	 * Can be called from the timer thread through updateCountdown, so the button update goes
	 * through runOnUiThread. Errors while stopping the sound are only logged.
	 */
	public void stopCountdown() {
		isCountingDown = false;
		try {
			runOnUiThread(() -> {
				captureButton.setSelected(false);
				captureButton.setProgress(100.0);
			});
			soundPool.stop(shutterStreamId);
			return;
		} catch (Exception e) {
			DebugLog.logException(e);
			return;
		}
	}

	/**
	 * On tablets this button is the main play button; on phones it plays the last frames before
	 * live.
	 */
	public void OnCapturePlayButtonClick(View view) {
		if (isTablet) {
			togglePlay();
			return;
		}
		toggleCapturePlay();
	}

	public void OnPlayButtonClick(View view) {
		togglePlay();
	}

	/**
	 * Shows the live position: live index 9 of 12 frames shows "10/12".
	 */
	public void updateFrameCounter() {
		Project current = project;
		if (current != null && current.getFrameList() != null) {
			int liveIndex = project.getFrameList().getLiveIndex();
			TextView label = frameCounterLabel;
			label.setText(String.format(Locale.US, "%d/%d", liveIndex + 1, project.getFrameList().count()));
		}
	}

	/**
	 * Keyboard and remote shutter shortcuts; actions run on key up, key down is
	 * consumed.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Once the activity is destroyed, every key is consumed.
		if (isDestroyed) {
			return true;
		}
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		DebugLog.logf("onKeyUp %d", event.getKeyCode());
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// While a configuration panel shows, Back goes to the panel, which closes itself.
				if (findViewById(R.id.caframeeditor_configuration_container).getVisibility() != View.GONE) {
					return super.dispatchKeyEvent(event);
				}
				// The down event is swallowed and the action runs once, on the up event.
				if (action == KeyEvent.ACTION_DOWN) {
					return true;
				}
				onBackPressed();
				return true;
			case KeyEvent.KEYCODE_B:
			case KeyEvent.KEYCODE_NUMPAD_5:
				if (action == KeyEvent.ACTION_DOWN) {
					return true;
				}
				DebugLog.log("handleShortcutToggle");
				toggleAction();
				return true;
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_NUMPAD_0:
				if (action == KeyEvent.ACTION_DOWN) {
					return true;
				}
				DebugLog.log("handleShortcutPlay");
				togglePlay();
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Outside capture mode, or with the remote shutter turned off, volume keys go to
				// the default handler.
				if (!isInCaptureMode) {
					return super.onKeyUp(keyCode, event);
				}
				if (!PreferenceStore.getInstance().getBoolean("isRemoteShutterEnabled", true)) {
					return super.onKeyUp(keyCode, event);
				}
				// volume keys act as a remote shutter
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				if (action == KeyEvent.ACTION_DOWN) {
					return true;
				}
				DebugLog.log("handleShortcutCapture");
				capture();
				return true;
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
				if (action == KeyEvent.ACTION_DOWN) {
					return true;
				}
				DebugLog.log("handleShortcutDelete");
				deleteFrames();
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_NUMPAD_ADD:
				if (action == KeyEvent.ACTION_DOWN) {
					return true;
				}
				DebugLog.log("handleShortcutOnionSkinPlus");
				increaseOnionskin();
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
				if (action == KeyEvent.ACTION_DOWN) {
					return true;
				}
				DebugLog.log("handleShortcutOnionSkinMinus");
				decreaseOnionskin();
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_NUMPAD_1:
				if (action == KeyEvent.ACTION_DOWN) {
					return true;
				}
				// Alt with left jumps to the beginning, and Alt with right jumps to live.
				if (event.isAltPressed()) {
					DebugLog.log("handleShortcutGotoBeginning");
					goToBeginning();
				} else {
					DebugLog.log("handleShortcutPrevFrame");
					previousFrame();
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_NUMPAD_2:
				if (action == KeyEvent.ACTION_DOWN) {
					return true;
				}
				if (event.isAltPressed()) {
					DebugLog.log("handleShortcutGotoLive");
					goToLive();
				} else {
					DebugLog.log("handleShortcutNextFrame");
					nextFrame();
				}
				return true;
			case KeyEvent.KEYCODE_NUMPAD_3:
				if (action == KeyEvent.ACTION_DOWN) {
					return true;
				}
				DebugLog.log("handleShortcutGotoLive");
				goToLive();
				return true;
			default:
				return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		DebugLog.log("CAFrameEditorActivity will be finalized.");
		super.finalize();
	}

	/**
	 * The blocking overlay goes up first, so isActionEnabled refuses everything while shutting
	 * down. Save errors are reported but do not stop the exit, and the import and undo cache
	 * folders are deleted before finish.
	 */
	public void closeAndFinish() {
		DebugLog.log("CAFrameEditorActivity - closeAndFinish");
		findViewById(R.id.caframeeditor_blocking_overlay).setVisibility(View.VISIBLE);
		updateButtons(false);
		try {
			project.save();
			project.close();
		} catch (Exception e) {
			DebugLog.logException(e);
			AnalyticsTracker.getInstance().reportError("CAFramEditor-close-2897", e);
		}
		try {
			CACaptureView view = captureView;
			if (view != null) {
				view.finishUpAndExit();
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		clearUndo();
		FileManager.getInstance().deleteCacheFile("import");
		FileManager.getInstance().deleteCacheFile("undocache");
		finish();
	}

	/**
	 * Lays out the preview for the current size. It runs after each window insets change and after
	 * leaving full screen or capture mode.
	 */
	void viewDidAppear() {
		View rootView = findViewById(R.id.caframeeditor_root);
		DebugLog.log("viewDidAppear");
		if (isTablet) {
			DebugLog.log("Setup layout for tablet.");
			View container = (FrameLayout) findViewById(R.id.caframeeditor_container);
			View contentView = (FrameLayout) findViewById(R.id.caframeeditor_content);
			View previewContainer = (FrameLayout) findViewById(R.id.caframeeditor_preview_container);
			double thumbnailsHeight = ((LinearLayout) findViewById(R.id.caframeeditor_thumbnails)).getHeight();
			int height = container.getHeight();
			int width = container.getWidth();
			contentView.getLayoutParams().width = width;
			ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
			// Tablet: the preview takes the height above the thumbnails at 16:9. A 1200x800
			// container with 200 of thumbnails gives a height of 600 and a width of 1067; when
			// that is too wide, the height is taken from the full width instead.
			int previewHeight = height - (int) thumbnailsHeight;
			layoutParams.height = previewHeight;
			int previewWidth = (int) Math.ceil(previewHeight * 1.7777777777777777);
			if (previewWidth > width) {
				previewHeight = (int) (width * 9.0 / 16.0);
			} else {
				width = previewWidth;
			}
			previewContainer.getLayoutParams().width = width;
			previewContainer.getLayoutParams().height = previewHeight;
			// The onion-skin control's height is 80 percent of the preview height, kept between
			// 290 dp and 350 dp.
			onionskinController.getLayoutParams().height = (int) Math.max(DeviceInfo.dpToPx(290),
					Math.min(DeviceInfo.dpToPx(350), previewHeight * 0.8));
			contentView.requestLayout();
			return;
		}
		DebugLog.log("Setup layout for phone.");
		View container = (LinearLayout) findViewById(R.id.caframeeditor_container);
		View contentView = (LinearLayout) findViewById(R.id.caframeeditor_content);
		View thumbnailsView = (FrameLayout) findViewById(R.id.caframeeditor_thumbnails);
		View previewContainer = (FrameLayout) findViewById(R.id.caframeeditor_preview_container);
		View leftView = (LinearLayout) findViewById(R.id.caframeeditor_left);
		View rightView = (LinearLayout) findViewById(R.id.caframeeditor_right);
		int width = container.getWidth();
		int height = container.getHeight();
		int thumbHeight = frameByFrameView.getThumbHeight();
		// Phone: the preview width leaves 160 px for the side panels, with the height at 16:9. A
		// 1000x900 container gives 840x473, and the remaining 427 go to the thumbnails when that
		// is at least the thumbnail height.
		int contentWidth = container.getWidth() - 160;
		int contentHeight = (int) Math.ceil(contentWidth * 0.5625);
		DebugLog.logf("Layout: W:%d, h:%d fh:%d, cw:%d, ch:%d", width, height, thumbHeight, contentWidth,
				contentHeight);
		int remainingHeight = height - contentHeight;
		// When less than the thumbnail height would remain, the preview height shrinks instead:
		// 1920x1080 with thumbnails of 300 gives a preview 780 high and 1387 wide, with side
		// panels of 266.
		if (remainingHeight < thumbHeight) {
			int previewHeight = height - thumbHeight;
			int previewWidth = (int) Math.ceil(previewHeight * 1.7777777777777777);
			contentView.getLayoutParams().height = previewHeight;
			previewContainer.getLayoutParams().height = previewHeight;
			previewContainer.getLayoutParams().width = previewWidth;
			DebugLog.logf("preview screen: %d %d", previewWidth, previewHeight);
			int sideWidth = (width - previewWidth) / 2;
			leftView.getLayoutParams().width = sideWidth;
			rightView.getLayoutParams().width = sideWidth;
			thumbnailsView.getLayoutParams().height = thumbHeight;
		} else {
			int sideWidth = (width - contentWidth) / 2;
			leftView.getLayoutParams().width = sideWidth;
			rightView.getLayoutParams().width = sideWidth;
			previewContainer.getLayoutParams().width = contentWidth;
			previewContainer.getLayoutParams().height = contentHeight;
			contentView.getLayoutParams().height = contentHeight;
			thumbnailsView.getLayoutParams().height = remainingHeight;
		}
		onionskinController.getLayoutParams().height = (int) Math.max(DeviceInfo.dpToPx(290),
				Math.min(DeviceInfo.dpToPx(350), contentHeight * 0.8));
		// Re-enters capture mode so its full-screen layout is applied again over the phone layout.
		if (isInCaptureMode) {
			onAddCaptureButtonOnClick(null);
		}
		// A stored request code is replayed through onActivityResult as cancelled.
		int requestCode = pendingRequestCode;
		if (requestCode != 0) {
			onActivityResult(requestCode, RESULT_CANCELED, pendingResultIntent);
		}
		rootView.requestLayout();
	}

	/**
	 * Phone capture mode: hides the side panels, thumbnails and overlay, fits a centred 16:9
	 * preview using the same maths as full screen, jumps to live and restores the capture
	 * onion-skin value.
	 */
	public void onAddCaptureButtonOnClick(View view) {
		DebugLog.log("Enter capture mode.");
		isInCaptureMode = true;
		captureView.setKeepScreenOn(true);
		updateFrameCounter();
		Boolean guidesVisible = onionskinController.isGridVisible();
		animationGuideView.setVisibility(guidesVisible.booleanValue() ? View.VISIBLE : View.GONE);
		View container = (LinearLayout) findViewById(R.id.caframeeditor_container);
		View contentView = (LinearLayout) findViewById(R.id.caframeeditor_content);
		View thumbnailsView = (FrameLayout) findViewById(R.id.caframeeditor_thumbnails);
		View previewContainer = (FrameLayout) findViewById(R.id.caframeeditor_preview_container);
		View leftView = (LinearLayout) findViewById(R.id.caframeeditor_left);
		View rightView = (LinearLayout) findViewById(R.id.caframeeditor_right);
		leftView.setVisibility(View.GONE);
		rightView.setVisibility(View.GONE);
		thumbnailsView.setVisibility(View.GONE);
		controlsOverlay.setVisibility(View.GONE);
		controlsOverlay.setAlpha(0.0F);
		contentView.getLayoutParams().height = container.getHeight();
		contentView.getLayoutParams().width = container.getWidth();
		int height = container.getHeight();
		int width = (int) (height * 16.0 / 9.0);
		if (width > container.getWidth()) {
			width = container.getWidth();
			height = (int) (width * 9.0 / 16.0);
		}
		previewContainer.getLayoutParams().width = width;
		previewContainer.getLayoutParams().height = height;
		ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		float topMargin = (container.getHeight() - height) * 0.5F;
		params.setMargins((int) ((container.getWidth() - width) * 0.5F), (int) topMargin, 0, 0);
		contentView.setLayoutParams(params);
		captureControls.setVisibility(View.VISIBLE);
		scrollToLive();
		float value = captureOverlayValue;
		// A stored 0 counts as unset, so capture mode starts at 1.0.
		if (value == 0.0F) {
			value = 1.0F;
		}
		captureOverlayValue = value;
		onionskinController.setValue(value);
		// The capture play button becomes playButton, so play state icons change on the button
		// that is visible.
		playButton = (ImageButton) findViewById(R.id.caframeeditor_capture_play);
	}

	/**
	 * Only the audio item is greyed out ahead of time; the others check their gate when tapped.
	 * The button stays selected until the popover is dismissed.
	 */
	public void onAddMediaButtonOnClick(View view) {
		List list = new ArrayList<>();
		list.add(new PopoverMenuItem(Localizer.localized("Add Images"), R.drawable.ic_add_images, () -> addImages()));
		list.add(new PopoverMenuItem(Localizer.localized("Title and Credits"), R.drawable.ic_titles, () -> addTheme()));
		list.add(new PopoverMenuItem(Localizer.localized("Project Media"), R.drawable.ic_project_media, () -> projectMediaAction()));
		PopoverMenuItem audioItem = new PopoverMenuItem(Localizer.localized("Audio"), R.drawable.ic_menu_audio, () -> addAudio());
		audioItem.setEnabled(isActionEnabled("add_audio"));
		list.add(audioItem);
		list.add(new PopoverMenuItem(Localizer.localized("Video"), R.drawable.ic_add_video, () -> addVideo()));
		list.add(new PopoverMenuItem(Localizer.localized("File"), R.drawable.ic_add_file, () -> addFile()));
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.caframeeditor_root);
		PopoverMenu popover = new PopoverMenu(this, list);
		popover.setContentSizeForViewInPopover(popover.getContentSizeForViewInPopover());
		popover.present(layout, PopoverView.rectForView(view), isTablet ? PopoverView.ARROW_DOWN : 15, true);
		popover.setDelegate(new PopoverView.PopoverDelegate() {
			@Override
			public void willPresent(PopoverView popover) {
			}

			@Override
			public void didDismiss(PopoverView popover) {
				CAFrameEditorActivity.this.addMediaButton.setSelected(false);
			}

			@Override
			public void didPresent(PopoverView popover) {
			}

			@Override
			public void willDismiss(PopoverView popover) {
			}
		});
		addMediaButton.setSelected(true);
	}

	/**
	 * Voice-over recorder for the current frame, using the same prepare-then-retry pattern as the
	 * audio editor.
	 */
	public void onAddVoiceOverClick(View view) {
		Frame frame = project.getFrameList().getCurrentFrame();
		if (!canAddAudio()) {
			DebugLog.log("Can't add audio here.");
			return;
		}
		if (audioController.needsPreparation()) {
			audioController.setPrepareListener(new AudioController.PrepareListener() {
				@Override
				public void onCancelled() {
				}

				@Override
				public void onPrepared() {
					CAFrameEditorActivity.this.timelineView.reloadData();
					CAFrameEditorActivity.this.onAddVoiceOverClick(null);
				}
			});
			activeTask = audioController.prepare(this);
			return;
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.caframeeditor_configuration_container);
		ConfigurationPanel panel = new ConfigurationPanel(this, null, layout);
		// The start time is the frame index times one frame's length: index 24 at 12 fps gives
		// 2000 ms.
		int startTime = (int) (project.getFrameList().getFrames().indexOf(frame) * (1.0 / project.getFps() * 1000.0));
		AudioRecorderView voiceOverView = new AudioRecorderView(this, null, startTime);
		panel.setConfigurationContentView(voiceOverView);
		updateButtons(false);
		panel.setConfigurationViewListener(() -> {
			updateButtons(true);
			resetPreviewScale();
			timelineView.scrollToFrame(frame, false);
			playbackController.setAudioSource(audioController);
			if (!panel.isCancelled) {
				// A confirmed recording is added to the frame as a Recording clip.
				File recordedAudioFile = voiceOverView.getRecordedAudioFile();
				if (recordedAudioFile != null) {
					try {
						addAudioToFrame(Uri.fromFile(recordedAudioFile), AudioClip.ClipType.Recording);
					} catch (Exception e) {
						AnalyticsTracker.getInstance().reportError("CAFrameEditor onAddVoiceOverClick", e);
						AppUtils.showError(this, e, "CAFrameEditor", 3101);
					}
				}
			}
			frameByFrameView.scrollToFrame(frame, false);
		});
		playbackController.setAudioSource(voiceOverView);
		PlaybackController controller = playbackController;
		controller.loop = false;
		controller.playWithLive = false;
		if (needsTimelineReload) {
			needsTimelineReload = false;
			timelineView.reloadData();
		}
		voiceOverView.setCAAudioRecorderListener(new AudioEditorView.AudioEditorListener() {
			@Override
			public void onStop() {
				CAFrameEditorActivity.this.playbackController.stop();
				CAFrameEditorActivity.this.timelineView.scrollToFrame(frame, false);
			}

			@Override
			public void onPlay() {
				CAFrameEditorActivity.this.playbackController.play(-1, -1);
			}

			@Override
			public void onMovePlayhead(int position) {
				CAFrameEditorActivity.this.timelineView.scrollToTime(position, false);
			}
		});
		scalePreviewForConfiguration(panel);
	}

	public void onBackButtonOnClick(View view) {
		DebugLog.log("CAFrameEditorActivity - onBackButtonOnClick");
		closeAndFinish();
	}

	/**
	 * Leaves capture mode. It saves the onion-skin value for next time, stops countdown and
	 * playback, sets the overlay to 1.0, restores the normal layout through viewDidAppear, and
	 * switches playButton back.
	 */
	public void onBackFromCaptureButtonClick(View view) {
		DebugLog.log("Exit capture mode.");
		isInCaptureMode = false;
		captureView.setKeepScreenOn(false);
		captureOverlayValue = onionskinController.getValue();
		animationGuideView.setVisibility(View.GONE);
		stopCountdown();
		stopPlaying();
		onionskinController.setValue(1.0F);
		ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		((LinearLayout) findViewById(R.id.caframeeditor_content)).setLayoutParams(params);
		View thumbnailsView = (FrameLayout) findViewById(R.id.caframeeditor_thumbnails);
		View leftView = (LinearLayout) findViewById(R.id.caframeeditor_left);
		View rightView = (LinearLayout) findViewById(R.id.caframeeditor_right);
		captureControls.setVisibility(View.GONE);
		leftView.setVisibility(View.VISIBLE);
		rightView.setVisibility(View.VISIBLE);
		thumbnailsView.setVisibility(View.VISIBLE);
		viewDidAppear();
		playButton = (ImageButton) findViewById(R.id.caframeeditor_play);
		updateButtons(true);
	}

	@Override
	public void onBackPressed() {
		// Back leaves capture mode first; otherwise it closes the editor.
		if (isInCaptureMode) {
			onBackFromCaptureButtonClick(null);
			return;
		}
		DebugLog.log("CAFrameEditorActivity - onBackPressed");
		closeAndFinish();
	}

	public void onBackwardButton(View view) {
		goToBeginning();
	}

	public void onCameraSettingsButtonClick(View view) {
		showCameraSettings();
	}

	public void onCaptureModeButtonClick(View view) {
		showCaptureModeSettings();
	}

	/**
	 * Toggles the tooltips, so a second tap dismisses them. Tablets get tooltips for their capture
	 * controls, and phones get one for the capture mode button.
	 */
	public void onClickFrameEditorHelpBtn(View view) {
		ImageButton button = (ImageButton) findViewById(R.id.caframeeditor_help);
		ToolTipLayout layout = (ToolTipLayout) findViewById(R.id.caframeeditor_tooltip_layout);
		if (helpTooltips == null) {
			helpTooltips = new TooltipHelper(this, layout);
		}
		if (helpTooltips.isShowing()) {
			helpTooltips.dismiss();
		} else {
			button.setSelected(true);
			helpTooltips.addTooltip(playButton, Localizer.localized("Play"), Gravity.START);
			if (isTablet) {
				View framesView = findViewById(R.id.caframeeditor_frames);
				helpTooltips.addTooltip(framesView,
						Localizer.localized("Frame-by-Frame view. Tap to scroll. Double-tap for timeline. Tap and hold to for more options."),
						Gravity.END);
				helpTooltips.addTooltip(settingsButton, Localizer.localized("Settings"), Gravity.TOP);
				helpTooltips.addTooltip(backButton, Localizer.localized("Back"), Gravity.TOP);
				helpTooltips.addTooltip(addMediaButton, Localizer.localized("Add background music."), Gravity.BOTTOM);
				helpTooltips.addTooltip(onionskinController, Localizer.localized("Overlay or Onion Skin setting."), Gravity.END);
				helpTooltips.addTooltip(captureButton, Localizer.localized("Capture"), Gravity.START);
				helpTooltips.addTooltip(cameraSettingsButton, Localizer.localized("Show Camera Settings"), Gravity.START);
				helpTooltips.addTooltip(voiceOverButton, Localizer.localized("Voice Over"), Gravity.TOP);
				helpTooltips.addTooltip(undoButton, Localizer.localized("Undo"), Gravity.START);
				helpTooltips.addTooltip(captureModeLabel, Localizer.localized("Capture Mode"), Gravity.START);
			} else {
				View framesView = findViewById(R.id.caframeeditor_frames);
				helpTooltips.addTooltip(framesView,
						Localizer.localized("Frame-by-Frame view. Tap to scroll. Double-tap for timeline. Tap and hold to for more options."),
						Gravity.TOP);
				helpTooltips.addTooltip(settingsButton, Localizer.localized("Settings"), Gravity.END);
				helpTooltips.addTooltip(backButton, Localizer.localized("Back"), Gravity.END);
				helpTooltips.addTooltip(addMediaButton, Localizer.localized("Add background music."), Gravity.END);
				helpTooltips.addTooltip(captureModeButton, Localizer.localized("Capture"), Gravity.START);
				helpTooltips.addTooltip(voiceOverButton, Localizer.localized("Voice Over"), Gravity.END);
				helpTooltips.addTooltip(undoButton, Localizer.localized("Undo"), Gravity.START);
			}
		}
		helpTooltips.setOnDismissListener(() -> button.setSelected(false));
	}

	public void onClickFrameEditorShareBtn(View view) {
		shareProject(project);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		DebugLog.log("CAFrameEditorActivity - onCreate");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Nothing is changed here when there is no action bar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		setContentView(R.layout.activity_caframe_editor);
		// The project is handed over through SessionStore under "CAProject"; without it the
		// activity finishes as cancelled.
		Project loadedProject = (Project) SessionStore.getInstance().get("CAProject");
		project = loadedProject;
		if (loadedProject == null) {
			DebugLog.log("No project data found in intend.");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		try {
			loadedProject.load();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportError("CAFrameEditor-onCreate-185", e);
			DebugLog.logException(e);
			// A failed load finishes with result code 100 and an empty intent.
			setResult(100, new Intent());
			finish();
			return;
		}
		FileManager.getInstance().prepareDirectories();
		try {
			// Preview background colour from preferences, black by default; a bad value is logged
			// and the layout colour stays.
			int color = ColorUtils.parseColor(PreferenceStore.getInstance().getString("previewBackgroundColor", "#000000"));
			findViewById(R.id.caframeeditor_container).setBackgroundColor(color);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		backButton = (ImageButton) findViewById(R.id.caframeeditor_back);
		addMediaButton = (ImageButton) findViewById(R.id.caframeeditor_add_media);
		goToBeginningButton = (ImageButton) findViewById(R.id.caframeeditor_go_to_beginning);
		goToLiveButton = (ImageButton) findViewById(R.id.caframeeditor_go_to_live);
		settingsButton = (ImageButton) findViewById(R.id.caframeeditor_settings);
		captureModeButton = (ImageButton) findViewById(R.id.caframeeditor_capture_mode_button);
		captureButton = (CACaptureButton) findViewById(R.id.caframeeditor_capture_button);
		undoButton = (ImageButton) findViewById(R.id.caframeeditor_undo);
		voiceOverButton = (ImageButton) findViewById(R.id.caframeeditor_voice_over);
		helpButton = (ImageButton) findViewById(R.id.caframeeditor_help);
		shareButton = (ImageButton) findViewById(R.id.caframeeditor_share);
		captureBackButton = (ImageButton) findViewById(R.id.caframeeditor_capture_back);
		View overlay = findViewById(R.id.caframeeditor_controls_overlay);
		controlsOverlay = overlay;
		if (overlay != null) {
			overlay.setAlpha(0.0F);
			controlsOverlay.setVisibility(View.GONE);
			// Fades of the controls overlay: it becomes visible before a fade-in from 0 starts,
			// and gone after a fade-out reaches 0.
			controlsOverlay.animate().setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationEnd(Animator animator) {
					if (CAFrameEditorActivity.this.controlsOverlay.getAlpha() == 0.0F) {
						CAFrameEditorActivity.this.controlsOverlay.setVisibility(View.GONE);
					}
				}

				@Override
				public void onAnimationStart(Animator animator) {
					if (CAFrameEditorActivity.this.controlsOverlay.getAlpha() == 0.0F) {
						CAFrameEditorActivity.this.controlsOverlay.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			});
		}
		// The tablet layout has no capture mode button.
		isTablet = captureModeButton == null;
		frameCounterLabel = (TextView) findViewById(R.id.caframeeditor_frame_counter);
		captureButton = (CACaptureButton) findViewById(R.id.caframeeditor_capture_button);
		// Capture stays disabled until the capture source broadcasts that it is ready.
		captureButton.setEnabled(false);
		captureModeLabel = (CATextButton) findViewById(R.id.caframeeditor_capture_mode_label);
		durationLabel = (CATextButton) findViewById(R.id.caframeeditor_duration_label);
		countLabel = (CATextButton) findViewById(R.id.caframeeditor_count_label);
		captureControls = (CACaptureControls) findViewById(R.id.caframeeditor_capture_controls);
		cameraSettingsButton = (ImageButton) findViewById(R.id.caframeeditor_camera_settings);
		playerView = (CAPlayerViewController) findViewById(R.id.caframeeditor_player);
		playerView.setProject(project);
		if (!isTablet) {
			playButton = (ImageButton) findViewById(R.id.caframeeditor_play);
			captureControls.setVisibility(View.GONE);
		} else {
			// Tablet styling: round backgrounds, fixed sizes of 55 dp and 50 dp, and a hidden
			// frame counter and capture back button.
			findViewById(R.id.caframeeditor_capture_controls_bg).setBackground(null);
			frameCounterLabel.setVisibility(View.INVISIBLE);
			playButton = (ImageButton) findViewById(R.id.caframeeditor_capture_play);
			playButton.setVisibility(View.VISIBLE);
			playButton.setBackground(ContextCompat.getDrawable(this, R.drawable.frameeditor_round_button_background));
			cameraSettingsButton.setBackground(ContextCompat.getDrawable(this, R.drawable.frameeditor_round_button_background));
			captureModeLabel.setBackground(ContextCompat.getDrawable(this, R.drawable.frameeditor_label_background));
			int playSize = DeviceInfo.dpToPx(55);
			playButton.getLayoutParams().height = playSize;
			playButton.getLayoutParams().width = playSize;
			int settingsSize = DeviceInfo.dpToPx(50);
			cameraSettingsButton.getLayoutParams().height = settingsSize;
			cameraSettingsButton.getLayoutParams().width = settingsSize;
			captureBackButton.setVisibility(View.INVISIBLE);
			captureBackButton.setOnClickListener(null);
			captureBackButton.getLayoutParams().height = playSize;
			captureBackButton.getLayoutParams().width = playSize;
		}
		imageProducer = new ImageProducer(project);
		previewView = (CAPreviewView) findViewById(R.id.camoviefilm_frame_preview);
		previewView.setMovie(project);
		previewForegroundView = (CAPreviewForegroundView) findViewById(R.id.camoviefilm_frame_preview__foreground);
		previewForegroundView.setMovie(project);
		previewFadeView = (CAPreviewFadeView) findViewById(R.id.camoviefilm_frame_preview__fade);
		previewFadeView.setMovie(project);
		previewMaskView = (CAPreviewMaskView) findViewById(R.id.camoviefilm_frame_preview__mask);
		previewMaskView.setMovie(project);
		animationGuideView = (CAAnimationGuideView) findViewById(R.id.caframeeditor_animation_guide);
		animationGuideView.setProject(project);
		timelineView = (CATimelineView) findViewById(R.id.caframeeditor_timeline);
		timelineView.setProject(project);
		frameByFrameView = (CAFrameByFrameView) findViewById(R.id.caframeeditor_frame_by_frame);
		frameByFrameView.setProject(project);
		audioController = new AudioController();
		audioController.setup(project, this);
		playbackController = new PlaybackController();
		playbackController.setup(project, this, audioController);
		View rootLayout = findViewById(R.id.caframeeditor_root);
		// Pads the root on each side by the larger of the system bar and cutout insets, on API 29
		// and up only, then reruns viewDidAppear after layout so the sizes follow the padding.
		getWindow().getDecorView().setOnApplyWindowInsetsListener((decorView, insets) -> {
			WindowInsetsCompat insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(insets, decorView);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Insets systemBars = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
				Insets cutout = insetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout()).toPlatformInsets();
				rootLayout.setPadding(Math.max(systemBars.left, cutout.left), Math.max(systemBars.top, cutout.top),
						Math.max(systemBars.right, cutout.right), Math.max(systemBars.bottom, cutout.bottom));
				DebugLog.log("padding L,T,R,B = " + rootLayout.getPaddingLeft() + "," + rootLayout.getPaddingTop() + ","
						+ rootLayout.getPaddingRight() + "," + rootLayout.getPaddingBottom());
			}
			rootLayout.post(() -> viewDidAppear());
			return insets;
		});
		// Sound player with a single stream.
		soundPool = new SoundPlayer(1, this);
		clickSoundId = soundPool.load(this, R.raw.click, 1);
		captureView = (CACaptureView) findViewById(R.id.caframeeditor_capture_view);
		captureView.setProject(project);
		captureView.setCACaptureViewListener((bitmap, rawPath) -> onPictureTaken(bitmap, rawPath));
		FrameLayout focusIndicator = (FrameLayout) findViewById(R.id.caframeeditor_focus_indicator);
		Animation focusAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.focus_indicator_anim);
		focusAnimation.setFillAfter(true);
		focusAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				CAFrameEditorActivity.this.isFocusAnimating = false;
				focusIndicator.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationStart(Animation animation) {
				CAFrameEditorActivity.this.isFocusAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scaleFactor = detector.getScaleFactor();
				CAFrameEditorActivity.this.captureView.zoom(scaleFactor);
				return true;
			}
		};
		scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
		FrameLayout touchLayer = (FrameLayout) findViewById(R.id.caframeeditor_touch_layer);
		// When the controls overlay exists and capture mode is off, a tap toggles the overlay.
		// Otherwise, on the capture frame, a pinch zooms and a single-finger tap focuses at the
		// point normalised to 0..1 of the layer.
		touchLayer.setOnTouchListener((touchedView, event) -> {
			if (!isDestroyed) {
				int action = event.getAction();
				View overlayView = controlsOverlay;
				if (overlayView != null && !isInCaptureMode) {
					// Outside capture mode, a tap only shows or hides the controls overlay.
					if (action == MotionEvent.ACTION_UP) {
						if (overlayView.getAlpha() == 0.0F) {
							controlsOverlay.animate().alpha(1.0F);
							return true;
						}
						controlsOverlay.animate().alpha(0.0F);
						return true;
					}
				} else {
					Project current = project;
					if (current == null || current.getFrameList() == null) {
						DebugLog.log("No project loaded.");
						return true;
					}
					if (project.getFrameList().getCurrentFrame().getType() == Frame.FrameType.FrameTypeCapture) {
						if (action == MotionEvent.ACTION_DOWN) {
							captureView.cancelFocus();
						}
						boolean handled = scaleDetector.onTouchEvent(event);
						if (scaleDetector.isInProgress()) {
							lastScaleTime = System.currentTimeMillis();
							return handled;
						}
						// Tap to focus, ignored right after a pinch.
						if (event.getPointerCount() <= 1 && action == MotionEvent.ACTION_UP
								&& System.currentTimeMillis() - lastScaleTime >= 500L && !isFocusAnimating) {
							PointD point = new PointD(event.getX() / touchLayer.getWidth(), event.getY() / touchLayer.getHeight());
							if (captureView.focus(point)) {
								focusIndicator.setVisibility(View.VISIBLE);
								View focusImage = (ImageView) findViewById(R.id.caframeeditor_focus_image);
								// The indicator is centred on the tap by half the focus image's
								// size.
								focusIndicator.setX(event.getX() - focusImage.getWidth() / 2.0F);
								focusIndicator.setY(event.getY() - focusImage.getHeight() / 2.0F);
								focusImage.startAnimation(focusAnimation);
							}
						}
					}
				}
			}
			return true;
		});
		captureButton.setOnCaptureButtonListener(new CACaptureButton.CaptureButtonListener() {
			@Override
			public void onLongPress() {
			}

			@Override
			public void onClick() {
				CAFrameEditorActivity.this.capture();
			}
		});
		onionskinController = (CAOnionskinController) findViewById(R.id.caframeeditor_onionskin);
		onionskinController.setPreviewView(previewView);
		onionskinController.setViewGuides(animationGuideView);
		onionskinController.setViewLive(captureView);
		// With a single frame, the live view stays fully opaque whatever the onion-skin value.
		onionskinController.setOnionskinChangeListener(value -> {
			Project current = project;
			if (current != null && current.getFrameList() != null && project.getFrameList().count() == 1) {
				captureView.setAlpha(1.0F);
			}
		});
		onionskinController.setOnionskinEditorListener(() -> {
			openAnimationGuideEditor();
			return true;
		});
		onionskinController.updateFromSettings();
		// The multi capture count starts at 1 each time the editor opens.
		PreferenceStore.getInstance().putInt("CaptureMultipleCount", 1);
		updateMultipleCaptureCount();
		// Phones start outside capture mode, so the onion-skin value is saved for capture mode,
		// the overlay is set to 1.0, and the guides are hidden.
		if (!isTablet) {
			captureOverlayValue = onionskinController.getValue();
			onionskinController.setValue(1.0F);
			animationGuideView.setVisibility(View.INVISIBLE);
		}
		Frame currentFrame = project.getFrameList().getCurrentFrame();
		frameByFrameView.scrollToFrame(currentFrame, false);
		// Starts with an empty undo history and removes leftovers.
		clearUndo();
		AppRater.logSignificantEvent(this);
		if (isTablet) {
			captureView.setKeepScreenOn(true);
		}
		showHelp();
		// The timer starts last, after captureView is set, because its task reads captureView.
		startUpdateTimer();
		DebugLog.log("CAFrameEditorActivity - exit onCreate");
	}

	@Override
	protected void onDestroy() {
		DebugLog.log("CAFrameEditorActivity will be destroyed.");
		// Set first so keys and touches arriving during teardown are ignored.
		isDestroyed = Boolean.TRUE;
		findViewById(R.id.caframeeditor_blocking_overlay).setVisibility(View.VISIBLE);
		LocalBroadcaster.removeObservers(this, this);
		stopUpdateTimer();
		CAOnionskinController controller = onionskinController;
		if (controller != null) {
			// On tablets the current onion-skin value is saved; on phones the value kept from
			// capture mode is saved.
			if (isTablet) {
				captureOverlayValue = controller.getValue();
			}
			PreferenceStore.getInstance().putFloat("overlaySetting", captureOverlayValue);
		}
		// The sound pool is released and the field cleared, so it is not used again.
		SoundPool pool = this.soundPool;
		if (pool != null) {
			pool.release();
			this.soundPool = null;
		}
		CAAnimationGuideView guideView = animationGuideView;
		if (guideView != null) {
			guideView.release();
		}
		CAPreviewView preview = previewView;
		if (preview != null) {
			preview.release();
		}
		CATimelineView timeline = timelineView;
		if (timeline != null) {
			timeline.release();
		}
		CAPreviewForegroundView foregroundView = previewForegroundView;
		if (foregroundView != null) {
			foregroundView.stopObserving();
		}
		CAPreviewMaskView maskView = previewMaskView;
		if (maskView != null) {
			maskView.stopObserving();
		}
		CAPreviewFadeView fadeView = previewFadeView;
		if (fadeView != null) {
			fadeView.stopObserving();
		}
		CAPlayerViewController player = playerView;
		if (player != null) {
			player.release();
		}
		CACaptureView capture = captureView;
		if (capture != null) {
			capture.stopPreview();
			captureView.setKeepScreenOn(false);
		}
		clearUndo();
		Project current = project;
		if (current != null) {
			current.release();
		}
		super.onDestroy();
	}

	public void onForwardButton(View view) {
		goToLive();
	}

	public void onMultipleCaptureButtonClick(View view) {
		multipleCapture();
	}

	/**
	 * Stops playback and the countdown. The camera preview stops unless the guide editor or the
	 * camera settings are open.
	 */
	@Override
	protected void onPause() {
		DebugLog.log("CAFrameEditorActivity - onPause");
		super.onPause();
		LocalBroadcaster.send(this, "NotificationFrameEditorOnPause");
		stopPlaying();
		if (captureView != null && !isGuideEditorOpen && !isCameraSettingsOpen) {
			captureView.stopPreview();
		}
		stopCountdown();
	}

	public void onPlayFullscreenButtonClick(View view) {
		showFullscreenPlayer();
	}

	public void onProjectSettingsButtonClick(View view) {
		projectSettings();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LocalBroadcaster.send(this, "NotificationRequestPermissionsResult");
	}

	@Override
	protected void onResume() {
		DebugLog.log("CAFrameEditorActivity - onResume");
		super.onResume();
		captureView.startPreview();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		DebugLog.log("CAFrameEditorActivity will be killed");
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onStart() {
		DebugLog.log("CAFrameEditorActivity - onStart");
		super.onStart();
		// Observers are added here and removed in onStop, so each start registers them once.
		addNotifications();
	}

	@Override
	protected void onStop() {
		DebugLog.log("CAFrameEditorActivity - onStop");
		super.onStop();
		LocalBroadcaster.removeObservers(this, this);
		// Cancels the last background job, logging any error, then forgets it.
		Cancellable task = this.activeTask;
		if (task != null) {
			try {
				task.onCancel();
			} catch (Exception e) {
				DebugLog.logException(e);
			}
		}
		this.activeTask = null;
	}

	public void onTimerButtonClick(View view) {
		timerAction();
	}

	/**
	 * Asks for confirmation, naming the action; choosing Undo runs the registered action.
	 */
	public void onUndoButtonClick(View view) {
		if (UndoManager.getInstance().canUndo()) {
			Object[] args = { UndoManager.getInstance().getUndoActionName() };
			String message = String.format(Locale.US, Localizer.localized("Undo '%@'"), args);
			CAAlertView alert = new CAAlertView(this);
			alert.setType(CAAlertView.AlertViewType.CAAlertViewTypeCaution);
			alert.setMessage(message);
			alert.setPositiveButton(Localizer.localized("Undo"), (dialog, which) -> UndoManager.getInstance().undo());
			alert.setNegativeButton(Localizer.localized("Cancel"), (dialog, which) -> {
			});
			alert.show();
		}
	}

	/**
	 * Photo, video and multi modes take a picture at once. Timer and timelapse start a countdown,
	 * and a second press while counting cancels it.
	 */
	public void handleCapture() {
		CaptureMode mode = this.captureMode;
		if (mode != CaptureMode.CACaptureModeTimelapse && mode != CaptureMode.CACaptureModeTimer) {
			takePicture();
			updateButtons(true);
			return;
		}
		if (isCountingDown) {
			stopCountdown();
			return;
		}
		startCountdown();
	}

	/**
	 * Timer task that refreshes camera information at most once per second and advances the
	 * countdown. It does nothing until the capture view has a source.
	 */
	private class CaptureTimerTask extends TimerTask {
		@Override
		public void run() {
			CaptureSource captureSource = CAFrameEditorActivity.this.captureView.getCaptureSource();
			if (captureSource != null) {
				if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - CAFrameEditorActivity.this.lastSourceRefreshMillis > 1000L) {
					try {
						captureSource.updateCameraInformation();
					} catch (Exception e) {
						DebugLog.logException(e);
					}
					CAFrameEditorActivity.this.lastSourceRefreshMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
				}
				CAFrameEditorActivity.this.updateCountdown();
			}
		}
	}

	/**
	 * Background merge: each non-capture frame in the selection gets the two frames before it
	 * blended over it, and its original image is saved for undo.
	 */
	private static class MergeFramesTask extends ImportTask {
		MergeFramesTask(CAFrameEditorActivity activity) {
			super(activity, "MergeFramesTask", Localizer.localized("Working\u2026"));
		}

		@Override
		protected Object doInBackground(Object param) {
			return mergeFrames((FrameSelection) param);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishMerge((FrameSelection) result);
		}

		protected FrameSelection mergeFrames(FrameSelection selection) {
			if (selection == null) {
				error = new FileNotFoundException();
				return null;
			}
			CAFrameEditorActivity activity = (CAFrameEditorActivity) getActivity();
			if (activity == null) {
				return null;
			}
			Project project = activity.project;
			ImageProducer producer = new ImageProducer(project);
			String undoDirectoryName = AppUtils.generateUuid();
			List list = new ArrayList<>();
			int i = 0;
			try {
				// Stops early when the task is cancelled or the activity is gone.
				for (; i < selection.getLength() && !isCancelled() && getActivity() != null; i++) {
					Frame frame = project.getFrameList().getFrame(selection.getLocation() + i);
					Frame.FrameType type = frame.getType();
					Frame.FrameType captureType = Frame.FrameType.FrameTypeCapture;
					if (type != captureType) {
						ImageProducer.ImageProducerType producerType = ImageProducer.ImageProducerType.ImageProducerTypeFrame;
						Bitmap bitmap = producer.getImage(frame, producerType, null);
						Frame previous = project.getFrameList().getPreviousFrame(frame);
						Bitmap previousBitmap;
						if (previous != null && previous.getType() != captureType) {
							previousBitmap = producer.getImage(previous, producerType, null);
						} else {
							previousBitmap = null;
						}
						Frame secondPrevious;
						Bitmap secondPreviousBitmap;
						if (previous != null && (secondPrevious = project.getFrameList().getPreviousFrame(previous)) != null
								&& secondPrevious.getType() != captureType) {
							secondPreviousBitmap = producer.getImage(secondPrevious, producerType, null);
						} else {
							secondPreviousBitmap = null;
						}
						// Blend the two previous frames over the frame.
						Bitmap merged = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
						Canvas canvas = new Canvas(merged);
						Paint paint = new Paint();
						canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
						// The previous frame is drawn at alpha 51 of 255, about 20 percent, and
						// the one before it at 25, about 10 percent. Missing or capture neighbours
						// are skipped.
						paint.setAlpha(51);
						if (previousBitmap != null) {
							canvas.drawBitmap(previousBitmap, 0.0F, 0.0F, paint);
						}
						paint.setAlpha(25);
						if (secondPreviousBitmap != null) {
							canvas.drawBitmap(secondPreviousBitmap, 0.0F, 0.0F, paint);
						}
						// The unmerged bitmap is saved as a PNG under the frame's name in one undo
						// folder per merge, which restoreFrames reads back.
						File directory = activity.getUndoDirectory(undoDirectoryName, true);
						File file = new File(directory, frame.getName());
						FileManager.getInstance().saveBitmap(bitmap, Bitmap.CompressFormat.PNG,
								new SizeD(bitmap.getWidth(), bitmap.getHeight()), 0.0, 0.0F, file);
						list.add(frame);
						producer.renderAllTypes(merged, 0.0F, frame);
						// Progress: with 4 non-capture frames, i from 0 to 3 publishes 0, 25, 50
						// and 75.
						publishProgress((int) ((double) i / selection.getLength() * 100.0));
					}
				}
				// The undo is registered after the loop and covers only the frames actually
				// merged, so a cancelled merge can still be undone.
				UndoManager.getInstance().registerUndo(Localizer.localized("Merge"),
						() -> activity.restoreFrames(list, undoDirectoryName));
				return selection;
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		/**
		 * Refreshes only when the task was not cancelled and no error was recorded. Saving passes
		 * false, so the prepared audio is kept.
		 */
		protected void finishMerge(FrameSelection selection) {
			super.onPostExecute(selection);
			if (!isCancelled()) {
				CAFrameEditorActivity activity = (CAFrameEditorActivity) getActivity();
				if (activity != null && selection != null && error == null) {
					try {
						Project project = activity.project;
						activity.frameByFrameView.reloadFrames(project.getFrameList().framesInSelection(selection));
						activity.updateButtons(true);
						activity.previewView.showPlayheadFrame(project.getFrameList().getCurrentFrame());
						activity.saveProjectChanges(false);
						return;
					} catch (Exception e) {
						error = e;
						return;
					}
				}
			}
		}
	}

	/**
	 * Imports image URIs in the background into new image frames; finishImport inserts them at the
	 * insert index.
	 */
	private static class ImportImageTask extends ImportTask {
		/**
		 * Frames built by importImages and inserted by finishImport.
		 */
		List importedFrames = new ArrayList<>();
		/**
		 * When false, each image is letterboxed to the target size.
		 */
		public boolean keepOriginalSize = true;

		ImportImageTask(CAFrameEditorActivity activity) {
			super(activity, "ImportImageTask");
		}

		@Override
		protected Object doInBackground(Object param) {
			return importImages((Uri[]) param);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishImport((Uri[]) result);
		}

		protected Uri[] importImages(Uri[] uris) {
			DebugLog.logf("Start importing %d images.", uris.length);
			SizeD size = ScreenSizes.hdSize();
			CAFrameEditorActivity activity = (CAFrameEditorActivity) getActivity();
			if (activity == null) {
				return null;
			}
			// Target size: UHDTV uses UHD when supported and HD otherwise; other resolutions use
			// HD when full HD is supported and SD otherwise.
			if (activity.project.getResolution() == ScreenSizes.VideoResolutionType.UHDTV) {
				if (DeviceInfo.supportsUhd()) {
					size = ScreenSizes.uhdSize();
				}
			} else {
				size = DeviceInfo.isFullHdSupported() ? ScreenSizes.hdSize() : ScreenSizes.sdSize();
			}
			int length = uris.length;
			int imported = 0;
			for (int i = 0; i < length; i++) {
				Uri uri = uris[i];
				DebugLog.logf("Import image at %s", uri.toString());
				if (isCancelled()) {
					break;
				}
				try {
					CAFrameEditorActivity current = (CAFrameEditorActivity) getActivity();
					if (current == null) {
						return null;
					}
					Bitmap bitmap;
					try {
						// An unreadable URI is skipped without being counted.
						bitmap = FileManager.getInstance().loadUriBitmap(current, uri, size);
					} catch (IOException e) {
						DebugLog.logException(e);
						continue;
					}
					if (bitmap != null) {
						try {
							// Reads the EXIF orientation and rotates the bitmap. A failure here is
							// recorded as an error, which stops finishImport from inserting any
							// frame.
							InputStream stream = current.getContentResolver().openInputStream(uri);
							if (stream != null) {
								int orientation = new ExifInterface(stream).getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
								DebugLog.log("Exif: " + orientation);
								Matrix matrix = new Matrix();
								// Any other orientation leaves the bitmap as it was decoded.
								if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
									matrix.postRotate(90.0F);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
											matrix, true);
								} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
									matrix.postRotate(180.0F);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
											matrix, true);
								} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
									matrix.postRotate(270.0F);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
											matrix, true);
								}
							}
						} catch (Exception e) {
							DebugLog.logException(e);
							error = e;
						}
						Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
						if (!keepOriginalSize) {
							bitmap = ImageProducer.letterboxBitmap(bitmap, size);
						}
						// Renders the new frame from the possibly rotated and letterboxed bitmap.
						current.imageProducer.renderAllTypes(bitmap, 0.0F, frame);
						importedFrames.add(frame);
						// The bitmap is recycled right after renderAllTypes, so renderAllTypes must be
						// finished with it by the time it returns.
						bitmap.recycle();
					}
				} catch (Exception e) {
					DebugLog.logException(e);
					error = e;
				}
				// Progress: with 4 URIs it publishes 25, 50, 75 and 100.
				imported++;
				publishProgress((int) ((double) imported / uris.length * 100.0));
			}
			DebugLog.logf("Imported %d images.", imported);
			return uris;
		}

		protected void finishImport(Uri[] uris) {
			DebugLog.log("CAFrameEditorActivity onPostExecute");
			super.onPostExecute(uris);
			CAFrameEditorActivity activity = (CAFrameEditorActivity) getActivity();
			// Frames are inserted only when the task was not cancelled and no error was recorded
			// for any image.
			if (activity != null && !isCancelled() && error == null) {
				int index = activity.project.getFrameList().getInsertIndex();
				activity.insertFrames(importedFrames, index);
				AnalyticsTracker.getInstance().logEvent("import_images", uris.length);
			}
		}
	}
}
