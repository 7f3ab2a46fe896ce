package com.welvilin.stopmotionstudio;

import app.store.StoreManager;

import common.AppStorage;
import common.DeviceInfo;
import common.Localizer;
import common.Logger;
import common.Preferences;
import common.AppEnvironment;
import common.UndoManager;

import project.ProjectStore;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvilin.stopmotionstudio.share.CAShareFileSaveActivity;

import java.io.File;

import analytics.Analytics;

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
        AppStorage.getInstance().init(this.getApplicationContext());

        // Config the app environment manager.
        AppEnvironment.getInstance().init(this.getApplicationContext());

        // Config device info class.
        DeviceInfo.init(this.getApplicationContext());

        // Config the localization manager.
        Localizer.context = this.getApplicationContext();
        // The context is assigned first because init runs right after it.
        Localizer.init();

        // Config analytics data collector.
        Analytics.getInstance().init(this.getApplicationContext(), "3");

        // Preload preferences.
        Preferences.getInstance().init(this.getApplicationContext());

        // Preload undo manager.
        UndoManager.getInstance().init(this.getApplicationContext());

        // Store manager.
        StoreManager.getInstance().init(this.getApplicationContext());
    }

    @Override
    public void onCreate() {
        // Preferences are initialized before the reset check because the flag is read from them;
        // initServices initializes them again afterwards.
        Logger.log("MainApplication - onCreate");

        // Make sure preferences are available early.
        Preferences.getInstance().init(this.getApplicationContext());

        // Reset app if needed.
        if (Preferences.getInstance().getBoolean("isResetSettings")) {
            Logger.log("MainApplication - isResetSettings");
            // AppEnvironment must be initialized here because clearFolder runs before
            // initServices.
            AppEnvironment.getInstance().init(this.getApplicationContext());
            // getDir creates the folder if it is missing, so clearFolder always receives an
            // existing directory.
            final File target_ = this.getDir("assets", Context.MODE_PRIVATE);
            AppEnvironment.getInstance().clearFolder(target_);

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
        Logger.log("Clear cache folder.");
        // Runs after initServices, so AppEnvironment is initialized even when no reset took place.
        AppEnvironment.getInstance().clearCacheFolder();

        // Clean up old files of the share activity.
        CAShareFileSaveActivity.cleanOldFiles(this);

        Logger.log("Check recently deleted folder.");
        ProjectStore.checkRecentlyDeletedFolder();

        // super.onCreate runs last, after all cleanup has finished.
        super.onCreate();
    }
}
