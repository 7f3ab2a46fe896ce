package com.welvilin.stopmotionstudio;

import app.store.StoreManager;

import app.core.DeviceInfo;
import app.core.Localizer;
import app.core.DebugLog;
import app.core.PreferenceStore;
import app.core.FileManager;
import app.core.UndoManager;

import app.project.ProjectStore;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvilin.stopmotionstudio.share.CAShareFileSaveActivity;

import java.io.File;

import analytics.AnalyticsTracker;

/**
 * Application entry point. It handles a requested reset, initializes the shared services and
 * cleans temporary folders before any activity runs.
 */
public class MainApplication extends Application {

    /**
     * Every service gets the application context rather than an activity, so none of them keeps an
     * activity alive.
     */
    protected void initServices() {
        // Preload application context services for later use.

        // Config the storage manager.
        FileManager.getInstance().init(this.getApplicationContext());

        // Config the app environment manager.
        FileManager.getInstance().init(this.getApplicationContext());

        // Config device info class.
        DeviceInfo.init(this.getApplicationContext());

        // Config the localization manager.
        Localizer.context = this.getApplicationContext();
        // The context is assigned first because init runs right after it.
        Localizer.init();

        // Config analytics data collector.
        AnalyticsTracker.getInstance().configure(this.getApplicationContext(), "3");

        // Preload preferences.
        PreferenceStore.getInstance().init(this.getApplicationContext());

        // Preload undo manager.
        UndoManager.getInstance().setContext(this.getApplicationContext());

        // Store manager.
        StoreManager.getInstance().attach(this.getApplicationContext());
    }

    @Override
    public void onCreate() {
        // Preferences are initialized before the reset check because the flag is read from them;
        // initServices initializes them again afterwards.
        DebugLog.log("MainApplication - onCreate");

        // Make sure preferences are available early.
        PreferenceStore.getInstance().init(this.getApplicationContext());

        // Reset app if needed.
        if (PreferenceStore.getInstance().getBoolean("isResetSettings")) {
            DebugLog.log("MainApplication - isResetSettings");
            // FileManager must be initialized here because deleteRecursively runs before
            // initServices.
            FileManager.getInstance().init(this.getApplicationContext());
            // getDir creates the folder if it is missing, so deleteRecursively always receives an
            // existing directory.
            final File assetsFolder = this.getDir("assets", Context.MODE_PRIVATE);
            FileManager.getInstance().deleteRecursively(assetsFolder);

            // Clear shared preferences.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = prefs.edit();
            // Removes every key in the default preferences file. apply writes to disk
            // asynchronously.
            editor.clear();
            editor.apply();
        }

        // Init services.
        this.initServices();

        // Clear the cache folder.
        DebugLog.log("Clear cache folder.");
        // Runs after initServices, so FileManager is initialized even when no reset took place.
        FileManager.getInstance().clearCacheFolders();

        // Clean up old files of the share activity.
        CAShareFileSaveActivity.cleanOldFiles(this);

        DebugLog.log("Check recently deleted folder.");
        ProjectStore.checkRecentlyDeletedFolder();

        // super.onCreate runs last, after all cleanup has finished.
        super.onCreate();
    }
}
