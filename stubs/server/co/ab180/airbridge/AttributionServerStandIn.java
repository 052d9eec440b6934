/*
 * Stand-in attribution server (stubs/server), on 127.0.0.1 for the tests. The real install-attribution
 * service can't be had. It keeps what the SDK sends (installs, push tokens, events) and answers from
 * the tracking links it holds: resolving a link for a device records that device's click, and the
 * device's attribution is the campaign of that click (a waiting attribution request gets it as soon as
 * the click arrives, or 204 when its timeout passes).
 */
package co.ab180.airbridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class AttributionServerStandIn {
    private final HttpServer server;
    private final Map<String, JSONObject> campaigns = new HashMap<>();
    private final Map<String, JSONObject> attributions = new HashMap<>();
    private final List<JSONObject> installs = new ArrayList<>();
    private final List<JSONObject> pushTokens = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();

    public AttributionServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/sdk/install", ex -> record(ex, installs));
        server.createContext("/sdk/push-token", ex -> record(ex, pushTokens));
        server.createContext("/sdk/events", ex -> record(ex, events));
        server.createContext("/sdk/deeplink", this::deeplink);
        server.createContext("/sdk/attribution", this::attribution);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A tracking link of a campaign and the deep link it opens. */
    public synchronized void addTrackingLink(String trackingLink, String deeplink, String channel, String campaign) {
        JSONObject json = new JSONObject();
        try {
            json.put("deeplink", deeplink).put("channel", channel).put("campaign", campaign);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        campaigns.put(trackingLink, json);
    }

    public synchronized List<JSONObject> installs() {
        return new ArrayList<>(installs);
    }

    public synchronized List<JSONObject> pushTokens() {
        return new ArrayList<>(pushTokens);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    private void record(HttpExchange ex, List<JSONObject> into) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                into.add(body);
            }
            answer(ex, 200, "{}");
        } catch (Exception e) {
            answer(ex, 400, "{}");
        }
    }

    private void deeplink(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex);
        JSONObject campaign;
        synchronized (this) {
            campaign = campaigns.get(query.get("url"));
            if (campaign != null) {
                attributions.put(query.get("device_uuid"), campaign);
                notifyAll();
            }
        }
        if (campaign == null) {
            answer(ex, 404, "{}");
        } else {
            answer(ex, 200, "{\"deeplink\":" + JSONObject.quote(campaign.optString("deeplink")) + "}");
        }
    }

    private void attribution(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex);
        String device = query.get("device_uuid");
        long deadline = System.currentTimeMillis() + Long.parseLong(query.getOrDefault("timeout", "0"));
        JSONObject result;
        synchronized (this) {
            while ((result = attributions.get(device)) == null && System.currentTimeMillis() < deadline) {
                try {
                    wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (result == null) {
            answer(ex, 204, null);
        } else {
            answer(ex, 200, result.toString());
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body == null ? -1 : bytes.length);
        if (body != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }
}
