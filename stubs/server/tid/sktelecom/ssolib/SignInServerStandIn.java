/*
 * Stand-in for the sign-in server the tid.sktelecom.ssolib library talks to, for tests on loopback
 * (DefaultConstants.hostUrl = url()). It makes an RSA key pair (keys.do), recovers each request's
 * AES key from session_key, keeps the accounts it is given and the tokens, access tokens and codes
 * it issued, and answers ssologin.do, unifiedToken.do, ssologout.do, ssovalidate.do, ssotoken.do,
 * fidologin.do, clientvalidate.do (for the clients it holds: id, secret and signed app hash) and the
 * event-log path from that state. The login page itself (authorize.do) cannot run without a browser:
 * pageLogin() does what its form does and returns the text the page hands to the app's
 * AndroidAppSSO.loginResult; opened in a browser (GET), the page continuing an account's login
 * redirects back to the app (scheme = app_name) with a code bound to the PKCE challenge, which
 * unifiedToken.do checks against the verifier. Every request is recorded.
 */
package tid.sktelecom.ssolib;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignInServerStandIn {
    /** One received call: its path and JSON body (or query for GET). */
    public static class Call {
        public final String path;
        public final JsonObject body;

        Call(String path, JsonObject body) {
            this.path = path;
            this.body = body;
        }

        public String bodyValue(String key) {
            JsonObject b = body.has("body_data") ? body.getAsJsonObject("body_data") : body;
            return b.has(key) && !b.get(key).isJsonNull() ? b.get(key).getAsString() : null;
        }
    }

    /** A token the server issued. */
    static class Issued {
        final String loginId;
        final String sessionId;
        Issued(String loginId, String sessionId) {
            this.loginId = loginId;
            this.sessionId = sessionId;
        }
    }

    private final HttpServer server;
    private final KeyPair keyPair;
    private final String kid = "kid-" + UUID.randomUUID().toString().substring(0, 8);
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> realYn = new HashMap<>();
    private final Map<String, Issued> ssoTokens = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> unifiedDeviceIds = new HashMap<>();
    private final Map<String, String> challenges = new HashMap<>();
    private final Map<String, String[]> clients = new HashMap<>();
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private final Gson gson = new Gson();

    public SignInServerStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String loginId, String password, boolean realName) {
        passwords.put(loginId, password);
        realYn.put(loginId, realName ? "Y" : "N");
    }

    /** A client of the server: its secret and the app (package, SHA-256 hex of its certificate). */
    public synchronized void addClient(String clientId, String secret, String packageName, String certSha256Hex) {
        clients.put(clientId, new String[]{secret, packageName, certSha256Hex});
    }

    public List<Call> calls(String path) {
        List<Call> out = new ArrayList<>();
        synchronized (calls) {
            for (Call c : calls) if (c.path.equals(path)) out.add(c);
        }
        return out;
    }

    public synchronized boolean isValidSsoToken(String token) {
        return ssoTokens.containsKey(token);
    }

    /** A one-time authorization code for loginId, as the login page's redirect carries it. */
    public synchronized String issueCode(String loginId) {
        String code = "code-" + UUID.randomUUID();
        codes.put(code, loginId);
        return code;
    }

    // ------------------------------------------------------------------ the login page

    /**
     * What the login page does when the user signs in there: reads the authorize query the app
     * opened, checks the account, issues an SSO token and returns the loginResult text, with the
     * token and an access token encrypted with the request's key. A wrong password gives
     * "error=3101&error_description=...".
     */
    public synchronized String pageLogin(String authorizeQuery, String loginId, String password) throws Exception {
        Map<String, String> q = parseQuery(authorizeQuery);
        calls.add(new Call("/auth/authorize.do", gson.toJsonTree(q).getAsJsonObject()));
        String key = sessionKey(q.get("session_key"));
        if (!password.equals(passwords.get(loginId))) {
            return "error=3101&error_description=invalid%20password";
        }
        String sessionId = "sess-" + UUID.randomUUID().toString().substring(0, 8);
        String token = newSsoToken(loginId, sessionId);
        StringBuilder sb = new StringBuilder();
        sb.append("sso_login_id=").append(loginId)
                .append("&sso_session_id=").append(sessionId)
                .append("&sso_token=").append(aesEncrypt(key, token))
                .append("&sso_real_yn=").append(realYn.get(loginId))
                .append("&sso_create_date=").append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                .append("&sso_refresh_yn=Y&local_auto_login_yn=N&visible_type=S1")
                .append("&id_token=").append(idToken(loginId, q.get("nonce")))
                .append("&token_type=Bearer&state=").append(q.get("state"));
        return sb.toString();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject body;
            if ("GET".equals(exchange.getRequestMethod())) {
                body = gson.toJsonTree(parseQuery(exchange.getRequestURI().getRawQuery())).getAsJsonObject();
            } else {
                String text = readAll(exchange.getRequestBody());
                body = text.trim().startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            }
            calls.add(new Call(path, body));
            if ("/auth/authorize.do".equals(path)) {
                exchange.getResponseHeaders().add("Location", authorizeRedirect(body));
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            Map<String, Object> reply = answer(path, body);
            byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized Map<String, Object> answer(String path, JsonObject body) throws Exception {
        JsonObject data = body.has("body_data") ? body.getAsJsonObject("body_data") : new JsonObject();
        Map<String, Object> reply = new LinkedHashMap<>();
        Map<String, String> channel = new LinkedHashMap<>();
        reply.put("channel_data", channel);
        switch (path) {
            case "/auth/api/v1/keys.do": {
                RSAPublicKey pub = (RSAPublicKey) keyPair.getPublic();
                reply.put("kid", kid);
                reply.put("n", b64(unsigned(pub.getModulus())));
                reply.put("e", b64(unsigned(pub.getPublicExponent())));
                return reply;
            }
            case "/sso/api/v1/ssologin.do":
            case "/sso/api/v1/fidologin.do":
            case "/sso/api/v1/unifiedToken.do": {
                String key = sessionKey(str(data, "session_key"));
                String loginId = null;
                String sessionId = null;
                if (str(data, "sso_token") != null) {
                    Issued issued = ssoTokens.get(aesDecrypt(key, str(data, "sso_token")));
                    if (issued == null || !issued.sessionId.equals(str(data, "sso_session_id"))) {
                        return error(reply, "5301", "token released");
                    }
                    loginId = issued.loginId;
                    sessionId = issued.sessionId;
                } else if (str(data, "access_token") != null) {
                    loginId = accessTokens.get(aesDecrypt(key, str(data, "access_token")));
                } else if (str(data, "code") != null) {
                    String code = aesDecrypt(key, str(data, "code"));
                    loginId = codes.remove(code);
                    String challenge = challenges.remove(code);
                    if (challenge != null && (str(data, "code_verifier") == null || !challenge.equals(b64(MessageDigest
                            .getInstance("SHA-256").digest(str(data, "code_verifier").getBytes(StandardCharsets.US_ASCII)))))) {
                        return error(reply, "4001", "code_verifier does not match");
                    }
                } else if (str(data, "oidc_code") != null) {
                    loginId = codes.remove(aesDecrypt(key, str(data, "oidc_code")));
                }
                if (loginId == null) {
                    return error(reply, "5301", "unknown credential");
                }
                channel.put("sso_login_id", loginId);
                channel.put("id_token", idToken(loginId, body.has("oidc") ? str(body.getAsJsonObject("oidc"), "nonce") : null));
                channel.put("token_type", "Bearer");
                reply.put("visible_type", "S1");
                if (path.endsWith("unifiedToken.do") || "42".equals(str(data, "service_type"))) {
                    String access = "at-" + UUID.randomUUID();
                    accessTokens.put(access, loginId);
                    Map<String, String> ats = new HashMap<>();
                    ats.put("access_token", aesEncrypt(key, access));
                    reply.put("access_token_set", ats);
                    String udid = unifiedDeviceIds.computeIfAbsent(loginId, k -> "udid-" + UUID.randomUUID());
                    reply.put("unified_device_id", aesEncrypt(key, udid));
                } else {
                    if (sessionId == null) sessionId = "sess-" + UUID.randomUUID().toString().substring(0, 8);
                    channel.put("sso_session_id", sessionId);
                    reply.put("sso_token_set", tokenSet(key, loginId, sessionId, newSsoToken(loginId, sessionId)));
                }
                return reply;
            }
            case "/sso/api/v1/ssologout.do": {
                String key = sessionKey(str(data, "session_key"));
                if (str(data, "sso_token") != null) ssoTokens.remove(aesDecrypt(key, str(data, "sso_token")));
                if (str(data, "access_token") != null) accessTokens.remove(aesDecrypt(key, str(data, "access_token")));
                return reply;
            }
            case "/sso/api/v1/ssovalidate.do": {
                String key = sessionKey(str(data, "session_key"));
                boolean valid = str(data, "sso_token") != null
                        ? ssoTokens.containsKey(aesDecrypt(key, str(data, "sso_token")))
                        : str(data, "access_token") != null && accessTokens.containsKey(aesDecrypt(key, str(data, "access_token")));
                reply.put("validate_yn", valid ? "Y" : "N");
                Map<String, String> set = new HashMap<>();
                set.put("local_auto_login_yn", str(data, "local_auto_login_yn"));
                reply.put("sso_token_set", set);
                return reply;
            }
            case "/sso/api/v1/ssotoken.do": {
                String key = sessionKey(str(data, "session_key"));
                String loginId = aesDecrypt(key, str(data, "unified_device_id"));
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, Issued> e : ssoTokens.entrySet()) {
                    if (e.getValue().loginId.equals(loginId)) {
                        list.add(tokenSet(key, loginId, e.getValue().sessionId, e.getKey()));
                    }
                }
                reply.put("sso_token_set_list", list);
                return reply;
            }
            case "/sso/api/v1/clientvalidate.do": {
                String key = sessionKey(str(data, "session_key"));
                JsonObject oidc = body.has("oidc") ? body.getAsJsonObject("oidc") : new JsonObject();
                String[] client = clients.get(str(oidc, "client_id"));
                boolean valid = client != null && client[0].equals(str(oidc, "client_secret"))
                        && client[1].equals(str(data, "client_app_name")) && appHash(str(oidc, "client_id"), client[2],
                        str(data, "timestamp")).equals(str(data, "client_app_hash"));
                reply.put("validate_yn", valid ? "Y" : "N");
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, Issued> e : ssoTokens.entrySet()) {
                    list.add(tokenSet(key, e.getValue().loginId, e.getValue().sessionId, e.getKey()));
                }
                reply.put("sso_token_set_list", valid ? list : new ArrayList<>());
                return reply;
            }
            default:
                if (path.startsWith("/log/")) {
                    return reply;
                }
                return null;
        }
    }

    /** The login page in the browser: the account it continues signs in, back to the app with a code. */
    private synchronized String authorizeRedirect(JsonObject query) {
        String code = issueCode(str(query, "sso_login_id"));
        challenges.put(code, str(query, "code_challenge"));
        return str(query, "app_name") + "://authorize?code=" + code + "&state=" + str(query, "state");
    }

    /** The app hash a registered app signs: HMAC-SHA256 of "clientId#T<cert hash>#I<timestamp>#D". */
    private static String appHash(String clientId, String certHex, String timestamp) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("YOUR_CLIENT_APP_HASH_KEY".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return b64(mac.doFinal((clientId + "#T" + certHex + "#I" + timestamp + "#D").getBytes(StandardCharsets.UTF_8)));
    }

    private Map<String, Object> error(Map<String, Object> reply, String code, String description) {
        reply.put("error", code);
        reply.put("error_description", description);
        return reply;
    }

    private Map<String, String> tokenSet(String key, String loginId, String sessionId, String token) throws Exception {
        Map<String, String> set = new LinkedHashMap<>();
        set.put("sso_token", aesEncrypt(key, token));
        set.put("sso_login_id", loginId);
        set.put("sso_session_id", sessionId);
        set.put("sso_real_yn", realYn.containsKey(loginId) ? realYn.get(loginId) : "N");
        set.put("sso_create_date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        set.put("sso_refresh_yn", "Y");
        set.put("local_auto_login_yn", "N");
        set.put("sso_mdn_id", "");
        set.put("email_verified_yn", "N");
        set.put("mdn_verified_yn", "N");
        return set;
    }

    private String newSsoToken(String loginId, String sessionId) {
        String token = "st-" + UUID.randomUUID();
        ssoTokens.put(token, new Issued(loginId, sessionId));
        return token;
    }

    private String idToken(String loginId, String nonce) {
        return b64(("{\"sub\":\"" + loginId + "\",\"nonce\":\"" + nonce + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ crypto

    /** The request's AES key text: RSA-decrypted base64url(session_key), itself base64url. */
    private String sessionKey(String sessionKey) throws Exception {
        if (sessionKey == null) {
            throw new IllegalArgumentException("no session_key");
        }
        if (sessionKey.contains("%")) {
            sessionKey = URLDecoder.decode(sessionKey, "UTF-8");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return new String(rsa.doFinal(unb64(sessionKey)), StandardCharsets.UTF_8);
    }

    static String aesEncrypt(String keyText, String plain) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unb64(keyText), "AES"));
        return b64(aes.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String aesDecrypt(String keyText, String value) throws Exception {
        if (value.contains("%")) {
            value = URLDecoder.decode(value, "UTF-8");
        }
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unb64(keyText), "AES"));
        return new String(aes.doFinal(unb64(value)), StandardCharsets.UTF_8);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static byte[] unb64(String text) {
        return Base64.getUrlDecoder().decode(text.replace('+', '-').replace('/', '_').replace("=", ""));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static Map<String, String> parseQuery(String query) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            out.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return out;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toString("UTF-8");
    }
}
