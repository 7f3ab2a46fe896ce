/*
 * Runs an HTTP server on the loopback address at a port the system picks, and sends every path to
 * one synchronized handler. Each request's query is kept per endpoint. For a setting endpoint, the
 * text after the first '=' is parsed into the matching status entry. Any endpoint other than
 * capture or preview answers with the whole status map written as JSON.
 */
package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a remote camera device (not app code): a small HTTP server on 127.0.0.1 answering
 * the endpoints RemoteCameraCapture calls. /capture and /preview return the input picture (JPEG
 * bytes); the setting endpoints store their value in the status JSON that every other endpoint
 * returns, so a client sees what it set.
 */
public class StandInRemoteCamera {

    private final HttpServer server;
    private final byte[] picture;
    private final Map<String, Object> status = new LinkedHashMap<>();
    /** Last query received per endpoint. */
    public final Map<String, String> lastQuery = new LinkedHashMap<>();

    public StandInRemoteCamera(byte[] jpegPicture) throws IOException {
        picture = jpegPicture;
        status.put("AVCaptureDevicePosition", 1);
        status.put("numberOfAvailableCaptureDevices", 1);
        status.put("currentCaptureDeviceNumber", 0);
        status.put("AVCaptureFocusMode", 2);
        status.put("AVCaptureExposureMode", 2);
        status.put("AVCaptureWhiteBalanceMode", 2);
        status.put("minISO", 50);
        status.put("maxISO", 1600);
        status.put("currentISO", 100.0);
        status.put("minExposureDuration", 0.001);
        status.put("maxExposureDuration", 0.5);
        status.put("currentExposureDuration", 0.01);
        status.put("minExposureTargetBias", -2.0);
        status.put("maxExposureTargetBias", 2.0);
        status.put("exposureTargetBias", 0.0);
        status.put("currentZoomFactor", 1.0);
        status.put("maxZoomFactor", 4.0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Address of this camera, e.g. http://127.0.0.1:4711 */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Object getStatus(String key) {
        return status.get(key);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getQuery();
        lastQuery.put(endpoint, query);
        String value = query != null && query.contains("=") ? query.substring(query.indexOf('=') + 1) : null;
        switch (endpoint) {
            case "capture":
            case "preview":
                reply(exchange, "image/jpeg", picture);
                return;
            case "changeExposureTargetBiasTo": status.put("exposureTargetBias", Double.parseDouble(value)); break;
            case "setExposureDuration": status.put("currentExposureDuration", Double.parseDouble(value)); break;
            case "setISO": status.put("currentISO", Double.parseDouble(value)); break;
            case "setZoomFactor": status.put("currentZoomFactor", Double.parseDouble(value)); break;
            case "exposuremode": status.put("AVCaptureExposureMode", Integer.parseInt(value)); break;
            case "focusmode": status.put("AVCaptureFocusMode", Integer.parseInt(value)); break;
            case "whitebalancemode": status.put("AVCaptureWhiteBalanceMode", Integer.parseInt(value)); break;
            default: break;
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> e : status.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":").append(e.getValue());
        }
        reply(exchange, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
