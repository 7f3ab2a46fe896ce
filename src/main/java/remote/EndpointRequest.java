/*
 * Issues a GET to a named endpoint with a query string, reusing the base class's JSON fetch and
 * callback handling.
 */
package remote;

import app.camera.remote.RemoteCameraCapture;

public class EndpointRequest extends RemoteRequest {

    private final String endpoint;
    private final String query;

    public EndpointRequest(
            RemoteCameraCapture device,
            String baseUrl,
            String endpoint,
            String query,
            CommandCallback listener
    ) {
        super(device, baseUrl, listener);
        this.endpoint = endpoint;
        this.query = query;
    }

    @Override
    public String getType() {
        return endpoint;
    }

    @Override
    protected String getParams() {
        // sendRequest joins this into baseUrl/endpoint?query: endpoint status and query a=1 give
        // baseUrl + "/status?a=1". An empty query still leaves the trailing question mark.
        return String.format("%s?%s", endpoint, query);
    }
}
