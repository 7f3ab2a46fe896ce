/*
 * Checks what MainApplication.onCreate does at start, calling it by hand on the Robolectric
 * application after staging preferences and files. touch creates a file in a folder and backdates
 * its modified time, so age-based cleanup can be checked. One test expects a reset flag to wipe
 * the settings and the assets folder. One expects only old files to go while settings stay. One
 * listens on a loopback socket for the analytics POST that carries a crash saved before the start.
 */
package com.welvilin.stopmotionstudio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import analytics.AnalyticsTracker;
import app.core.ContextHolder;
import app.core.FileManager;
import app.core.PreferenceStore;
import app.project.ProjectStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /**
     * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms.
     */
    private static final long TWO_DAYS = 2 * 24 * 60 * 60 * 1000L;

    private static File touch(File dir, String name, long ageMs) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        // The age is subtracted from now, so an age of 0 gives a file that counts as brand new.
        file.setLastModified(System.currentTimeMillis() - ageMs);
        return file;
    }

    @Test
    public void resetFlagWipesSettingsAndAssetsFolder() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("isResetSettings", true).putString("projectName", "Film").commit();
        File asset = touch(app.getDir("assets", Context.MODE_PRIVATE), "theme.png", 0);

        app.onCreate();

        assertFalse(prefs.contains("projectName"));
        assertFalse(prefs.contains("isResetSettings"));
        assertFalse(asset.exists());
    }

    @Test
    public void startRemovesOnlyStaleFilesAndKeepsSettings() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("projectName", "Film").commit();
        File staleSave = touch(app.getExternalFilesDir("save"), "old.mp4", TWO_DAYS);
        File freshSave = touch(app.getExternalFilesDir("save"), "new.mp4", 0);
        File cached = touch(app.getCacheDir(), "frame.jpg", 0);
        // 31 × TWO_DAYS / 2 makes this file 31 days old, while deletedToday has age 0; the asserts
        // expect only the older one to be gone.
        File deletedLongAgo = touch(ProjectStore.getRecentlyDeletedFolder(), "a.stopmotion", 31 * TWO_DAYS / 2);
        File deletedToday = touch(ProjectStore.getRecentlyDeletedFolder(), "b.stopmotion", 0);

        app.onCreate();

        assertFalse(staleSave.exists());
        assertTrue(freshSave.exists());
        assertFalse(cached.exists());
        assertFalse(deletedLongAgo.exists());
        assertTrue(deletedToday.exists());
        assertTrue(prefs.contains("projectName"));
    }

    @Test
    public void crashSavedInOneRunIsPostedAtNextStartAmongTheCachedFiles() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, with a backlog of 5, bound to loopback only;
        // the analytics URL below is pointed at that port.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after 10 s instead of blocking the test forever if no request
            // arrives.
            server.setSoTimeout(10000);
            PreferenceStore.getInstance().putString("analyticsUrl", "http://127.0.0.1:" + server.getLocalPort() + "/matomo.php");
            AnalyticsTracker.getInstance().saveCrash(new IllegalStateException("boom"));
            // Thirty cached files give the start a full cache to clear in the same run that must
            // still post the saved crash.
            for (int i = 0; i < 30; i++) touch(app.getCacheDir(), "frame" + i + ".jpg", 0);   // last run's cache

            app.onCreate();

            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                int length = 0;
                // Headers end at the first empty line; "content-length:" is 15 characters long, so
                // substring(15) leaves the number.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                char[] body = new char[length];
                // read can return fewer chars than asked, so it loops until the whole body has
                // been read.
                for (int read = 0; read < length; ) read += in.read(body, read, length - read);
                // The body is form-encoded, so the space in the event action arrives as '+'.
                assertTrue(new String(body), new String(body).contains("e_a=Unhandled+Exception"));
                assertTrue(new String(body).contains("e_n=boom"));
            }
        }
    }
}
