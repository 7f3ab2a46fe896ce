/*
 * Checks that picking an imported clip in the audio list is gated. Tapping the row's name never
 * reaches the chooser listener and instead shows a dialog holding the store content. The clip
 * comes from a file written to the FileManager shared directory before the view is built.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import app.core.FileManager;
import audio.AudioClip;

import com.welvilin.stopmotionstudio.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioListViewTest {

	@Test
	public void unpaidPickOfAnImportedClipOpensTheStore() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileManager.getInstance().init(activity.getApplication());
		// The file must exist before AudioListView is constructed so that adapter row 0 is this
		// clip; the two bytes only make it non-empty.
		Files.write(new File(FileManager.getInstance().getSharedDirectory(), "song.m4a").toPath(), new byte[] {1, 2});
		AudioListView view = new AudioListView(activity, null, null, 5, "Imported");
		// A one-slot array lets the lambda record a pick, since it can only capture effectively
		// final locals; it stays null unless the listener fires.
		AudioClip[] chosen = new AudioClip[1];
		view.setAudioChooserListener(audio -> chosen[0] = audio);
		ListView list = view.findViewById(R.id.caSelectAudioList);
		// Building row 0 straight from the adapter avoids needing a layout pass before the list
		// has children.
		View row = list.getAdapter().getView(0, null, list);

		row.findViewById(R.id.textName).performClick();
		// Runs the work the click posted, such as showing the dialog, before the asserts read it.
		ShadowLooper.idleMainLooper();

		assertNull(chosen[0]);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.vg_store_content));
	}
}
