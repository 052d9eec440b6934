/*
 * Stand-in offerwall ad server (stubs/server), on 127.0.0.1 for the tests. The real ad service can't be
 * had. It answers api/ads, api/ads/{id}, participate, impression and postbacks from the campaigns,
 * tabs and reward types it holds, and records what it is sent: a participation issues a click key,
 * and a postback is accepted only for a key it issued. img/{name}.png answers a small PNG drawn here.
 */
package vellezo.sdk;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfferwallServerStandIn extends Dispatcher {
    private static OfferwallServerStandIn shared;

    private final MockWebServer server = new MockWebServer();
    private final Map<Integer, JSONObject> ads = new LinkedHashMap<>();
    private final List<JSONObject> tabs = new ArrayList<>();
    private final List<JSONObject> rewardTypes = new ArrayList<>();
    private final Map<String, Integer> clickKeys = new LinkedHashMap<>();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private final List<String> postbacks = new ArrayList<>();
    private long serverTimeOffsetMillis;
    private boolean down;

    private OfferwallServerStandIn() throws IOException {
        server.setDispatcher(this);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    /** One server for the test run: the SDK binds its clients to the URL once. */
    public static synchronized OfferwallServerStandIn shared() throws IOException {
        if (shared == null) {
            shared = new OfferwallServerStandIn();
            System.setProperty(VellezoSdk.SERVER_URL_PROPERTY, shared.server.url("/").toString());
        }
        return shared;
    }

    public synchronized void reset() {
        ads.clear();
        tabs.clear();
        rewardTypes.clear();
        clickKeys.clear();
        requests.clear();
        postbacks.clear();
        serverTimeOffsetMillis = 0;
        down = false;
    }

    /** While down, every request is answered 503, as an overloaded server would. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    public String url() {
        return server.url("/").toString();
    }

    public synchronized void putAd(JSONObject ad) throws Exception {
        ads.put(ad.getInt("id"), ad);
    }

    public synchronized void putTab(JSONObject tab) {
        tabs.add(tab);
    }

    public synchronized void putRewardType(JSONObject type) {
        rewardTypes.add(type);
    }

    /** How far the server's clock runs ahead of this machine's. */
    public synchronized void setServerTimeOffset(long millis) {
        serverTimeOffsetMillis = millis;
    }

    public synchronized List<RecordedRequest> requests(String pathPrefix) {
        List<RecordedRequest> out = new ArrayList<>();
        for (RecordedRequest r : requests) {
            if (r.getPath().startsWith(pathPrefix)) out.add(r);
        }
        return out;
    }

    /** Click keys of the accepted postbacks. */
    public synchronized List<String> postbacks() {
        return new ArrayList<>(postbacks);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        if (down) return new MockResponse().setResponseCode(503);
        try {
            String path = request.getRequestUrl().encodedPath();
            String method = request.getMethod();
            if ("GET".equals(method) && path.equals("/api/ads")) {
                JSONObject body = new JSONObject()
                        .put("ads", new JSONArray(ads.values()))
                        .put("tabs", new JSONArray(tabs))
                        .put("reward_types", new JSONArray(rewardTypes));
                return json(200, body).addHeader("X-Server-Time", time(System.currentTimeMillis() + serverTimeOffsetMillis))
                        .addHeader("X-Expired-At", time(System.currentTimeMillis() + 60_000));
            }
            if ("GET".equals(method) && path.startsWith("/img/")) {
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
                okio.Buffer png = new okio.Buffer();
                javax.imageio.ImageIO.write(image, "png", png.outputStream());
                return new MockResponse().addHeader("Content-Type", "image/png").setBody(png);
            }
            if ("POST".equals(method) && path.equals("/api/ads/impression")) {
                return json(200, new JSONObject());
            }
            if ("POST".equals(method) && path.equals("/api/postbacks/sdk")) {
                String key = new JSONObject(request.getBody().readUtf8()).optString("click_key");
                if (!clickKeys.containsKey(key)) {
                    return json(400, new JSONObject().put("code", 400).put("message", "unknown click key"));
                }
                postbacks.add(key);
                return json(200, new JSONObject());
            }
            if (path.startsWith("/api/ads/")) {
                String[] parts = path.split("/");
                JSONObject ad = ads.get(Integer.parseInt(parts[3]));
                if (ad == null) {
                    return json(404, new JSONObject().put("code", 404).put("message", "no such campaign"));
                }
                if ("GET".equals(method) && parts.length == 4) {
                    return json(200, ad);
                }
                if ("POST".equals(method) && parts.length == 5 && parts[4].equals("participate")) {
                    if (ad.optBoolean("is_completed")) {
                        return json(400, new JSONObject().put("code", 409).put("message", "already participated"));
                    }
                    String key = "ck-" + ad.getInt("id") + "-" + (clickKeys.size() + 1);
                    clickKeys.put(key, ad.getInt("id"));
                    return json(200, new JSONObject()
                            .put("landing_url", ad.optString("landing_url"))
                            .put("click_key", key)
                            .put("complete_delay_time", ad.optLong("complete_delay_time")));
                }
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(millis));
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code)
                .addHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }
}
