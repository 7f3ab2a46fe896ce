/*
 * Decides when to ask the user to rate the app and shows that prompt. Counters and flags live in a
 * SharedPreferences file named after the package plus ".appirater". logSignificantEvent raises the
 * event count, and showRatingPromptIfNeeded counts a launch and checks launch, day, event and
 * reminder thresholds taken from resources. showRatingDialog then offers to open the store page or
 * to be reminded later. Pressing "Rate it" sets "rateclicked" and pressing "Not Now" a third time
 * sets "dontshow"; either flag stops later prompts outside debug builds.
 */
package app.core;

import com.welvilin.stopmotionstudio.ui.CAAlertView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welvilin.stopmotionstudio.R;

public abstract class AppRater
{

	/**
	 * Opens the Play Store listing for this package and, when an editor is given, commits
	 * "rateclicked" so the prompt is not offered again.
	 */
	private static void openStorePage(Context context, final SharedPreferences.Editor editor) {
		String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		if (editor != null) {
			editor.putBoolean("rateclicked", true);
			editor.commit();
		}
	}

	private static void showRatingDialog(Context context, final SharedPreferences.Editor editor) {

		String appName = Localizer.localize("Stop Motion Studio");
		Object titleObject[] = new Object[1];
		titleObject[0] = appName;
		final CAAlertView alert = new CAAlertView(context);
		alert.setIconResId(R.drawable.ic_star_icn);
		alert.setTitle(String.format(Localizer.localize("Enjoying %@?"), titleObject));
		alert.setMessage(Localizer.localize("Please rate it on the Play Store."));
		alert.setPositiveButton(Localizer.localize("Rate it"), (dialog, which) -> openStorePage(context, editor));

		// The press count is read when the dialog is built, so it reflects presses stored before
		// this showing; e.g. a stored 2 becomes 3, which sets "dontshow" instead of scheduling
		// another reminder.
		final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater", 0);
		long reminderCount = prefs.getLong("count_reminder_pressed", 0) + 1;
		alert.setNegativeButton(Localizer.localize("Not Now"), (dialog, which) -> {
            if (editor != null) {
                if (reminderCount < 3) {
                    editor.putLong("count_reminder_pressed", reminderCount);
                    // This timestamp restarts the ratings_days_reminder wait checked in
                    // showRatingPromptIfNeeded.
                    editor.putLong("date_reminder_pressed", System.currentTimeMillis());
                } else {
                    editor.putBoolean("dontshow", true);
                }
                editor.commit();
            }
        });

		alert.show();
	}

	/**
	 * Counts a significant event; enough of them let the prompt come before the waiting days.
	 */
	public static void logSignificantEvent(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater", 0);
		prefs.edit().putLong("event_count", prefs.getLong("event_count", 0) + 1).apply();
	}

	public static void showRatingPromptIfNeeded(Context context) {
		boolean debug = context.getResources().getBoolean(R.bool.debug_enabled);
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater", 0);

		// If debug show the prompt
		if (!debug && (prefs.getBoolean("dontshow", false) || prefs.getBoolean("rateclicked", false)))
			return;
		// One editor is shared by this call's counter updates and by the dialog's button handlers.
		final SharedPreferences.Editor editor = prefs.edit();

		// Debug builds show the dialog on every call, without counting the launch or checking any
		// threshold.
		if (debug) {
			showRatingDialog(context, editor);
			return;
		}

		// Read stored counters
		long launch_count = prefs.getLong("launch_count", 0);
		long event_count = prefs.getLong("event_count", 0);
		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		long date_reminder_pressed = prefs.getLong("date_reminder_pressed", 0);

		// Reset counters when the app version changed
		try
		{
			int appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			int storedVersionCode = prefs.getInt("versioncode", 0);
			// On a version change the launch and event counts start over, so this launch counts as
			// 1; the first-launch date and the reminder date are kept. If reading the package info
			// throws, the stored counts are used unchanged.
			if (storedVersionCode != appVersionCode){
				editor.putInt("versioncode", appVersionCode);
				editor.putLong("event_count", 0);
				event_count = 0;
				launch_count = 0;
			}
		}
		catch (Exception ex){

		}

		launch_count++;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		if (date_firstLaunch == 0)
		{
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		// and possibly done enough events
		if (launch_count >= context.getResources().getInteger(R.integer.ratings_launches))
		{
			// The trailing long factor makes the last multiplication long: 30 days is 2,592,000
			// seconds as an int, and times 1000 gives 2,592,000,000 ms, which is more than an int
			// can hold.
			long millisecondsToWait = context.getResources().getInteger(R.integer.ratings_days) * 24 * 60 * 60 * 1000l;
			// Once the launch threshold is met, either the wait since first launch or enough
			// significant events is sufficient.
			if ((System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait) || (event_count >= context.getResources().getInteger(R.integer.ratings_events)))
			{
				// With no reminder recorded the dialog shows at once; otherwise the reminder wait
				// must also have passed.
				if (date_reminder_pressed == 0) {
					showRatingDialog(context, editor);
				} else {
					long millisecondsToWaitReminder = context.getResources().getInteger(R.integer.ratings_days_reminder) * 24 * 60 * 60 * 1000l;
					if (System.currentTimeMillis() >= date_reminder_pressed + millisecondsToWaitReminder) {
						showRatingDialog(context, editor);
					}
				}
			}
		}

		// apply persists this call's counters; button presses commit their own changes later
		// through the same editor.
		editor.apply();
	}
}
