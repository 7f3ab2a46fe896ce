/*
 * Sends analytics events and crash reports as JSON to the URL held in the "analyticsUrl" setting.
 * sendEvent asks buildPayload for a payload, then hands it to PayloadSender, which posts it on its
 * own thread. buildPayload merges the event fields, app and device values, and tracking fields
 * into one URL query string, and wraps that string in a "requests" list. saveCrash writes the same
 * payload to a crash_*.log file in the cache directory, and a later configure sends up to three
 * such files. configure must run first: it stores the context and site id, and the lazily cached
 * fields below rely on it.
 */
package analytics;

import app.core.AppUtils;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.PreferenceStore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Single shared tracker. Events are posted to the "analyticsUrl" setting as JSON with a "requests" list holding
 * one query string. Crashes are saved to cache files and sent on a later configure.
 */
public class AnalyticsTracker {

	// constants

	// Default of the "analyticsUrl" setting: this machine, never a fixed outside host.
	private static final String MATOMO_URL = "http://127.0.0.1/matomo.php";

	// members

	private Context context;

	/**
	 * Set by configure and sent as idsite; while it is null, buildPayload returns null.
	 */
	private String siteId;

	/**
	 * This field and the next three are computed once by their getters and then reused for every
	 * payload.
	 */
	private String resolution;

	private String language;

	private String userAgent;

	private String userId;

	private String appName;

	/**
	 * Supplies the rand parameter, a value from 0 to 99999.
	 */
	private final Random random = new Random();

	// construction

	private static AnalyticsTracker instance;

	protected AnalyticsTracker() {
	}

	/**
	 * The object is created on the first call, and every later call returns that same object.
	 */
	public static AnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	// public methods

	public void configure(Context context, String trackingId) {
		init(context, trackingId);
	}

	public void trackScreen(String screenName) {
	}

	public void setCustomDimension(String name, int value) {
	}

	public void setCustomVariable(String name, String value) {
	}

	/**
	 * When throwable is null, or has no message, e_n is left out, and the debug log is attached as
	 * logfile.
	 */
	public void reportError(String error, Throwable throwable) {
		if (throwable != null) {
			sendEvent("Error", error, throwable.getMessage(), Double.NaN, DebugLog.getLog());
		} else {
			sendEvent("Error", error, null, Double.NaN, DebugLog.getLog());
		}
	}

	public void trackEvent(String category, String action, String name) {
		// NaN stands for "no value", so buildPayload leaves e_v out.
		sendEvent(category, action, name, Double.NaN, null);
	}

	public void logEvent(String name) {
		trackEvent("App", name, null);
	}

	/**
	 * value (a count or a product id) goes as the event name.
	 */
	public void logEvent(String name, Object value) {
		// For example, logEvent("Buy", 42) sends action "Buy" with name "42", and a null value
		// becomes the text "null".
		trackEvent("App", name, String.valueOf(value));
	}

	/**
	 * Needs configure first: context gives the cache directory, and if siteId is null the payload
	 * is null and nothing is written.
	 */
	public void saveCrash(Throwable throwable) {
		try {
			String e_n = throwable.getMessage();
			double e_v = Double.NaN;
			String logfile = DebugLog.getLog();
			String content = buildPayload("Error", "Unhandled Exception", e_n, e_v, logfile);
			if (content != null) {
				// A new UUID for each file keeps one crash from overwriting another, and the
				// prefix and suffix match the filter in sendCrashLogs.
				String filename = String.format("crash_%s.log", AppUtils.generateUuid());
				File file = new File(context.getCacheDir(), filename);
				try (FileOutputStream outputStream = new FileOutputStream(file)) {
					outputStream.write(content.getBytes(StandardCharsets.UTF_8));
					outputStream.flush();
					DebugLog.logDebug("File written to: " + file.getAbsolutePath());
				} catch (Exception err) {
					DebugLog.logException(err);
				}
			} else {
				DebugLog.logDebug("No payload found.");
			}
		} catch (Exception err) {
			DebugLog.logException(err);
		}
	}

	// private methods

	private String getTrackingUrl() {
		// The setting is read on each send, so a change takes effect on the next request.
		return PreferenceStore.getInstance().getString("analyticsUrl", MATOMO_URL);
	}

	private void sendCrashLogs() throws MalformedURLException {
		File cacheDir = context.getCacheDir();
		// listFiles returns null if the directory cannot be listed, and then nothing is done.
		File files[] = cacheDir.listFiles();
		if (files != null) {
			// counts the crash logs; those past the third are only deleted
			int fileIndex = 0;
			for (File file : files) {
				if (file.getName().startsWith("crash_") && file.getName().endsWith(".log")) {
					fileIndex++;
					DebugLog.logDebug("Found crash log: " + file.getAbsolutePath());
					// Files are counted in listing order, so with five crash logs the first three
					// are sent and the last two are deleted.
					if(fileIndex < 4) {
						String content = readFile(file);
						// A file that cannot be deleted is neither sent nor removed, so the next
						// configure tries it again.
						if (file.delete()) {
							DebugLog.logDebugFormat("Send crash file:%s", file.getAbsolutePath());
							// A malformed setting throws here, which ends the loop, and init logs
							// the error.
							URL trackingURL = new URL(getTrackingUrl());
							new PayloadSender(trackingURL, content).execute();
						}
					} else {
						if (file.delete()) {
							DebugLog.logDebugFormat("Delete crash file:%s", file.getAbsolutePath());
						}
					}
				}
			}
		}
	}

	private URL buildUrl(HashMap<String, String> params) {
		// Each pair ends with '&', and the substring below drops the last character. For example,
		// {a:"x y"} becomes "?a=x+y&" and then "?a=x+y". Pair order follows HashMap iteration, not
		// the order of insertion.
		StringBuilder urlParamBuilder = new StringBuilder("?");
		for (String key : params.keySet()) {
			String unencodedVal = params.get(key);
			String encodedVal;
			try {
				encodedVal = URLEncoder.encode(unencodedVal, "utf-8");
				urlParamBuilder.append(String.format("%s=%s&", key, encodedVal));
			} catch (UnsupportedEncodingException unsupportedEncodingException) {
				DebugLog.logException(unsupportedEncodingException);

			}

		}
		String urlParams = urlParamBuilder
				.substring(0, urlParamBuilder.length() - 1);

		URL trackingURL = null;
		try {
			URL baseUrl = new URL(getTrackingUrl());
			// Resolving the relative "?..." against the base URL keeps its scheme, host and path
			// and only swaps the query; on a malformed URL this method returns null.
			trackingURL = new URL(baseUrl, urlParams);
		} catch (MalformedURLException e) {
			DebugLog.logDebug("Failed to generate a valid GA url.");
		}
		return trackingURL;
	}

	private String getAppName() {
		if (this.appName == null) {
			ApplicationInfo applicationInfo = this.context.getApplicationInfo();
			int stringId = applicationInfo.labelRes;
			// A labelRes of 0 means the label is not a resource, so the non-localized label is
			// used.
			this.appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : this.context.getString(stringId);
		}
		return appName;
	}

	private String getAppVersion() {
		return "25.12.8582";
	}

	private String getResolution() {
		if (this.resolution == null) {
			// Locale.US keeps the digits ASCII whatever the device locale, giving a value such as
			// "1080x1920".
			this.resolution = String.format(
					Locale.US,
					"%dx%d",
					Resources.getSystem().getDisplayMetrics().widthPixels,
					Resources.getSystem().getDisplayMetrics().heightPixels
			);
		}
		return this.resolution;
	}

	private String getUserId() {
		if (this.userId == null) {
			// The id is stored in preferences, so the device sends the same _id across launches;
			// on first use a UUID is created and saved.
			this.userId = PreferenceStore.getInstance().getString("caanalytics.uniqueUserIdentifier");
			if (this.userId == null) {
				this.userId = AppUtils.generateUuid();
				DebugLog.logDebugFormat("New GA user with identifier: %s", this.userId);
				PreferenceStore.getInstance().putString("caanalytics.uniqueUserIdentifier", this.userId);
			}
		}
		return this.userId;
	}

	private String getUserAgent() {
		if (this.userAgent == null) {
			String androidOS = Build.VERSION.RELEASE;
			String deviceModel = DeviceInfo.getDeviceName();
			// The OS release and device name are filled into a fixed template.
			this.userAgent = "Mozilla/5.0 (Linux; Android " + androidOS + "; " + deviceModel + " Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36";
		}
		return this.userAgent;
	}

	private String getLanguage() {
		if (this.language == null) {
			// This gives the language's display name, such as "English", not a language code.
			this.language = Locale.getDefault().getDisplayLanguage();
		}
		return this.language;
	}

	private void init(Context context, String trackingId) {
		// Later calls to getAppName, saveCrash and sendCrashLogs read this context.
		this.context = context;
		this.siteId = trackingId;
		// Errors are logged, so sending crash files never makes configure throw.
		try {
			sendCrashLogs();
		} catch (Exception err) {
			DebugLog.logException(err);
		}
	}

	/**
	 * Each line is rejoined with "\n", so the result ends with a newline. If a read fails, it
	 * returns whatever was read so far, which may be empty.
	 */
	public static String readFile(File logFile) {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(logFile));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
		} catch (Exception err) {
			DebugLog.logException(err);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception err) {
					DebugLog.logException(err);
				}
			}
		}
		return builder.toString();
	}

	private String buildPayload(String e_c, String e_a, String e_n, Double e_v, String logfile) {

		// When this returns null, saveCrash writes nothing.
		if (siteId == null) {
			DebugLog.logDebug("You must set your tracker ID with configureTrackerWithID()");
			return null;
		}

		HashMap<String, String> category_params = new HashMap<>();
		category_params.put("e_c", e_c);
		category_params.put("e_a", e_a);
		if (e_n != null) {
			category_params.put("e_n", e_n);
		}
		// Both null and NaN leave e_v out; for example, 3.0 is sent as "3.0".
		if (e_v != null && !e_v.isNaN()) {
			category_params.put("e_v", e_v + "");
		}
		if (logfile != null) {
			category_params.put("logfile", logfile);
		}

		HashMap<String, String> cvar_params = new HashMap<>();
		cvar_params.put("av", getAppVersion());
		cvar_params.put("an", getAppName());
		cvar_params.put("os", String.valueOf(Build.VERSION.SDK_INT));
		cvar_params.put("dv", Build.MANUFACTURER);
		// Builds JSON text by hand, numbering entries from 1 in HashMap order, for example
		// {"1":["os","34"],"2":[...]}. A comma goes only between entries.
		StringBuilder cvar_order = new StringBuilder("{");
		int key_order_index = 0;
		for (String key : cvar_params.keySet()) {
			String val = cvar_params.get(key);
			key_order_index++;
			cvar_order.append("\"" + key_order_index + "\":[\"" + key + "\",\"" + val + "\"]");
			if (key_order_index < cvar_params.keySet().size()) {
				cvar_order.append(",");
			}
		}
		cvar_order.append("}");

		HashMap<String, String> required_params = new HashMap<>();
		required_params.put("idsite", siteId);
		required_params.put("_id", getUserId());
		required_params.put("ua", getUserAgent());
		required_params.put("lang", getLanguage());
		required_params.put("res", getResolution());
		required_params.put("rec", "1");
		required_params.put("rand", String.valueOf(this.random.nextInt(100000)));
		required_params.put("_cvar", cvar_order.toString());

		// Required fields are added last, so they would win on a key clash, but the two sets of
		// keys do not overlap.
		HashMap<String, String> allParams = new HashMap<>();
		allParams.putAll(category_params);
		allParams.putAll(required_params);
		// getQuery drops the leading "?", and it is added back when the request list is built.
		String req = buildUrl(allParams).getQuery();


		HashMap<String, Object> params = new HashMap<>();
		List<String> requestsArray = new ArrayList<>();
		requestsArray.add("?" + req);
		params.put("requests", requestsArray);
		// The list becomes a JSON array, giving {"requests":["?idsite=...&..."]}.
		JSONObject jsonObject = new JSONObject(params);
		return jsonObject.toString();
	}

	private void sendPayload(URL trackingUrl, String payload) {
		new PayloadSender(trackingUrl, payload).execute();
	}

	private void sendEvent(String e_c, String e_a, String e_n, Double e_v, String logfile) {

		try {
			String payload = buildPayload(e_c, e_a, e_n, e_v, logfile);
			URL trackingURL = new URL(getTrackingUrl());
			sendPayload(trackingURL, payload);
		} catch (Exception err) {
			DebugLog.logException(err);
		}
	}

	// Sender

	static class PayloadSender extends Thread {

		private final URL url;

		private final String payload;

		public PayloadSender(URL url, String payload) {
			this.url = url;
			this.payload = payload;
		}

		/**
		 * start runs run on a new thread, so the caller is not blocked; a Thread can be started
		 * only once, so each sender posts only once.
		 */
		public void execute() {
			start();
		}

		@Override
		public void run() {
			try {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Timeouts are in milliseconds: 10 seconds to read and 15 seconds to connect.
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("charset", "utf-8");
				// Needed before getOutputStream so the request can carry a body.
				connection.setDoOutput(true);
				connection.connect();

				// Send payload
				try (BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)
				)) {
					writer.write(payload);
					writer.flush();
				} catch (Exception err) {
					DebugLog.logException(err);
				}

				// Check result
				int statusCode = connection.getResponseCode();
				// getResponseCode waits for the server's reply. Only 200 counts as success; any
				// other code is logged and nothing is retried.
				if (statusCode == 200) {
					DebugLog.logDebug("Successfully send.");
				} else {
					DebugLog.logDebugFormat("Error sending event: %d", statusCode);
				}
				connection.disconnect();

			} catch (Exception err) {
				// Any failure is logged and the payload is dropped.
				DebugLog.logException(err);
			}
		}

	}



}
