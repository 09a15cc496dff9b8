// Stand-in for the host platform: HTTP POST of a JSON body with the JDK HttpClient, returning the response body.
package kd.bos.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public final class HttpClientUtils {

    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 30000;

    private HttpClientUtils() {
    }

    public static String postjson(String url, Map<String, String> headers, String body) throws IOException {
        return postjson(url, headers, body, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    /**
     * Posts body (JSON, UTF-8) to url with the headers; timeouts in milliseconds. Returns the response body whatever
     * the status; an IOException when no response comes.
     */
    public static String postjson(String url, Map<String, String> headers, String body, int connectionTimeout,
            int readTimeout) throws IOException {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(Math.max(1, connectionTimeout)))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(Math.max(1, readTimeout)))
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
        boolean contentType = false;
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() == null || h.getValue() == null) {
                    continue;
                }
                contentType |= "content-type".equalsIgnoreCase(h.getKey());
                request.header(h.getKey(), h.getValue());
            }
        }
        if (!contentType) {
            request.header("Content-Type", "application/json;charset=UTF-8");
        }
        try {
            HttpResponse<String> response = client.send(request.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return response.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while posting to " + url, e);
        }
    }
}
