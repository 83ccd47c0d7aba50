/*
 * Stand-in for the server the app talks to, which can't be had here: the core (devices, codes,
 * diagnostics) and a manager under /mobile/v3 (tokens, OTP seeds, login requests with SRP-6
 * approval, QR login keys). A small working replacement on the JDK's HTTP server, listening on
 * 127.0.0.1 on a free port and keeping its state in memory. The public methods are the other side
 * of the server: issuing codes, opening requests, making QR logins and handing out queued pushes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.crypto.agreement.srp.SRP6Server;
import org.spongycastle.crypto.digests.SHA1Digest;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import app.core.CryptoUtils;

public class StandInServer {

    public static final String MANAGER_ID = "1";

    public static class Device {
        public String apiKey;
        public String pushKey;
    }

    public static class ManagerDevice {
        public String coreDeviceId;
        public String apiKey;
    }

    public static class Code {
        String domain, user, keyType;
        Integer minLength;
        boolean used;
    }

    public static class TokenRecord {
        public String id, managerDeviceId, srpSalt, srpV, publicKey;
        public String otpSeed;
        public boolean otpEnabled = true;
        public boolean revoked;
        public int retries = 3;
        Code code;
    }

    public static class RequestRecord {
        public String id, state = "pending";
        TokenRecord token;
        Map<String, String> metadata;
        List<String> pushNumbers;
    }

    private static class Attempt {
        RequestRecord request;
        String expectedVerifier;
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private interface Route {
        Reply handle(HttpExchange exchange, JSONObject body, Matcher path) throws Exception;
    }

    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final Map<String, ManagerDevice> managerDevices = new LinkedHashMap<>();
    public final Map<String, TokenRecord> tokens = new LinkedHashMap<>();
    public final Map<String, RequestRecord> requests = new LinkedHashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Attempt> attempts = new HashMap<>();
    private final List<Map<String, String>> pushes = new ArrayList<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        routeCore();
        routeManager();
        server.createContext("/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The other side of the server.

    /** An activation code for a token of the domain; minLength may be null for no key policy. */
    public synchronized String issueCode(String domain, String user, String keyType, Integer minLength) {
        Code code = new Code();
        code.domain = domain;
        code.user = user;
        code.keyType = keyType;
        code.minLength = minLength;
        String value = randomHex(5).toUpperCase();
        codes.put(value, code);
        return value;
    }

    /** Opens a request; the first push number, if any, is the one the login screen shows. */
    public synchronized String openRequest(String tokenId, Map<String, String> metadata, String... pushNumbers) {
        RequestRecord request = new RequestRecord();
        request.id = randomHex(20);
        request.token = tokens.get(tokenId);
        request.metadata = metadata;
        request.pushNumbers = Arrays.asList(pushNumbers);
        requests.put(request.id, request);
        Map<String, String> push = new HashMap<>();
        push.put("type", "request");
        push.put("tokenId", tokenId);
        push.put("requestId", request.id);
        pushes.add(push);
        return request.id;
    }

    /** A QR login for the token: { the URI the QR code holds, the code it carries }. */
    public synchronized String[] qrLogin(String tokenId) throws Exception {
        String code = String.format("%06d", random.nextInt(1000000));
        KeyPair keyPair = CryptoUtils.generateKeyPair();
        byte[] secret = CryptoUtils.deriveSharedSecret(keyPair.getPrivate(),
                CryptoUtils.decodePublicKey(Base64.getUrlDecoder().decode(tokens.get(tokenId).publicKey)));
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SC");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
        byte[] message = cipher.doFinal(code.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder url = Base64.getUrlEncoder();
        String uri = "logintc://" + tokenId + "?version=1&message=" + url.encodeToString(message)
                + "&publicKey=" + url.encodeToString(CryptoUtils.publicKeyBytes(keyPair.getPublic()))
                + "&iv=" + url.encodeToString(iv);
        return new String[] {uri, code};
    }

    /** The pushes queued since the last call. */
    public synchronized List<Map<String, String>> takePushes() {
        List<Map<String, String>> taken = new ArrayList<>(pushes);
        pushes.clear();
        return taken;
    }

    // HTTP.

    private void routeCore() {
        routes.put("POST /devices", (x, body, p) -> {
            Device device = new Device();
            device.apiKey = randomHex(16);
            device.pushKey = body.optString("pushKey", null);
            String id = randomHex(8);
            devices.put(id, device);
            return json(200, new JSONObject().put("id", id).put("apiKey", device.apiKey));
        });
        routes.put("PUT /devices/([^/]+)", (x, body, p) -> {
            Device device = devices.get(p.group(1));
            if (device == null || !device.apiKey.equals(key(x))) {
                return json(401, new JSONObject());
            }
            device.pushKey = body.optString("pushKey", null);
            return json(200, new JSONObject());
        });
        routes.put("POST /managers/([^/]+)/devices", (x, body, p) -> {
            String coreDeviceId = coreDevice(x);
            if (coreDeviceId == null || !MANAGER_ID.equals(p.group(1))) {
                return json(coreDeviceId == null ? 401 : 404, new JSONObject());
            }
            ManagerDevice device = new ManagerDevice();
            device.coreDeviceId = coreDeviceId;
            String id = randomHex(8);
            managerDevices.put(id, device);
            return json(200, new JSONObject().put("id", id));
        });
        routes.put("GET /codes/([^/]+)", (x, body, p) -> {
            if (coreDevice(x) == null) {
                return json(401, new JSONObject());
            }
            if (openCode(p.group(1)) == null) {
                return json(404, new JSONObject());
            }
            JSONObject manager = new JSONObject().put("id", MANAGER_ID).put("protocol", "http")
                    .put("host", "127.0.0.1").put("port", String.valueOf(getPort()));
            return json(200, new JSONObject().put("id", p.group(1)).put("manager", manager));
        });
        routes.put("POST /diagnostics/tests", (x, body, p) -> {
            String coreDeviceId = coreDevice(x);
            if (coreDeviceId == null) {
                return json(401, new JSONObject());
            }
            Map<String, String> push = new HashMap<>();
            push.put("type", "test");
            push.put("message", body.getString("message"));
            pushes.add(push);
            return json(200, new JSONObject());
        });
    }

    private void routeManager() {
        String m = "/mobile/v3";
        routes.put("PUT " + m + "/devices/([^/]+)", (x, body, p) -> {
            ManagerDevice device = managerDevices.get(p.group(1));
            if (device == null) {
                return json(404, new JSONObject());
            }
            device.apiKey = randomHex(16);
            return json(200, new JSONObject().put("apiKey", device.apiKey));
        });
        routes.put("GET " + m + "/codes/([^/]+)", (x, body, p) -> {
            Code code = openCode(p.group(1));
            if (code == null) {
                return json(404, new JSONObject());
            }
            if ("image/png".equals(x.getRequestHeaders().getFirst("Accept"))) {
                return new Reply(200, "image/png", icon(code.domain));
            }
            JSONArray policies = new JSONArray();
            if (code.minLength != null) {
                policies.put(new JSONObject().put("name", "minLength")
                        .put("metadata", new JSONObject().put("value", String.valueOf(code.minLength))));
            }
            return json(200, new JSONObject().put("domainName", code.domain).put("username", code.user)
                    .put("keyType", code.keyType).put("keyPolicies", policies));
        });
        routes.put("POST " + m + "/tokens", (x, body, p) -> {
            Code code = openCode(body.getString("codeId"));
            if (code == null) {
                return json(404, new JSONObject());
            }
            code.used = true;
            TokenRecord token = new TokenRecord();
            token.id = "t" + randomHex(10);
            token.managerDeviceId = managerDevice(x);
            token.otpSeed = randomHex(20);
            token.code = code;
            tokens.put(token.id, token);
            return json(200, new JSONObject().put("id", token.id));
        });
        routes.put("PUT " + m + "/tokens/([^/]+)", (x, body, p) -> {
            TokenRecord token = ownToken(x, p.group(1));
            token.srpSalt = body.getString("srpSalt");
            token.srpV = body.getString("srpV");
            token.publicKey = body.getString("publicKeyToken");
            return json(200, new JSONObject());
        });
        routes.put("GET " + m + "/tokens/([^/]+)/otp", (x, body, p) -> {
            TokenRecord token = ownToken(x, p.group(1));
            return json(200, new JSONObject().put("otpSeed", token.otpSeed).put("otpEnabled", token.otpEnabled));
        });
        // The device has the seed now: the server acknowledges it.
        routes.put("DELETE " + m + "/tokens/([^/]+)/otp", (x, body, p) -> {
            ownToken(x, p.group(1));
            return json(200, new JSONObject());
        });
        routes.put("GET " + m + "/tokens/([^/]+)", (x, body, p) ->
                new Reply(200, "image/png", icon(ownToken(x, p.group(1)).code.domain)));
        routes.put("DELETE " + m + "/tokens/([^/]+)", (x, body, p) -> {
            ownToken(x, p.group(1)).revoked = true;
            return json(200, new JSONObject());
        });
        routes.put("GET " + m + "/devices/([^/]+)/tokens", (x, body, p) -> {
            String device = managerDevice(x);
            if (!p.group(1).equals(device)) {
                return json(404, new JSONObject());
            }
            JSONArray list = new JSONArray();
            for (TokenRecord token : tokens.values()) {
                if (!token.revoked && token.managerDeviceId.equals(device)) {
                    list.put(new JSONObject().put("id", token.id).put("otpEnabled", token.otpEnabled));
                }
            }
            return new Reply(200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
        });
        routes.put("GET " + m + "/requests/pending", (x, body, p) -> {
            String device = managerDevice(x);
            for (RequestRecord request : requests.values()) {
                if (request.state.equals("pending") && !request.token.revoked
                        && request.token.managerDeviceId.equals(device)) {
                    return json(200, new JSONObject().put("id", request.id).put("tokenId", request.token.id));
                }
            }
            return json(404, new JSONObject());
        });
        routes.put("GET " + m + "/requests/([^/]+)", (x, body, p) -> {
            RequestRecord request = ownRequest(x, p.group(1));
            JSONObject reply = new JSONObject().put("metadata", new JSONObject(request.metadata));
            if (!request.pushNumbers.isEmpty()) {
                List<String> shown = new ArrayList<>(request.pushNumbers);
                shown.sort(null);
                reply.put("pushNumbers", new JSONArray(shown));
            }
            return json(200, reply);
        });
        routes.put("PUT " + m + "/requests/([^/]+)", (x, body, p) -> {
            ownRequest(x, p.group(1)).state = body.getString("state");
            return json(200, new JSONObject());
        });
        routes.put("POST " + m + "/requests/([^/]+)/attempts", (x, body, p) -> {
            RequestRecord request = ownRequest(x, p.group(1));
            byte[] saltBytes = request.token.srpSalt.getBytes(StandardCharsets.UTF_8);
            BigInteger a = new BigInteger(Base64.getDecoder().decode(body.getString("srpA")));
            SRP6Server srp = new SRP6Server();
            srp.init(CryptoUtils.srpPrime, CryptoUtils.srpGenerator,
                    new BigInteger(Base64.getDecoder().decode(request.token.srpV)), new SHA1Digest(), random);
            BigInteger b = srp.generateServerCredentials();
            BigInteger s = srp.calculateSecret(a);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : new byte[][] {CryptoUtils.srpPrime.toByteArray(), CryptoUtils.srpGenerator.toByteArray(),
                    saltBytes, a.toByteArray(), b.toByteArray(), s.toByteArray()}) {
                digest.update(part);
            }
            Attempt attempt = new Attempt();
            attempt.request = request;
            attempt.expectedVerifier = CryptoUtils.toHex(digest.digest());
            String id = randomHex(8);
            attempts.put(id, attempt);
            return json(200, new JSONObject().put("id", id).put("srpB", Base64.getEncoder().encodeToString(b.toByteArray()))
                    .put("srpSalt", request.token.srpSalt));
        });
        routes.put("DELETE " + m + "/requests/([^/]+)/attempts/([^/]+)", (x, body, p) -> {
            RequestRecord request = ownRequest(x, p.group(1));
            Attempt attempt = attempts.remove(p.group(2));
            if (attempt == null || attempt.request != request) {
                return json(404, new JSONObject());
            }
            Map<String, String> header = authorization(x);
            String reason = null;
            if (!request.pushNumbers.isEmpty() && !request.pushNumbers.get(0).equals(header.get("pushNumber"))) {
                reason = "InvalidPushNumber";
            } else if (!attempt.expectedVerifier.equals(header.get("verifier"))) {
                reason = "InvalidVerifier";
            }
            if (reason == null) {
                request.state = "approved";
                return json(200, new JSONObject());
            }
            TokenRecord token = request.token;
            token.retries--;
            token.revoked = token.retries <= 0;
            return json(403, new JSONObject().put("retries", token.retries).put("reason", reason));
        });
        routes.put("GET " + m + "/migrate/qrtokens", (x, body, p) -> {
            String device = managerDevice(x);
            JSONArray list = new JSONArray();
            for (TokenRecord token : tokens.values()) {
                if (!token.revoked && token.publicKey == null && token.managerDeviceId.equals(device)) {
                    list.put(token.id);
                }
            }
            return new Reply(200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
        });
        routes.put("PUT " + m + "/migrate/token/([^/]+)/publickey", (x, body, p) -> {
            ownToken(x, p.group(1)).publicKey = body.getString("publicKeyToken");
            return json(200, new JSONObject());
        });
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Reply reply = json(404, new JSONObject());
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            for (Map.Entry<String, Route> route : routes.entrySet()) {
                Matcher matcher = Pattern.compile(route.getKey()).matcher(request);
                if (matcher.matches()) {
                    boolean manager = request.contains(" /mobile/v3/") && !request.startsWith("PUT /mobile/v3/devices/");
                    reply = manager && managerDevice(exchange) == null
                            ? json(401, new JSONObject())
                            : route.getValue().handle(exchange, body, matcher);
                    break;
                }
            }
        } catch (NotFound e) {
            reply = json(404, new JSONObject());
        } catch (Exception e) {
            reply = new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private static class NotFound extends RuntimeException {
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/vnd.logintc.v1+json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The parameters of the "LoginTC key=.., name=.." Authorization header. */
    private static Map<String, String> authorization(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("LoginTC ")) {
            Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (matcher.find()) {
                params.put(matcher.group(1), matcher.group(2));
            }
        }
        return params;
    }

    private static String key(HttpExchange exchange) {
        return authorization(exchange).get("key");
    }

    private String coreDevice(HttpExchange exchange) {
        for (Map.Entry<String, Device> device : devices.entrySet()) {
            if (device.getValue().apiKey.equals(key(exchange))) {
                return device.getKey();
            }
        }
        return null;
    }

    private String managerDevice(HttpExchange exchange) {
        for (Map.Entry<String, ManagerDevice> device : managerDevices.entrySet()) {
            if (device.getValue().apiKey != null && device.getValue().apiKey.equals(key(exchange))) {
                return device.getKey();
            }
        }
        return null;
    }

    private Code openCode(String value) {
        Code code = codes.get(value);
        return code == null || code.used ? null : code;
    }

    private TokenRecord ownToken(HttpExchange exchange, String id) {
        TokenRecord token = tokens.get(id);
        if (token == null || token.revoked || !token.managerDeviceId.equals(managerDevice(exchange))) {
            throw new NotFound();
        }
        return token;
    }

    private RequestRecord ownRequest(HttpExchange exchange, String id) {
        RequestRecord request = requests.get(id);
        if (request == null) {
            throw new NotFound();
        }
        ownToken(exchange, request.token.id);
        return request;
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return CryptoUtils.toHex(value);
    }

    /** The domain's icon: a square in a colour of its own. */
    private static byte[] icon(String domain) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(domain.hashCode() & 0x7f7f7f));
        graphics.fillRect(0, 0, 32, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
