/*
 * Builds the settings screen from the settings XML resource and writes the app's installed version
 * name, with a leading space, into the summary of the "about_version" preference.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.welvilin.stopmotionstudio.R;
import app.core.DebugLog;

/**
 * Application settings.
 */
@SuppressWarnings("deprecation")
public class CASettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        PackageInfo pInfo = null;
        StringBuffer newTextBuffer = new StringBuffer();
        try {
            // If the package lookup fails, it is only logged and pInfo stays null.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logException(e);
        }
        // Without package info the buffer stays empty, so the version summary is blank.
        if (pInfo != null) {
            newTextBuffer.append(" "+pInfo.versionName);
        }

        Preference pref = findPreference("about_version");
        // findPreference returns null if the settings XML has no "about_version" key, which would
        // make this call throw.
        pref.setSummary(newTextBuffer);

    } // end onCreate
}
