/*
 * Stand-in for the FIDO RP server (a sign-in service that is not rebuilt), served by MockWebServer
 * on 127.0.0.1. It lists the device's authenticators (prepare), opens transactions (authorize),
 * hands out UAF Reg/Auth/Dereg requests with challenges it makes, checks the UAF responses it gets
 * (final challenge, AAID, P-256 ECDSA signatures over the KRD / signed data, transaction hash) and
 * keeps the registered public keys, records the SDK's error traces and serves its trusted-facet
 * list.
 */
package fidoserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class FidoServerStandIn extends Dispatcher {
    public static final String FINGERPRINT_AAID = "CD01#07D2";
    public static final String PASSCODE_AAID = "CD01#07D1";

    /** A registered key. */
    public static final class Key {
        public final String keyId;
        public final String aaid;
        public final String username;
        public final PublicKey publicKey;
        public long signCounter = -1;

        Key(String keyId, String aaid, String username, PublicKey publicKey) {
            this.keyId = keyId;
            this.aaid = aaid;
            this.username = username;
            this.publicKey = publicKey;
        }
    }

    private static final class Tx {
        String op;
        String username;
        String aaid;
        String challenge;
        String transactionText;
        List<String[]> deregKeys = new ArrayList<>();
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Tx> transactions = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger txCounter = new AtomicInteger();
    private final Gson gson = new Gson();

    public final Map<String, Key> keys = new LinkedHashMap<>();
    public final List<String> traces = new CopyOnWriteArrayList<>();
    public final List<String> rejections = new CopyOnWriteArrayList<>();
    public final List<String> trustedFacetIds = new CopyOnWriteArrayList<>();
    /** Sent in prepare as enable_fido_duplication. */
    public volatile boolean duplication = false;
    /** When set, Auth requests carry it as a text/plain transaction. */
    public volatile String transactionText;

    public FidoServerStandIn() throws IOException {
        server.setDispatcher(this);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    public String baseUrl() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] unb64(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(body instanceof String ? (String) body : new Gson().toJson(body));
    }

    private static MockResponse error(String description) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", "invalid_request");
        body.put("error_description", description);
        return json(400, body);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        try {
            if (path.startsWith("/trace/v10/sdk/error")) {
                traces.add(request.getRequestUrl().query());
                return new MockResponse().setResponseCode(200);
            }
            if (path.equals("/facets")) {
                JsonObject version = new JsonObject();
                version.addProperty("major", 1);
                version.addProperty("minor", 0);
                JsonObject entry = new JsonObject();
                entry.add("version", version);
                entry.add("ids", gson.toJsonTree(trustedFacetIds));
                JsonArray list = new JsonArray();
                list.add(entry);
                JsonObject body = new JsonObject();
                body.add("trustedFacets", list);
                return new MockResponse().setResponseCode(200)
                        .setHeader("Content-Type", "application/fido.trusted-apps+json").setBody(body.toString());
            }
            if (path.equals("/oidc/prepare") && "GET".equals(request.getMethod())) {
                return prepare(request);
            }
            if ("POST".equals(request.getMethod())) {
                JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
                switch (path) {
                    case "/fido/v1/authorize":
                        return authorize(body);
                    case "/fido/v1/uaf/request":
                        return uafRequest(body);
                    case "/fido/v1/uaf/response":
                        return uafResponse(body);
                    default:
                        break;
                }
            }
            return new MockResponse().setResponseCode(404);
        } catch (RuntimeException | java.security.GeneralSecurityException e) {
            rejections.add(String.valueOf(e));
            return error(String.valueOf(e.getMessage()));
        }
    }

    private MockResponse prepare(RecordedRequest request) {
        Map<String, Object> authenticator = new LinkedHashMap<>();
        authenticator.put("app_id", request.getRequestUrl().queryParameter("target_id"));
        authenticator.put("service_name", "stand-in RP");
        authenticator.put("uri_type", "provider");
        authenticator.put("version", "1");
        authenticator.put("application_type", request.getRequestUrl().queryParameter("application_type"));
        Map<String, Object> amr = new LinkedHashMap<>();
        amr.put("amrs", Arrays.asList("fpt", "pin"));
        amr.put("serverAMRS", Arrays.asList("fpt", "pin"));
        amr.put("device_id", request.getRequestUrl().queryParameter("device_id"));
        amr.put("provider_app_id", request.getRequestUrl().queryParameter("target_id"));
        amr.put("os", "android");
        amr.put("sub", "user-" + request.getRequestUrl().queryParameter("client_id"));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("authenticators", Arrays.asList(authenticator));
        body.put("device_amrs", Arrays.asList(amr));
        body.put("enable_fido_duplication", String.valueOf(duplication));
        return json(200, body);
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private String newTransaction(String op, String username, String amr) {
        Tx tx = new Tx();
        tx.op = op;
        tx.username = username;
        tx.aaid = "pin".equals(amr) ? PASSCODE_AAID : FINGERPRINT_AAID;
        String id = "tx-" + txCounter.incrementAndGet();
        transactions.put(id, tx);
        return id;
    }

    private MockResponse authorize(JsonObject body) {
        String op = str(body, "op");
        String username = str(body, "sub");
        if (op == null || username == null) {
            return error("op and sub are required");
        }
        String txId = newTransaction(op, username, "fpt");
        JsonObject out = new JsonObject();
        out.addProperty("op", op);
        out.addProperty("app_id", str(body, "app_id"));
        out.addProperty("transaction_id", txId);
        out.addProperty("amr", body.has("amr") ? str(body, "amr") : "fpt");
        JsonArray authenticators = new JsonArray();
        JsonObject user = new JsonObject();
        user.addProperty("username", username);
        user.addProperty("display", username);
        authenticators.add(user);
        out.add("authenticators", authenticators);
        return json(200, out.toString());
    }

    private JsonObject header(String op, String txId) {
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        JsonObject header = new JsonObject();
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", "");
        header.addProperty("serverData", txId);
        return header;
    }

    private JsonObject policy(String aaid) {
        JsonObject criteria = new JsonObject();
        JsonArray aaids = new JsonArray();
        aaids.add(aaid);
        criteria.add("aaid", aaids);
        JsonArray and = new JsonArray();
        and.add(criteria);
        JsonArray accepted = new JsonArray();
        accepted.add(and);
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        return policy;
    }

    private MockResponse uafRequest(JsonObject body) {
        String txId = str(body, "transaction_id");
        String op = str(body, "op");
        String amr = str(body, "amr");
        if (txId == null || !transactions.containsKey(txId)) {
            txId = newTransaction(op, str(body, "username"), amr);
        }
        Tx tx = transactions.get(txId);
        tx.op = op;
        tx.aaid = "pin".equals(amr) ? PASSCODE_AAID : FINGERPRINT_AAID;
        if (str(body, "username") != null) {
            tx.username = str(body, "username");
        }
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        tx.challenge = b64(challenge);

        JsonObject uaf = new JsonObject();
        if ("reg".equals(op)) {
            uaf.add("header", header("Reg", txId));
            uaf.addProperty("challenge", tx.challenge);
            uaf.addProperty("username", tx.username);
            uaf.add("policy", policy(tx.aaid));
        } else if ("auth".equals(op)) {
            uaf.add("header", header("Auth", txId));
            uaf.addProperty("challenge", tx.challenge);
            tx.transactionText = transactionText;
            if (transactionText != null) {
                JsonObject t = new JsonObject();
                t.addProperty("contentType", "text/plain");
                t.addProperty("content", b64(transactionText.getBytes(StandardCharsets.UTF_8)));
                JsonArray ts = new JsonArray();
                ts.add(t);
                uaf.add("transaction", ts);
            }
            uaf.add("policy", policy(tx.aaid));
        } else if ("dereg".equals(op)) {
            uaf.add("header", header("Dereg", txId));
            JsonArray list = new JsonArray();
            for (Key key : keys.values()) {
                if (key.username.equals(tx.username) && key.aaid.equals(tx.aaid)) {
                    JsonObject a = new JsonObject();
                    a.addProperty("aaid", key.aaid);
                    a.addProperty("keyID", key.keyId);
                    list.add(a);
                    tx.deregKeys.add(new String[]{key.keyId});
                }
            }
            if (list.size() == 0) {
                return error("no registration of " + tx.username);
            }
            uaf.add("authenticators", list);
        } else {
            return error("unknown op " + op);
        }
        JsonArray message = new JsonArray();
        message.add(uaf);
        JsonObject out = new JsonObject();
        out.addProperty("transaction_id", txId);
        out.addProperty("uafRequest", message.toString());
        return json(200, out.toString());
    }

    /** One TLV element: tag, its whole encoding and its value. */
    static final class Tlv {
        final int tag;
        final byte[] raw;
        final byte[] value;

        Tlv(int tag, byte[] raw, byte[] value) {
            this.tag = tag;
            this.raw = raw;
            this.value = value;
        }
    }

    /** The elements of a TLV sequence (2-byte tag, 2-byte length, little-endian). */
    static Map<Integer, Tlv> tlvs(byte[] data) {
        Map<Integer, Tlv> out = new LinkedHashMap<>();
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.remaining() >= 4) {
            int start = buf.position();
            int tag = buf.getShort() & 0xFFFF;
            int len = buf.getShort() & 0xFFFF;
            byte[] value = new byte[len];
            buf.get(value);
            out.put(tag, new Tlv(tag, Arrays.copyOfRange(data, start, buf.position()), value));
        }
        return out;
    }

    private static Tlv need(Map<Integer, Tlv> map, int tag) {
        Tlv t = map.get(tag);
        if (t == null) {
            throw new IllegalArgumentException(String.format("missing tag 0x%04X", tag));
        }
        return t;
    }

    private static long counter(byte[] le) {
        return ByteBuffer.wrap(le).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }

    private MockResponse uafResponse(JsonObject body) throws java.security.GeneralSecurityException {
        String txId = str(body, "transaction_id");
        Tx tx = transactions.remove(txId);
        if (tx == null) {
            return error("unknown transaction");
        }
        if ("dereg".equals(tx.op)) {
            for (String[] k : tx.deregKeys) {
                keys.remove(k[0]);
            }
            return new MockResponse().setResponseCode(302).setHeader("Location", baseUrl() + "/done?transaction_id=" + txId);
        }
        JsonObject uafMessage = JsonParser.parseString(str(body, "uafResponse")).getAsJsonObject();
        JsonObject response = JsonParser.parseString(uafMessage.get("uafProtocolMessage").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject();
        String fcParams = response.get("fcParams").getAsString();
        JsonObject fc = JsonParser.parseString(new String(unb64(fcParams), StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the challenge in the final challenge parameters is compared here. Their appID,
        // facetID and channel binding are never checked, whereas a FIDO UAF server also rejects a
        // response whose appID does not match or whose facetID is not among its trusted facets.
        if (!tx.challenge.equals(fc.get("challenge").getAsString())) {
            throw new IllegalArgumentException("challenge differs");
        }
        byte[] fcHash = MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.UTF_8));
        byte[] assertion = unb64(response.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertion").getAsString());
        if ("reg".equals(tx.op)) {
            Map<Integer, Tlv> reg = tlvs(need(tlvs(assertion), 0x3E01).value);
            Tlv krdTlv = need(reg, 0x3E03);
            Map<Integer, Tlv> krd = tlvs(krdTlv.value);
            String aaid = new String(need(krd, 0x2E0B).value, StandardCharsets.US_ASCII);
            if (!aaid.equals(tx.aaid)) {
                throw new IllegalArgumentException("AAID " + aaid);
            }
            if (!Arrays.equals(fcHash, need(krd, 0x2E0A).value)) {
                throw new IllegalArgumentException("final challenge differs");
            }
            PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(need(krd, 0x2E0C).value));
            byte[] signature = need(tlvs(need(reg, 0x3E08).value), 0x2E06).value;
            verify(publicKey, krdTlv.raw, signature);
            String keyId = b64(need(krd, 0x2E09).value);
            keys.put(keyId, new Key(keyId, aaid, tx.username, publicKey));
        } else {
            Map<Integer, Tlv> auth = tlvs(need(tlvs(assertion), 0x3E02).value);
            Tlv signedTlv = need(auth, 0x3E04);
            Map<Integer, Tlv> signed = tlvs(signedTlv.value);
            Key key = keys.get(b64(need(signed, 0x2E09).value));
            if (key == null || !key.username.equals(tx.username)) {
                throw new IllegalArgumentException("key not registered for " + tx.username);
            }
            if (!Arrays.equals(fcHash, need(signed, 0x2E0A).value)) {
                throw new IllegalArgumentException("final challenge differs");
            }
            if (tx.transactionText != null && !Arrays.equals(
                    MessageDigest.getInstance("SHA-256").digest(tx.transactionText.getBytes(StandardCharsets.UTF_8)),
                    need(signed, 0x2E10).value)) {
                throw new IllegalArgumentException("transaction hash differs");
            }
            verify(key.publicKey, signedTlv.raw, need(auth, 0x2E06).value);
            long count = counter(need(signed, 0x2E0D).value);
            if (count <= key.signCounter) {
                throw new IllegalArgumentException("sign counter did not grow");
            }
            key.signCounter = count;
        }
        return new MockResponse().setResponseCode(302).setHeader("Location", baseUrl() + "/done?transaction_id=" + txId);
    }

    private static void verify(PublicKey key, byte[] data, byte[] signature) throws java.security.GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        s.update(data);
        if (!s.verify(signature)) {
            throw new IllegalArgumentException("signature does not verify");
        }
    }

}
