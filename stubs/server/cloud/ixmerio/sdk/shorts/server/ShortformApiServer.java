/*
 * Stand-in for the short-form video API and its config files, run on 127.0.0.1 for tests. It keeps
 * a catalog of shorts in memory (tests add them), answers collection/ids/related queries by
 * filtering and paging that catalog, issues upload sessions, takes uploads and new shorts into the
 * catalog, and records every event trace it receives. Requests with an access key it was not
 * given are refused.
 */
package cloud.ixmerio.sdk.shorts.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class ShortformApiServer extends Dispatcher implements AutoCloseable {

    /** One received request: method, path (with query) and body. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private static final Pattern SDK_PATH = Pattern.compile("^/sdk/v1/([^/]+)/(shortform(?:/[a-z]+)?|video/edit/filters)$");
    private static final Pattern CONFIG_PATH = Pattern.compile("^/([^/]+)/(hosts\\.json|sdk_shorts_settings\\.json)$");
    private static final Pattern TRACE_PATH = Pattern.compile("^/v[12]/([^/]+)/(shortform/eventTrace|campaign/eventTrace|conversion/event)$");

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final Set<String> accessKeys = new HashSet<>();
    private final Map<String, JsonObject> catalog = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Set<String>> collections = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<JsonObject> filters = new CopyOnWriteArrayList<>();
    private final Set<String> sessionSecrets = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final List<JsonObject> traces = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    public ShortformApiServer(String... acceptedAccessKeys) throws IOException {
        accessKeys.addAll(Arrays.asList(acceptedAccessKeys));
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** http://127.0.0.1:port, with no trailing slash. */
    public String baseUrl() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    /** Adds a video short (one NORMAL card) to the catalog and to the given collection, if any. */
    public synchronized JsonObject addShorts(String shortsId, String collectionId, List<String> tags, String title) {
        JsonObject card = new JsonObject();
        card.addProperty("playerType", "NORMAL");
        card.addProperty("cardType", "VIDEO");
        card.addProperty("duration", 15000);
        card.addProperty("videoId", "video-" + shortsId);
        card.addProperty("videoUrl", baseUrl() + "/media/" + shortsId + ".mp4");
        card.addProperty("previewVideoUrl", baseUrl() + "/media/" + shortsId + "-preview.mp4");
        card.addProperty("screenshotUrl", baseUrl() + "/media/" + shortsId + ".jpg");
        card.addProperty("width", 720);
        card.addProperty("height", 1280);
        JsonArray cards = new JsonArray();
        cards.add(card);
        JsonObject detail = new JsonObject();
        detail.addProperty("title", title);
        detail.add("tags", gson.toJsonTree(tags));
        detail.add("products", new JsonArray());
        detail.addProperty("productCount", 0);
        JsonObject shorts = new JsonObject();
        shorts.addProperty("shortsId", shortsId);
        shorts.addProperty("srn", "srn:shorts:" + shortsId);
        shorts.addProperty("shortsType", "NORMAL");
        shorts.add("cards", cards);
        shorts.add("shortsDetail", detail);
        JsonObject activity = new JsonObject();
        activity.addProperty("viewCount", 0);
        shorts.add("activity", activity);
        catalog.put(shortsId, shorts);
        if (collectionId != null) {
            collections.computeIfAbsent(collectionId, k -> Collections.synchronizedSet(new java.util.LinkedHashSet<>())).add(shortsId);
        }
        return shorts;
    }

    /** Adds an entry to the video-edit filter list. */
    public void addFilter(String type, String title, String content) {
        JsonObject f = new JsonObject();
        f.addProperty("type", type);
        f.addProperty("title", title);
        f.addProperty("content", content);
        filters.add(f);
    }

    public List<Received> received() {
        return received;
    }

    /** Event trace bodies received, in order. */
    public List<JsonObject> traces() {
        return traces;
    }

    public byte[] upload(String videoId) {
        return uploads.get(videoId);
    }

    public JsonObject shorts(String shortsId) {
        return catalog.get(shortsId);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        byte[] bytes = request.getBody().readByteArray();
        String body = new String(bytes, StandardCharsets.UTF_8);
        String full = request.getPath();
        received.add(new Received(request.getMethod(), full, body));
        String path = full.contains("?") ? full.substring(0, full.indexOf('?')) : full;
        Map<String, String> query = query(full);
        try {
            Matcher m = CONFIG_PATH.matcher(path);
            if (m.matches() && "GET".equals(request.getMethod())) {
                if (!accessKeys.contains(m.group(1))) return error(404, "no config for this access key");
                return json(200, "hosts.json".equals(m.group(2)) ? hosts() : settings());
            }
            m = TRACE_PATH.matcher(path);
            if (m.matches() && "POST".equals(request.getMethod())) {
                if (!accessKeys.contains(m.group(1))) return error(401, "unknown access key");
                traces.add(JsonParser.parseString(body).getAsJsonObject());
                return json(200, new JsonObject());
            }
            if ("/upload".equals(path) && "POST".equals(request.getMethod())) {
                return upload(request.getHeader("Content-Type"), new String(bytes, StandardCharsets.ISO_8859_1));
            }
            m = SDK_PATH.matcher(path);
            if (!m.matches()) return error(404, "no such path");
            if (!accessKeys.contains(m.group(1))) return error(401, "unknown access key");
            String what = m.group(2);
            switch (request.getMethod() + " " + what) {
                case "POST shortform/collection":
                    return json(200, page(select(JsonParser.parseString(body).getAsJsonObject(), true), JsonParser.parseString(body).getAsJsonObject()));
                case "POST shortform/related":
                    return json(200, page(select(JsonParser.parseString(body).getAsJsonObject(), false), JsonParser.parseString(body).getAsJsonObject()));
                case "GET shortform/ids":
                    return json(200, ids(query.get("ids"), "true".equals(query.get("keepEmpty"))));
                case "GET video/edit/filters": {
                    JsonObject r = new JsonObject();
                    r.add("results", gson.toJsonTree(filters));
                    return json(200, r);
                }
                case "GET shortform/uploadable": {
                    String secret = UUID.randomUUID().toString();
                    sessionSecrets.add(secret);
                    JsonObject r = new JsonObject();
                    r.addProperty("uploadApiEndpoint", baseUrl() + "/upload");
                    r.addProperty("sessionSecret", secret);
                    return json(200, r);
                }
                case "POST shortform":
                    return json(200, create(JsonParser.parseString(body).getAsJsonObject()));
                default:
                    return error(405, "method not allowed");
            }
        } catch (RuntimeException e) {
            return error(400, "bad request: " + e.getMessage());
        }
    }

    private JsonObject hosts() {
        JsonObject host = new JsonObject();
        host.addProperty("conversionTrackingHost", baseUrl());
        host.addProperty("eventTraceHost", baseUrl());
        JsonObject r = new JsonObject();
        r.add("campaign", host);
        r.add("shortform", host.deepCopy());
        return r;
    }

    private JsonObject settings() {
        JsonObject sdk = new JsonObject();
        sdk.addProperty("detailUrl", baseUrl() + "/detail.html");
        sdk.addProperty("youtubeUrl", baseUrl() + "/youtube.html");
        JsonObject r = new JsonObject();
        r.addProperty("shortformApiEndpoint", baseUrl());
        r.add("sdk", sdk);
        return r;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Catalog entries matching the request's filters, in catalog order. */
    private List<JsonObject> select(JsonObject req, boolean byCollection) {
        String collectionId = string(req, "shortsCollectionId");
        List<String> tags = strings(req, "tags");
        boolean all = "AND".equals(string(req, "tagSearchOperator"));
        List<String> skus = strings(req, "skus");
        List<JsonObject> out = new ArrayList<>();
        synchronized (catalog) {
            for (JsonObject s : catalog.values()) {
                String id = s.get("shortsId").getAsString();
                if (byCollection && collectionId != null
                        && !collections.getOrDefault(collectionId, Collections.emptySet()).contains(id)) continue;
                if (!tags.isEmpty()) {
                    List<String> own = strings(s.getAsJsonObject("shortsDetail"), "tags");
                    boolean ok = all ? own.containsAll(tags) : tags.stream().anyMatch(own::contains);
                    if (!ok) continue;
                }
                if (!skus.isEmpty()) {
                    boolean ok = false;
                    for (JsonElement p : s.getAsJsonObject("shortsDetail").getAsJsonArray("products")) {
                        if (skus.contains(string(p.getAsJsonObject(), "sku"))) ok = true;
                    }
                    if (!ok) continue;
                }
                out.add(s);
            }
        }
        // A requested shortsId comes first, as the item the player opens with.
        String first = string(req, "shortsId");
        if (first != null) {
            out.removeIf(s -> first.equals(s.get("shortsId").getAsString()));
            JsonObject s = catalog.get(first);
            if (s != null) out.add(0, s);
        }
        return out;
    }

    /** One page of the list: the reference is the offset of the next page. */
    private JsonObject page(List<JsonObject> list, JsonObject req) {
        int from = req.has("reference") && !req.get("reference").isJsonNull() ? Integer.parseInt(req.get("reference").getAsString()) : 0;
        int count = req.has("count") && !req.get("count").isJsonNull() ? req.get("count").getAsInt() : 10;
        int to = Math.min(list.size(), from + count);
        JsonObject r = new JsonObject();
        r.addProperty("srn", "srn:collection:" + (string(req, "shortsCollectionId") == null ? "all" : string(req, "shortsCollectionId")));
        r.add("cursor", null);
        r.addProperty("hasMore", to < list.size());
        r.addProperty("reference", to < list.size() ? String.valueOf(to) : null);
        r.addProperty("title", "collection");
        r.add("shortsList", gson.toJsonTree(from < to ? list.subList(from, to) : Collections.emptyList()));
        return r;
    }

    private JsonObject ids(String idsParam, boolean keepEmpty) {
        JsonArray list = new JsonArray();
        if (idsParam != null && !idsParam.isEmpty()) {
            for (String id : idsParam.split(",")) {
                JsonObject s = catalog.get(id);
                if (s != null) {
                    list.add(s);
                } else if (keepEmpty) {
                    JsonObject empty = new JsonObject();
                    empty.addProperty("shortsId", id);
                    empty.addProperty("shortsType", "EMPTY");
                    list.add(empty);
                }
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("srn", "srn:ids");
        r.addProperty("hasMore", false);
        r.add("shortsList", list);
        return r;
    }

    private MockResponse upload(String contentType, String raw) {
        if (contentType == null || !contentType.startsWith("multipart/form-data")) return error(400, "multipart expected");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, String> parts = new LinkedHashMap<>();
        for (String part : raw.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part.substring(0, head));
            if (!name.find()) continue;
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(name.group(1), value);
        }
        if (!sessionSecrets.contains(parts.get("sessionSecret"))) return error(403, "unknown upload session");
        if (!parts.containsKey("video")) return error(400, "no video part");
        String videoId;
        synchronized (this) {
            videoId = "uploaded-" + (nextId++);
        }
        uploads.put(videoId, parts.get("video").getBytes(StandardCharsets.ISO_8859_1));
        JsonObject r = new JsonObject();
        r.addProperty("videoId", videoId);
        return json(200, r);
    }

    private JsonObject create(JsonObject req) {
        JsonObject shorts = req.getAsJsonObject("shorts");
        String id;
        synchronized (this) {
            id = "created-" + (nextId++);
        }
        JsonObject s = new JsonObject();
        s.addProperty("shortsId", id);
        s.addProperty("srn", "srn:shorts:" + id);
        s.add("shortsType", shorts.get("shortsType"));
        s.add("shortsDetail", shorts.get("shortsDetail"));
        JsonArray cards = shorts.getAsJsonArray("cards");
        for (JsonElement c : cards) {
            String videoId = string(c.getAsJsonObject(), "videoId");
            if (videoId == null || !uploads.containsKey(videoId)) throw new IllegalArgumentException("unknown videoId " + videoId);
        }
        s.add("cards", cards);
        JsonObject activity = new JsonObject();
        activity.addProperty("viewCount", 0);
        s.add("activity", activity);
        catalog.put(id, s);
        return s;
    }

    private static Map<String, String> query(String path) {
        Map<String, String> out = new LinkedHashMap<>();
        int q = path.indexOf('?');
        if (q < 0) return out;
        for (String kv : path.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json;charset=UTF-8")
                .setBody(gson.toJson(body));
    }

    private MockResponse error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("_s", code);
        e.addProperty("_e", message);
        return json(code, e);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
