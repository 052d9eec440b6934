package sk.com.talsavia.shop;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the shop's web and app-API server (the one the app's Api.ApiList service calls), run
 * on 127.0.0.1. It answers from the data it holds: members and their web sessions (cookie
 * "SESSION"), registered devices, push settings per member, the latest app version and the next
 * splash screen with its image file, and the sign-in client settings. Paths follow Api.ApiList and
 * AppConstants.serverCheckPath.
 */
public class ShopServer {
    public static final String SESSION_COOKIE = "SESSION";

    /** A shop member. */
    public static class Member {
        public final String memId;
        public final String custName;
        public boolean autoLogin;
        public boolean sns;
        /** Push settings: null until the member saved them once (then newCustomerYn is "0"). */
        public Map<String, String> push;
        /** The member's sign-in (T-ID) account, handed out with the sign-in client settings. */
        public String tidLoginId;
        /** What the member's device sent through initDevice / initDevice2 (pushYn, nightYn, ...), kept field by field. */
        public final Map<String, String> device = new HashMap<>();

        Member(String memId, String custName) {
            this.memId = memId;
            this.custName = custName;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final Map<String, Member> sessions = new ConcurrentHashMap<>();
    /** Registered devices by device id: the fields of the last initDevice call. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public volatile String latestVersion = "1.0";
    public volatile String splashTexts = "";
    public volatile String splashTextColor = "BLACK";
    public volatile String splashImagePath = "/files/splash/";
    public volatile String splashImageName;
    public volatile String splashDefaultYn = "0";
    /** The sign-in client the shop is registered as (tidClientSecret hands it out). */
    public volatile String tidClientId = "shop-client";
    public volatile String tidClientSecret = "shop-secret";

    /** Paths of the requests received since the last reset, in order. */
    public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    private static ShopServer shared;

    /**
     * One started server per class loader: the app's API clients keep the first base URL they are
     * built with, so every test of a run talks to the same server (reset() clears its data).
     */
    public static synchronized ShopServer shared() throws IOException {
        if (shared == null) {
            shared = new ShopServer();
            shared.start();
        }
        shared.reset();
        return shared;
    }

    /** Forgets members, sessions, devices, files and requests; the version and splash go back to their defaults. */
    public void reset() {
        members.clear();
        sessions.clear();
        devices.clear();
        files.clear();
        requests.clear();
        latestVersion = "1.0";
        splashTexts = "";
        splashTextColor = "BLACK";
        splashImageName = null;
        splashDefaultYn = "0";
    }

    /** Waits up to timeoutMs for a request to path (without query); true when it came. */
    public boolean awaitRequest(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (requests.contains(path)) return true;
            Thread.sleep(10);
        }
        return false;
    }

    public ShopServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    /** Starts on 127.0.0.1; returns the base URL (scheme, host and port, no trailing slash). */
    public String start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public MockWebServer mockWebServer() {
        return server;
    }

    public Member addMember(String memId, String custName) {
        Member m = new Member(memId, custName);
        members.put(memId, m);
        return m;
    }

    /** Opens a web session for the member; returns the session cookie value. */
    public String signIn(String memId) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, members.get(memId));
        return sid;
    }

    /** Puts the next splash screen: texts joined by "||" and an image file served under splashImagePath. */
    public void setSplash(String texts, String color, String imageName, byte[] image) {
        splashTexts = texts;
        splashTextColor = color;
        splashImageName = imageName;
        if (imageName != null) files.put(splashImagePath + imageName, image);
    }

    private Member member(RecordedRequest request) {
        String cookies = request.getHeader("Cookie");
        if (cookies == null) return null;
        for (String part : cookies.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) return sessions.get(kv[1]);
        }
        return null;
    }

    private Map<String, String> form(RecordedRequest request) {
        Map<String, String> out = new LinkedHashMap<>();
        String body = request.getBody().clone().readUtf8();
        if (body.isEmpty()) return out;
        HttpUrl parsed = HttpUrl.get("http://x/?" + body);
        for (String name : parsed.queryParameterNames()) out.put(name, parsed.queryParameter(name));
        return out;
    }

    private MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        requests.add(path);
        Member member = member(request);
        Map<String, Object> reply = new LinkedHashMap<>();
        switch (path) {
            case "/common/serverCheck":
                return new MockResponse().setBody("OK");
            case "/app/api/version":
                reply.put("version", latestVersion);
                return json(reply);
            case "/app/api/initDevice":
            case "/app/api/initDevice2": {
                Map<String, String> f = form(request);
                if (member != null) member.device.putAll(f);
                devices.put(f.get("deviceId"), f);
                reply.put("code", 200);
                return json(reply);
            }
            case "/app/api/loginStatus":
                reply.put("loginYn", member == null ? 0 : 1);
                reply.put("autoLoginYn", member != null && member.autoLogin ? 1 : 0);
                reply.put("snsLoginYn", member != null && member.sns ? "1" : "0");
                if (member != null) {
                    reply.put("memId", member.memId);
                    reply.put("custName", member.custName);
                }
                return json(reply);
            case "/app/api/logout":
                sessions.values().remove(member);
                reply.put("code", 200);
                return json(reply);
            case "/app/api/pushInfoDevice":
                if (member == null) {
                    reply.put("code", 401);
                    return json(reply);
                }
                if ("POST".equals(request.getMethod())) {
                    if (member.push == null) member.push = new HashMap<>();
                    member.push.put("ALARM_PUSH_YN", form(request).get("agreeYn"));
                    reply.put("code", 200);
                    return json(reply);
                }
                reply.put("code", 200);
                reply.put("newCustomerYn", member.push == null ? "1" : "0");
                reply.put("EVENT_PUSH_YN", member.device.get("pushYn"));
                reply.put("NIGHT_PUSH_YN", member.device.get("nightYn"));
                if (member.push != null) reply.putAll(member.push);
                return json(reply);
            case "/app/api/pushLiveDevice":
                if (member != null) {
                    if (member.push == null) member.push = new HashMap<>();
                    member.push.put("LIVE_PUSH_YN", form(request).get("agreeYn"));
                }
                reply.put("code", member == null ? 401 : 200);
                return json(reply);
            case "/app/api/tidClientSecret":
                reply.put("clientId", tidClientId);
                reply.put("clientSecret", tidClientSecret);
                reply.put("returnUri", baseUrl() + "/tid/callback");
                reply.put("state", UUID.randomUUID().toString());
                reply.put("nonce", UUID.randomUUID().toString());
                reply.put("chnl_q", "app-" + url.queryParameter("deviceId"));
                if (member != null) reply.put("loginId", member.tidLoginId);
                return json(reply);
            case "/app/api/splash": {
                reply.put("textContents", splashTexts);
                reply.put("textColor", splashTextColor);
                reply.put("imageName", splashImageName);
                reply.put("imagePath", splashImagePath);
                byte[] image = splashImageName == null ? null : files.get(splashImagePath + splashImageName);
                reply.put("imageSize", String.valueOf(image == null ? 0 : image.length));
                reply.put("defaultYn", splashDefaultYn);
                return json(reply);
            }
            default:
                byte[] file = files.get(path);
                if (file != null) {
                    return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                            .setBody(new Buffer().write(file));
                }
                return new MockResponse().setResponseCode(404);
        }
    }
}
