/*
 * Checks the save-to-device path. A movie staged in the cache is passed by path along with its
 * type identifier, and the screen must open the system document picker. Once the picker's result
 * is fed back through the activity shadow, the bytes must be in the chosen document, the staged
 * copy must be gone and the screen must finish.
 */
package com.welvilin.stopmotionstudio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CAShareFileSaveActivityTest {

    @Test
    public void copiesStagedFileIntoPickedDocumentAndRemovesIt() throws Exception {
        File staged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "movie.mp4");
        byte[] movie = "movie-bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(staged.toPath(), movie);
        File document = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.mp4");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CAShareFileSaveActivity.class)
                .putExtra("video file path", staged.getPath()).putExtra("UTI", "public.mpeg-4");

        CAShareFileSaveActivity activity = Robolectric.buildActivity(CAShareFileSaveActivity.class, start).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The public.mpeg-4 type identifier must become the MIME type video/mp4, and the suggested
        // document title is the staged file's name.
        assertEquals("video/mp4", picker.intent.getType());
        assertEquals("movie.mp4", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // receiveResult delivers the result to onActivityResult as if the picker had returned; the
        // picked document is a file Uri in the app's files directory, so its bytes can be read
        // back with Files.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));

        assertArrayEquals(movie, Files.readAllBytes(document.toPath()));
        assertFalse(staged.exists());
        assertFalse(new File(activity.getExternalFilesDir("save"), "movie.mp4").exists());
        assertTrue(activity.isFinishing());
    }
}
