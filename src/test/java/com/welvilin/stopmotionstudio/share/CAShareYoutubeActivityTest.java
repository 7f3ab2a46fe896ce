/*
 * Tests the YouTube share screen in both sign-in states. The signed-out test clears the sign-in
 * library's stored account, then checks that opening the screen and clicking its account button
 * each start the library's sign-in activity. The signed-in test stores an account in the library
 * and points the app's youtubeRootUrl preference at a StandInYouTubeServer. It polls the main
 * looper while the screen loads the channel name and uploads, then checks what the server
 * received. The TestTokenCredential shadow applies to both tests.
 */
package com.welvilin.stopmotionstudio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.welvilin.stopmotionstudio.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.core.PreferenceStore;
import youtube.StandInYouTubeServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CAShareYoutubeActivityTest.TestTokenCredential.class)
public class CAShareYoutubeActivityTest {

    /** Robolectric has no Play services to hand out the account's token: the test's own fixed token. */
    @Implements(GoogleAccountCredential.class)
    public static class TestTokenCredential {
        @Implementation
        public String getToken() {
            return "test-token";
        }
    }

    @Test
    public void signedOutScreenOpensAndItsSignInButtonStartsSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance().init(app);
        // the sign-in library keeps its account for the process: forget one that another test signed in
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        Intent start = new Intent(app, CAShareYoutubeActivity.class)
                .putExtra("video file path", new File(app.getCacheDir(), "movie.mp4").getPath()).putExtra("project name", "My Movie");

        CAShareYoutubeActivity activity = Robolectric.buildActivity(CAShareYoutubeActivity.class, start).setup().get();
        // signed out, the screen asks for sign-in as it opens
        assertEquals(SignInHubActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The first check already consumed the start made on opening, so this intent comes from
        // the click: while signed out, the button with the logout id starts sign-in as well.
        activity.findViewById(R.id.cashareactivity_btnlogout).performClick();
        assertEquals(SignInHubActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserUploadsTheMovieWithItsTitleAndPrivacy() throws Exception {
        StandInYouTubeServer server = new StandInYouTubeServer("tester-channel", "Tester Films");
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceStore.getInstance().init(app);
            // Sends the screen's API calls to the test server's root instead of the public
            // service.
            PreferenceStore.getInstance().putString("youtubeRootUrl", server.rootUrl());
            // Saving the account in the library's Storage makes it the default signed-in account,
            // so the screen opens signed in without starting any sign-in activity.
            Storage.getInstance(app).saveDefaultGoogleSignInAccount(
                    GoogleSignInAccount.fromAccount(new Account("tester@example.com", "com.google")), GoogleSignInOptions.DEFAULT_SIGN_IN);
            File movie = new File(app.getCacheDir(), "movie.mp4");
            Files.write(movie.toPath(), "movie-bytes".getBytes(StandardCharsets.UTF_8));
            Intent start = new Intent(app, CAShareYoutubeActivity.class)
                    .putExtra("video file path", movie.getPath()).putExtra("project name", "My Movie");

            CAShareYoutubeActivity activity = Robolectric.buildActivity(CAShareYoutubeActivity.class, start).setup().get();
            assertEquals("My Movie", ((EditText) activity.findViewById(R.id.cashareactivity_title)).getText().toString());
            assertEquals("Sign out", ((TextView) activity.findViewById(R.id.cashareactivity_btnlogout)).getText().toString());
            TextView channel = activity.findViewById(R.id.cashareactivity_logged_in_user);
            // The channel title arrives from a background request; each round sleeps 25 ms and
            // runs the main looper's queued messages, for up to 200 rounds (about 5 s), so the
            // posted result can update the label.
            for (int i = 0; i < 200 && !"Tester Films".equals(channel.getText().toString()); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("Tester Films", channel.getText().toString());
            activity.findViewById(R.id.cashareactivity_share).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.cashareactivity_uploadview).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.cashareactivity_formview).getVisibility());

            // Up to 400 rounds of 25 ms, about 10 s, for the upload to complete and the screen to
            // finish itself.
            for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(activity.isFinishing());
            assertArrayEquals("movie-bytes".getBytes(StandardCharsets.UTF_8), server.uploadedMedia);
            // The metadata is matched as raw JSON text: the title is the unchanged project name
            // and the privacy status is public; the message argument prints the whole body when a
            // match fails.
            assertTrue(server.uploadedMetadata, server.uploadedMetadata.contains("\"title\":\"My Movie\""));
            assertTrue(server.uploadedMetadata, server.uploadedMetadata.contains("\"privacyStatus\":\"public\""));
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }
}
