/*
 * Sets up process-wide singletons when the app starts. If the stored isResetSettings flag is true,
 * it first empties the private projects and assets directories, the settings and cache locations,
 * and the default shared preferences. It then hands the application context and directories to the
 * storage, device, localization, analytics, preference, content, preload, media, store and
 * pro-version services. The wipe runs before initializeServices, so those services start from
 * emptied storage.
 */
package com.welvilin.stopmotionstudio;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.model.ContentInitializer;
import app.core.PreferenceStore;
import app.core.DeviceInfo;
import com.welvilin.stopmotionstudio.util.MediaLibrary;
import com.welvilin.stopmotionstudio.util.Preloader;
import com.welvilin.stopmotionstudio.util.ProVersionManager;
import com.welvilin.stopmotionstudio.util.StorageManager;
import app.core.Localizer;
import com.welvilin.stopmotionstudio.store.StoreManager;

import java.io.File;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Make the application context available.
        PreferenceStore.getInstance().context = getApplicationContext();

        // Check if the complete application has to reset to default settings.
        Boolean isReset = PreferenceStore.getInstance().getBoolean("isResetSettings");
        if(isReset)
        {
            // Clear the complete application settings.
            StorageManager.getInstance().context = getApplicationContext();

            // ... on local storage.
            File projectsdir = getDir("projects", MODE_PRIVATE);
            // The storage manager's context is set just above so it already has one when
            // getSettingsFile and getCacheFile are called below; initializeServices sets it again
            // later.
            StorageManager.getInstance().clearDirectory(projectsdir);
            File assetsdir = getDir("assets", MODE_PRIVATE);
            StorageManager.getInstance().clearDirectory(assetsdir);
            File settingsdir = StorageManager.getInstance().getSettingsFile();
            StorageManager.getInstance().clearDirectory(settingsdir);
            File cachedir = StorageManager.getInstance().getCacheFile();
            StorageManager.getInstance().clearDirectory(cachedir);

            // ... on shared preferences.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            // commit writes synchronously, so the preferences are cleared on disk before onCreate
            // goes on to initializeServices.
            edit.commit();
        }

        // Load and initialize the application services.
        this.initializeServices();
    }

    protected void initializeServices() {

        // getDir creates the directory if it does not exist, so the storage manager gets existing
        // directories even right after the reset emptied them.
        File projectsDir = getDir("projects", MODE_PRIVATE);
        File assetsDir = getDir("assets", MODE_PRIVATE);

        StorageManager.getInstance().assetsDir = assetsDir;
        StorageManager.getInstance().projectsDir = projectsDir;
        StorageManager.getInstance().context = getApplicationContext();

        // ... init the dp converter.
        DeviceInfo.init(getApplicationContext());

        // ... init the string resource service.
        Localizer.context = getApplicationContext();

        // ... init the analytics service.
        String analytics_id = "UA-XXXXXXXX-X";
        AnalyticsTracker.getInstance().configure(getApplicationContext(), analytics_id);

        // ... init the state service.
        PreferenceStore.getInstance().context = getApplicationContext();

        // These run after the storage, device, localization and preference setup above, so those
        // contexts and directories are already assigned when they start.
        ContentInitializer.initialize();
        Preloader.preload();
        MediaLibrary.getInstance().init(getApplicationContext());
        StoreManager.getInstance().init(getApplicationContext());
        if ("stop_motion_studio".compareToIgnoreCase("stop_motion_studio_pro_amazon") != 0)
        {
            ProVersionManager.getInstance().init(getApplicationContext());
        }
    }
}
