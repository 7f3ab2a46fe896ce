/*
 * Static helpers shared across the app: date conversion and formatting, turning a loosely typed
 * address into an http URL, edit distance between strings, and building and showing alert dialogs.
 * The error path runs formatError to build a message with a file@line location, shows it in a
 * CAAlertView, then logs the exception through DebugLog and reports it to AnalyticsTracker. Each
 * dialog helper catches any exception raised while building or showing its alert and only logs a
 * debug line, so the caller never sees it.
 */
package app.core;

import com.welvilin.stopmotionstudio.ui.CAAlertView;
import com.welvilin.stopmotionstudio.ui.CAAlertView.AlertViewType;

import data.PropertyMap;

import analytics.AnalyticsTracker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/*
 * AppUtil class
 *
 * Class which contains general utility methods
 *
 */
public abstract class AppUtils {
	/**
	 * Takes seconds since the epoch; e.g. 1,000 becomes a Date at 1,000,000 ms.
	 */
	public static Date unixToDate(long unix_time) {
		return new Date(unix_time * 1000L);
	}

	/**
	 * Returns milliseconds, not seconds, so it is not the inverse of unixToDate.
	 */
	public static long dateToUnixMillis(Date date) {
		return date.getTime();
	}

	public static URL sanitizeUrl(String url) {
		String lowercaseURL = url.toLowerCase();
		String urlChars = "0123456789-.:";
		StringBuilder sanitizedURL = new StringBuilder();

		for (char urlChar : lowercaseURL.toCharArray()) {
			if (urlChars.indexOf(urlChar) != -1) {
				sanitizedURL.append(urlChar);
			}
		}

		if (sanitizedURL.toString().startsWith(":")) {
			sanitizedURL.deleteCharAt(0);
		}

		//Detect passing ip address as [ip]-195
		//If number of dashes is 4 then assume that last dash is really a colon
		if (sanitizedURL.toString().contains("-") && sanitizedURL.toString().replaceAll("[^-]", "").length() == 4) {
			int lastIndex = sanitizedURL.lastIndexOf("-");
			sanitizedURL.replace(lastIndex, lastIndex + 1, ":");
		}

		StringBuilder replacedURL = new StringBuilder(sanitizedURL.toString().replace("-", "."));
		System.out.println(replacedURL.toString());

		try {
			URL newURL = new URL("http://" + replacedURL.toString());
			return newURL;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	public static String formatDate(Date date) {
		DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
		return dateFormatter.format(date);
	}

	/**
	 * Minutes wrap at each hour and the fraction is truncated, so 3725.9 seconds gives 2 minutes 5
	 * seconds, "02:05".
	 */
	public static String formatDuration(double playerDuration) {
		int duration = (int) playerDuration;
		int minutes = duration % 3600 / 60;
		int seconds = duration % 60;

		return String.format("%02d:%02d", minutes, seconds);
	}

	/**
	 * Handles three cases. A CodedException's own file and line replace the given ones; any other
	 * exception is located at fileName@line; null yields the generic unknown-error text. When
	 * localizing a message throws, the raw message is used.
	 */
	public static String formatError(Context context, Exception exception, String fileName, int line){
		// This is an exact class match, so subclasses of CodedException take the generic branch
		// below.
		if (exception != null && exception.getClass() == CodedException.class) {
			CodedException ppException = (CodedException)exception;
			// With no message, the cause's class name and first stack frame stand in; if the cause
			// has no frames, that text stays empty.
			if (exception.getMessage() == null && exception.getCause()!=null){
				String causeString = "";
				try {
					StackTraceElement firstTrace = exception.getCause().getStackTrace()[0];
					causeString = String.format("%s:%s", exception.getCause().getClass().getSimpleName(), firstTrace.toString());
				} catch (Exception ex){

				}
				return String.format(Locale.US, "%s - (%s - %s@%d)", Localizer.localize("Ups. An unknown error occurred."), causeString, ppException.getFileName(), ppException.getLine());
			} else {
				String exceptionMessage = exception.getMessage();
				try {
					exceptionMessage = Localizer.localizeMessage(exception.getMessage());
				} catch (Exception e){

				}
				return String.format(Locale.US, "%s - (%s@%d)", exceptionMessage, ppException.getFileName(), ppException.getLine());
			}
		} else if (exception != null){
			if (exception.getMessage() != null){
				String exceptionMessage = exception.getMessage();
				try {
					exceptionMessage = Localizer.localizeMessage(exception.getMessage());
				} catch (Exception e){

				}
				return String.format(Locale.US, "%s - (%s@%d)", exceptionMessage, fileName, line);
			} else {
				return String.format(Locale.US, "%s - (%s-%s@%d)", Localizer.localize("Ups. An unknown error occurred."), exception.getClass().getSimpleName(), fileName, line);
			}
		} else
			return String.format(Locale.US, "%s - (%s@%d)", Localizer.localize("Ups. An unknown error occurred."), fileName, line);
	}

	/**
	 * Seconds are cast to long before multiplying, so fractions are dropped. Above four minutes
	 * the result is whole minutes, e.g. 300 s gives "5m"; otherwise it is total seconds, e.g.
	 * 250.7 s gives "250s".
	 */
	public static String formatTimeRemaining(double abTimeRemaining) {
		Calendar cal = Calendar.getInstance();
		Date edited_at = new Date();
		long eta = edited_at.getTime() + (long)abTimeRemaining * 1000;
		Date etaDate = new Date(eta);
		long diff = etaDate.getTime() - edited_at.getTime();
		long diffMinutes = diff / (60 * 1000);
		long diffSeconds = (diff / 1000) % 60;
		if (diffMinutes > 4)
			return String.format("%dm", diffMinutes);
		else
			return String.format("%ds", (diffMinutes * 60 + diffSeconds));
	}

	// Computes the Levenshtein distance between two strings
	public static int levenshteinDistance(String s0, String s1) {
		if (s0 == null || s1 == null) {
			throw new IllegalArgumentException("Strings must not be null");
		}

		// An empty string is as far from the other as that string's length, e.g. "" to "abc" is 3.
		if (s0.length() == 0) {
			return s1.length();
		}
		if (s1.length() == 0) {
			return s0.length();
		}

		// keep the shorter string in s1 so the cost arrays stay small
		if (s0.length() <= s1.length()) {
			String tmp = s0;
			s0 = s1;
			s1 = tmp;
		}

        /*
           Instead of a full matrix, two single-dimensional arrays of length s1.length()+1
           are kept: "p" holds the previous row and "d" the row being computed. After each
           row the two arrays are swapped, so they are reused rather than reallocated.
        */

		int p[] = new int[s1.length() + 1]; // 'previous' cost array, horizontally
		int d[] = new int[s1.length() + 1]; // cost array, horizontally
		int _d[]; // placeholder to assist in swapping p and d

		// indexes into strings s0 and s1
		int i; // iterates through s1
		int j; // iterates through s0

		char t_j; // jth character of s0

		int cost; // cost

		// The first row is the cost of building each prefix of s1 from nothing, one insertion per
		// character.
		for (i = 0; i <= s1.length(); i++) {
			p[i] = i;
		}

		// Each pass fills one row for the next character of s0; for "kitten" and "sitting" the
		// final row ends with 3.
		for (j = 1; j <= s0.length(); j++) {
			t_j = s0.charAt(j - 1);
			d[0] = j;

			for (i = 1; i <= s1.length(); i++) {
				cost = s1.charAt(i - 1) == t_j ? 0 : 1;
				// minimum of cell to the left+1, to the top+1, diagonally left and up +cost
				d[i] = Math.min(Math.min(d[i - 1] + 1, p[i] + 1), p[i - 1] + cost);
			}

			// copy current distance counts to 'previous row' distance counts
			_d = p;
			p = d;
			d = _d;
		}

		// our last action in the above loop was to switch d and p, so p now
		// actually has the most recent cost counts
		return p[s1.length()];
	}

	/**
	 * Differences are counted in whole seconds. Future dates, and dates 31 days old or more, fall
	 * back to the short date format. E.g. 90 minutes ago gives "1 hour ago", 3 hours 20 minutes
	 * gives "3 hours ago", and 10 days gives ceil(10/7) = 2, "2 weeks ago".
	 */
	public static String timeAgo(final Date date) {
		Date now = new Date();
		int diff = (int)((now.getTime() - date.getTime())/1000.0f);

		final int MIN = 60;
		final int HOUR = MIN * 60;
		final int DAY = HOUR * 24;

		int days = diff / DAY;

		if (days < 0 || days >= 31) {
			return formatDate(date);
		}

		if (days == 0) {
			if (diff < MIN) {
				return Localizer.localize("just now");
			} else if (diff < 2 * MIN) {
				return Localizer.localize("1 minute ago");
			} else if (diff < HOUR) {
				return String.format(Localizer.localize("%d minutes ago"), (int)Math.floor(diff / (float) MIN));
			} else if (diff < 2 * HOUR) {
				return Localizer.localize("1 hour ago");
			} else if (diff < DAY) {
				return String.format(Localizer.localize("%d hours ago"), (int)Math.floor(diff / (float) HOUR));
			}
		}

		if (days == 1) {
			return Localizer.localize("yesterday");
		} else if (days < 7) {
			return String.format(Localizer.localize("%d days ago"), days);
		} else if (days < 31) {
			return String.format(Localizer.localize("%d weeks ago"), (int)Math.ceil(days / 7.0f));
		}

		return formatDate(date);
	}

	/**
	 * Returns the map's hash code as text, or an empty string for null; distinct maps can share a
	 * hash code.
	 */
	public static String objectId(PropertyMap propertyMap)
	{
		String instanceId = "";
		if (propertyMap != null)
			instanceId = "" + propertyMap.hashCode();
		return instanceId;
	}

	/**
	 * NEW_TASK lets a non-Activity context start the settings screen, and NO_HISTORY with
	 * EXCLUDE_FROM_RECENTS keeps that screen out of the back stack and the recents list.
	 */
	public static void openAppSettings(Context context)
	{
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

	public static void showMessage(Context context, String message, AlertViewType type){
		// A null fileName makes showMessageWithDetails skip the location suffix, so line -1 is
		// never shown.
		showMessageWithDetails(context, message, null, -1, type);
	}

	public static void showMessageWithDetails(Context context, String message, String fileName, int line, AlertViewType type){
		try
		{
			String formatedError = message;
			if (fileName != null){
				formatedError = String.format(Locale.US, "%s (%s@%d)", message, fileName, line);
			}
			CAAlertView alert = new CAAlertView(context);
			alert.setType(type);
			alert.setMessage(formatedError);
			alert.setPositiveButton(Localizer.localize("OK"), new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{

				}
			});
			alert.show();
		} catch (final Exception ex){
			DebugLog.logDebug("Error showing message dialog.");
		}
	}

	public static void showError(final Context context, final Exception exception, final String fileName, final int line){
		showError(context, exception, fileName, line, null);
	}

	/**
	 * onDismiss, when given, runs after the alert's button is pressed.
	 */
	public static void showError(final Context context, final Exception exception, final String fileName, final int line, final Runnable onDismiss){
		try
		{
			String formatedError = formatError(context, exception, fileName, line);
			CAAlertView alert = new CAAlertView(context);
			alert.setMessage(formatedError);
			alert.setTitle(Localizer.localize("Error"));
			alert.setType(AlertViewType.CAAlertViewTypeError);
			alert.setPositiveButton(Localizer.localize("Dismiss"), new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					if (onDismiss != null) onDismiss.run();

				}
			});

			// Off the main thread the dialog is posted through runOnUiThread, which needs context
			// to be an Activity. Any other context throws here; the exception is caught below, and
			// the logging and reporting that follow are skipped.
			if (Looper.myLooper() == Looper.getMainLooper())
				alert.show();
			else {
				Activity activity = (Activity)context;
				activity.runOnUiThread(alert::show);
			}

			DebugLog.logException(exception);
			// The error is reported under a "fileName-line" key, e.g. "Main-42".
			AnalyticsTracker.getInstance().reportError(String.format(Locale.US, "%s-%d", fileName, line), exception);
		} catch (final Exception ex){
			DebugLog.logDebug("Error showing message dialog.");
		}
	}

	public static void showSimpleError(final Context context, final String message, final Exception exception)
	{
		// A helpLine of -1 means no Help button is added.
		showErrorDialog(context, message, exception, -1);
	}

	public static void showErrorDialog(final Context context, final String message, final Exception exception, final int helpLine){
		try
		{
			String showingMessage = message;
			// A null message falls back to the exception's localized message; when both are null,
			// the dialog has no message.
			if (showingMessage == null && exception != null)
				showingMessage = exception.getLocalizedMessage();

			CAAlertView alert = new CAAlertView(context);
			alert.setType(AlertViewType.CAAlertViewTypeError);
			alert.setMessage(showingMessage);
			alert.setTitle(Localizer.localize("Error"));
			alert.setPositiveButton(Localizer.localize("OK"), new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{

				}
			});

			// The Help button opens the help page for helpLine through FeedbackHelper.
			if (helpLine > 0) {
				alert.setNegativeButton(Localizer.localize("Help"), new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						FeedbackHelper.openHelpPage(context, helpLine);
					}
				});
			}

			alert.show();

			DebugLog.logException(exception);
			// The analytics key is "CAUtil-" followed by the message that was shown.
			AnalyticsTracker.getInstance().reportError(String.format(Locale.US, "%s-%s", "CAUtil", showingMessage), exception);
		} catch (final Exception ex){
			DebugLog.logDebug("Error showing message dialog.");
		}
	}

	/**
	 * Shows a plain informational dialog with a single OK button that only closes it.
	 */
	public static void showRegularAlert(final Context context, final String message){
		try
		{
			CAAlertView alert = new CAAlertView(context);
			alert.setType(AlertViewType.CAAlertViewTypeRegular);
			alert.setMessage(message);
			alert.setPositiveButton(Localizer.localize("OK"), new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{

				}
			});

			alert.show();
		} catch (final Exception ex){
			DebugLog.logDebug("Error showing message dialog.");
		}
	}
}
