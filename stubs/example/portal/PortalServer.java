// Stand-in for the portal's WordPress REST API under /wp-json/dp-app/v1/, which can't be had here: an
// HTTPS server for portal.example on 127.0.0.1:443, its state in memory. The tests start it; the
// surefire settings point portal.example at this machine and trust the certificate in stubs/portal.p12.
package example.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class PortalServer {
    /** Every call's action, in the order they came. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** Installs by device: the first report's body. */
    public final Map<String, JSONObject> installs = new ConcurrentHashMap<>();
    /** Linked devices by device: secret, binding and token. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Grant codes: challenge, state and expiry. */
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public PortalServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream stream = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(stream, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/wp-json/dp-app/v1/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String action = exchange.getRequestURI().getPath().substring("/wp-json/dp-app/v1/".length());
            calls.add(action);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer = "POST".equals(exchange.getRequestMethod()) ? answer(action, new JSONObject(body)) : null;
            byte[] bytes = (answer == null ? "{\"code\":\"forbidden\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 403 : 200, bytes.length);
            try (OutputStream stream = exchange.getResponseBody()) { stream.write(bytes); }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /** The answer to a call, or null to refuse it. */
    private JSONObject answer(String action, JSONObject body) throws Exception {
        String device = body.optString("device");
        if (action.equals("install")) {
            // A known device must send its first secret again.
            JSONObject first = installs.putIfAbsent(device, body);
            return first == null || first.getString("secret").equals(body.optString("secret")) ? new JSONObject() : null;
        }
        if (action.equals("grant")) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String code = hex(random).toUpperCase(Locale.ROOT);
            codes.put(code, new JSONObject().put("challenge", body.getString("challenge")).put("state", body.getString("state"))
                .put("expires", System.currentTimeMillis() + 600000L));
            return new JSONObject().put("code", code);
        }
        if (action.equals("connect")) {
            // The code is used up whatever the outcome.
            JSONObject grant = codes.remove(body.optString("code"));
            if (grant == null || !grant.getString("state").equals(body.optString("state"))
                || grant.getLong("expires") < System.currentTimeMillis()
                || !grant.getString("challenge").equals(sha256(body.optString("verifier")))) return null;
            String binding = sha256(body.getString("secret"));
            devices.put(device, new JSONObject().put("secret", body.getString("secret")).put("binding", binding)
                .put("token", body.getString("token")));
            return new JSONObject().put("binding", binding);
        }
        if (action.equals("refresh")) {
            JSONObject linked = devices.get(device);
            if (linked == null || !linked.getString("secret").equals(body.optString("secret"))) return null;
            linked.put("token", body.getString("token"));
            return new JSONObject();
        }
        return null;
    }

    private static String sha256(String value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }
}
