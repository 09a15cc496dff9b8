package kd.bos.bd.ctsy;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Another tenant's server, on 127.0.0.1 at a free port: answers the token call of CtsyUtils.getAccessToken
 * ({"data":{"access_token":"token-<client_id>"}}, or no token when refusing) and any /kapi/v2/ctsy/ call
 * ({"status":true}), and keeps every call it got.
 */
public final class TenantServer implements AutoCloseable {

    /** A call: its path, its accesstoken header and its JSON body. */
    public record Call(String path, String token, JSONObject body) {

        public JSONObject param() {
            return body.getJSONObject("paramMap");
        }
    }

    private final HttpServer server;
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    public volatile boolean refuseTokens;

    public TenantServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Points the server address of the tenant (ctsy_tenant number) at this server. */
    public TenantServer serve(String tenantNumber) {
        DB.execute(DBRoute.base, "UPDATE T_CTSY_TENANT SET FSERVERIP = ?, FSERVERPORT = ? WHERE FNUMBER = ?",
                new Object[] {"http://127.0.0.1", String.valueOf(server.getAddress().getPort()), tenantNumber});
        return this;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        calls.add(new Call(path, exchange.getRequestHeaders().getFirst("accesstoken"), body));
        String answer = "{\"status\":true}";
        if (path.endsWith("/kapi/token")) {
            String client = body.getString("client_id");
            answer = refuseTokens || client == null ? "{\"status\":false,\"message\":\"invalid client\"}"
                    : "{\"status\":true,\"data\":{\"access_token\":\"token-" + client + "\"}}";
        }
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public List<Call> calls() {
        return calls;
    }

    /** The first call whose path ends with suffix, waiting for it up to ten seconds. */
    public Call await(String suffix) {
        until(() -> calls.stream().anyMatch(c -> c.path().endsWith(suffix)));
        return calls.stream().filter(c -> c.path().endsWith(suffix)).findFirst().orElseThrow();
    }

    /** Waits up to ten seconds for condition (work handed to another thread). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
