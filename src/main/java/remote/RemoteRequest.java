/*
 * Builds a URL from the base URL and a parameter string and fetches it with 3-second connect and
 * read timeouts. It parses the body as a JSON object and reports that object's text to the
 * callback. process calls getParams, which subclasses override, and then sendRequest. Any
 * exception, including a body that is not a JSON object, is logged, reported as a null result, and
 * makes process return false.
 */
package remote;

import app.camera.CameraCommand;
import app.camera.remote.RemoteCameraCapture;
import app.core.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for commands that do one blocking HTTP GET against the device when process runs and report
 * the outcome through a CommandCallback.
 */
public abstract class RemoteRequest extends CameraCommand {

    protected RemoteCameraCapture device;
    protected String baseUrl;
    protected CommandCallback listener;
    /**
     * Empty by default, so a subclass that does not override getParams requests baseUrl followed
     * by a lone slash.
     */
    protected String params = "";

    public RemoteRequest(
            RemoteCameraCapture device,
            String baseUrl,
            CommandCallback listener
    ) {
        this.device = device;
        this.baseUrl = baseUrl;
        this.listener = listener;
    }

    /**
     * Reads one character at a time until the reader reports end of stream with -1, so the whole
     * body is held in memory.
     */
    private static String readText(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();

        while (true) {
            int data = reader.read();
            if (data == -1) {
                return builder.toString();
            }
            builder.append((char) data);
        }
    }

    private static JSONObject fetchJson(String urlText) throws IOException, JSONException {
        URL url = new URL(urlText);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        InputStream inputStream = connection.getInputStream();
        Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        // The JSONObject constructor throws JSONException when the body is not a JSON object, such
        // as an array or an HTML page. sendRequest turns that into a null result.
        return new JSONObject(readText(new BufferedReader(reader)));
    }

    @Override
    public boolean process() {
        return sendRequest(getParams());
    }

    @Override
    public boolean isQueueable() {
        return super.isQueueable();
    }

    protected String getParams() {
        return params;
    }

    protected boolean sendRequest(String params) {
        try {
            // A slash is always inserted here, so params that start with a slash produce a double
            // slash in the URL.
            JSONObject jsonObject = fetchJson(baseUrl + "/" + params);
            if (listener != null) {
                // The listener gets the parsed object serialized again, not the raw response text,
                // so whitespace and key order may differ from the response.
                listener.onResult(jsonObject.toString());
            }
            return true;
        } catch (Exception e) {
            DebugLog.logException(e);
            if (listener != null) {
                listener.onResult(null);
            }
            return false;
        }
    }
}
