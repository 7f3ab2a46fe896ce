/*
 * Logging helpers that write each message to logcat under the shared tag. Each message is also
 * appended, with a newline, to a LogBuffer built with 50, and getLog returns that buffer's text.
 */
package app.core;

import android.util.Log;

/*
 * DebugLog Class
 *
 * Helper class for debugging purposes
 *
 */
public abstract class DebugLog {

	final static LogBuffer buffer = new LogBuffer(50);

	public static String tag = "DLog";

	public static void logDebug(String message) {
		Log.d(tag, appendToBuffer(message));
	}

	public static void log(String message) {
		logDebug(message);
	}

	/**
	 * A format without any % (a tag or plain text) keeps its arguments by appending them.
	 */
	public static void logDebugFormat(String format, Object... args) {
		// E.g. format "Saved" with the arguments 3 and "a" becomes "Saved %s %s", which is logged
		// as "Saved 3 a".
		if (args.length > 0 && !format.contains("%")) {
			format += " %s".repeat(args.length);
		}
		// With no arguments the format is logged as it is, so a literal % needs no escaping.
		Log.d(tag, appendToBuffer(args.length == 0 ? format : String.format(format, args)));
	}

	public static void logf(String format, Object... args) {
		logDebugFormat(format, args);
	}

	public static void logErrorFormat(String format, Object... args) {
		Log.e(tag, appendToBuffer(args.length == 0 ? format : String.format(format, args)));
	}

	public static void logException(Throwable throwable) {
		Log.e(tag, appendToBuffer(Log.getStackTraceString(throwable)));
	}

	public static String getLog() {
		return buffer.toString();
	}

	private static String appendToBuffer(String message) {
		buffer.append(message + "\n");
		return message;
	}

}
