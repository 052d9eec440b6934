/*
 * Stand-in for the push (TMS) API server, on loopback (okhttp3 MockWebServer). It takes
 * POST /<name>.m with the form field d, decrypts it as the SDK's Encryptor wrote it, keeps what it
 * was sent per device and answers plain JSON. As a licence server it refuses the SDK licence
 * ("license":"E" in every deviceCert.m reply). A call from an id it does not know gets 901.
 */
package com.tms.sdk.stub;

import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.security.Decryptor;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class TmsServerStandIn extends Dispatcher {

    /** What the server keeps of one device (one appUserId). */
    public static class Device {
        public final String appUserId;
        public final String encKey;
        public JSONObject cert;
        public String custId = "";
        public String loginState = "N";
        public String notiFlag = "Y", mktFlag = "Y", nightFlag = "N";
        public final List<String> readMsgIds = new ArrayList<>();
        public final List<JSONObject> logs = new ArrayList<>();

        Device(String appUserId, String encKey) {
            this.appUserId = appUserId;
            this.encKey = encKey;
        }
    }

    private final MockWebServer server = new MockWebServer();
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Names of the calls received, in order (e.g. "deviceCert.m"). */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public TmsServerStandIn() throws IOException {
        server.setDispatcher(this);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Base URL to hand the SDK (SdkSettings.setServerUrl); ends with "/". */
    public String url() {
        return server.url("/").toString();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        calls.add(name);
        try {
            String d = formField(request.getBody().readUtf8(), "d");
            JSONObject reply;
            if ("deviceCert.m".equals(name)) {
                reply = deviceCert(new JSONObject(Decryptor.decrypt(d, SdkSettings.getDeviceCertEncKey())));
            } else {
                Device dev = null;
                JSONObject data = null;
                for (Device candidate : devices.values()) {
                    String outer = Decryptor.decrypt(d, candidate.encKey);
                    if (outer == null) continue;
                    JSONObject o = new JSONObject(outer);
                    if (candidate.appUserId.equals(o.optString("id"))) {
                        dev = candidate;
                        data = new JSONObject(Decryptor.decrypt(o.getString("data"), candidate.encKey));
                        break;
                    }
                }
                reply = dev == null ? result("901", "unknown device") : call(name, dev, data);
            }
            return new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8").setBody(reply.toString());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private JSONObject deviceCert(JSONObject body) throws Exception {
        Device dev = new Device("U" + UUID.randomUUID().toString().replace("-", "").substring(0, 12),
                UUID.randomUUID().toString());
        dev.cert = body;
        dev.custId = body.optString("custId");
        devices.put(dev.appUserId, dev);
        return flags(result("000", "ok"), dev)
                .put("appUserId", dev.appUserId)
                .put("encKey", dev.encKey)
                .put("license", "E")
                .put("collectApiLogFlag", "Y")
                .put("collectPrivateLogFlag", "N")
                .put("privateFlag", "Y")
                .put("privateProtocol", "T");
    }

    private JSONObject call(String name, Device dev, JSONObject data) throws Exception {
        switch (name) {
            case "login.m":
                dev.custId = data.getString("custId");
                dev.loginState = "Y";
                return flags(result("000", "ok"), dev);
            case "logout.m":
                dev.custId = "";
                dev.loginState = "N";
                return flags(result("000", "ok"), dev);
            case "setConfig.m":
                dev.notiFlag = data.getString("notiFlag");
                dev.mktFlag = data.getString("mktFlag");
                dev.nightFlag = data.getString("nightFlag");
                return flags(result("000", "ok"), dev);
            case "readMsg.m":
                for (int i = 0; i < data.getJSONArray("reads").length(); i++) {
                    dev.readMsgIds.add(data.getJSONArray("reads").getJSONObject(i).getString("msgId"));
                }
                return result("000", "ok");
            case "collectLog.m":
                for (int i = 0; i < data.getJSONArray("logs").length(); i++) {
                    dev.logs.add(data.getJSONArray("logs").getJSONObject(i));
                }
                return result("000", "ok");
            default:
                return result("904", "unknown api " + name);
        }
    }

    private static JSONObject flags(JSONObject o, Device dev) throws Exception {
        return o.put("notiFlag", dev.notiFlag).put("mktFlag", dev.mktFlag).put("nightFlag", dev.nightFlag);
    }

    private static JSONObject result(String code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static String formField(String form, String key) throws Exception {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && key.equals(pair.substring(0, eq))) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name());
            }
        }
        throw new IllegalArgumentException("no form field " + key);
    }
}
