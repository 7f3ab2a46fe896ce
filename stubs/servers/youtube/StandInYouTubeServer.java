package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the YouTube Data API service (not app code): a small HTTP server on 127.0.0.1 that
 * answers the channel list with the one channel that its starter gives and accepts a resumable
 * video upload (the metadata POST, then the media PUT), keeping the metadata JSON and the media
 * bytes it received and answering with the inserted video. Its root URL is what the
 * "youtubeRootUrl" setting points at.
 */
public class StandInYouTubeServer {

    private final HttpServer server;
    /** Metadata JSON of the last upload (snippet and status as the client sent them). */
    public volatile String uploadedMetadata;
    /** Media bytes of the last upload. */
    public volatile byte[] uploadedMedia;

    /** Serves the channel channelId titled channelTitle (plain text, put into the JSON as it is). */
    public StandInYouTubeServer(String channelId, String channelTitle) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Unlike the real YouTube Data API, this ignores the query parameters and any
        // authorization and always answers with the one channel.
        server.createContext("/youtube/v3/channels", exchange -> reply(exchange, 200,
                "{\"items\":[{\"id\":\"" + channelId + "\",\"snippet\":{\"title\":\"" + channelTitle + "\","
                        + "\"thumbnails\":{\"default\":{\"url\":\"" + rootUrl() + "thumb.png\"}}}}]}"));
        // Every request here counts as the upload's metadata step, whatever its method or query,
        // and the session is always the same fixed path, where the real API hands out a new
        // session URI per upload.
        server.createContext("/upload/youtube/v3/videos", exchange -> {
            uploadedMetadata = new String(body(exchange), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Location", rootUrl() + "upload/session/1");
            reply(exchange, 200, "");
        });
        server.createContext("/upload/session/1", exchange -> {
            uploadedMedia = body(exchange);
            String meta = uploadedMetadata == null ? "{}" : uploadedMetadata;
            // The video id is always "standin-video", where the real API gives each inserted video
            // a new id.
            reply(exchange, 200, "{\"id\":\"standin-video\",\"statistics\":{\"viewCount\":\"0\"}"
                    + (meta.length() > 2 ? "," : "") + meta.substring(1));
        });
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The request body, unzipped where the client sent it gzip-encoded. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        return readAll("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
