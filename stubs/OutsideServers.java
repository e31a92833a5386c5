/*
 * Stand-in for the outside servers that lina talks to, for trying it on this machine only:
 * an OpenID Connect provider (discovery, jwks, authorize, token), the IAM user-info service and
 * the WeChat Work robot webhook. JDK only. It signs in every user at once without a password.
 *
 *   java stubs/OutsideServers.java [port]     (default port 80)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutsideServers {

    static final String KID = "stub-key";
    static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static KeyPair keys;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", OutsideServers::handle);
        server.start();
        System.out.println("outside servers stand-in on port " + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + exchange.getLocalAddress().getPort() : host);
            if (path.equals("/.well-known/openid-configuration")) {
                send(exchange, 200, String.format("{\"issuer\":\"%1$s\",\"authorization_endpoint\":\"%1$s/authorize\","
                        + "\"token_endpoint\":\"%1$s/token\",\"jwks_uri\":\"%1$s/jwks\",\"response_types_supported\":[\"code\"],"
                        + "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"RS256\"]}", base));
            } else if (path.equals("/jwks")) {
                RSAPublicKey key = (RSAPublicKey) keys.getPublic();
                send(exchange, 200, String.format("{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"%s\",\"n\":\"%s\",\"e\":\"%s\"}]}",
                        KID, unsigned(key.getModulus()), unsigned(key.getPublicExponent())));
            } else if (path.equals("/authorize")) {
                String code = UUID.randomUUID().toString();
                // An OpenID Connect provider authenticates the user and checks client_id and
                // redirect_uri before issuing a code. This stub issues one at once, for login_hint
                // or else "alice", with none of those checks.
                codes.put(code, query.getOrDefault("login_hint", "alice"));
                String redirect = query.get("redirect_uri");
                // Any nonce in the request is dropped, so ID tokens from this stub carry none.
                // OpenID Connect requires the ID token to repeat a nonce that was sent.
                String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                        + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "");
                exchange.getResponseHeaders().add("Location", location);
                send(exchange, 302, "");
            } else if (path.equals("/token") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String user = null;
                // No client authentication or redirect_uri match is checked here, unlike an OAuth
                // 2.0 token endpoint serving confidential clients.
                if ("authorization_code".equals(body.get("grant_type")) && body.get("code") != null) {
                    user = codes.remove(body.get("code"));
                } else if ("refresh_token".equals(body.get("grant_type"))) {
                    user = subject(body.get("refresh_token"));
                }
                if (user == null) {
                    send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                send(exchange, 200, String.format("{\"token_type\":\"Bearer\",\"expires_in\":1800,\"access_token\":\"%s\","
                        + "\"refresh_token\":\"%s\",\"id_token\":\"%s\"}", jwt(base, user, 1800, ""), jwt(base, user, 3600, ""),
                        jwt(base, user, 1800, ",\"aud\":\"" + body.getOrDefault("client_id", "") + "\"")));
            } else if (path.matches("/api/open/[^/]+/user-info")) {
                String user = subject(query.get("token"));
                if (user == null) {
                    send(exchange, 401, "{\"error\":\"invalid_token\"}");
                } else {
                    send(exchange, 200, String.format("{\"userName\":\"%s\",\"token\":\"%s\",\"roles\":[\"user\"],\"permissions\":[\"read\"]}",
                            user, query.get("token")));
                }
            } else if (path.equals("/webhook") && exchange.getRequestMethod().equals("POST")) {
                System.out.println("webhook: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, "{\"errcode\":0}");
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "{\"error\":\"server_error\"}");
        }
    }

    static String jwt(String issuer, String user, long seconds, String extra) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String header = B64.encodeToString(("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + KID + "\"}").getBytes(StandardCharsets.UTF_8));
        String payload = B64.encodeToString(String.format("{\"iss\":\"%s\",\"sub\":\"%s\",\"iat\":%d,\"nbf\":%d,\"exp\":%d,\"jti\":\"%s\"%s}",
                issuer, user, now, now, now + seconds, UUID.randomUUID(), extra).getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
        return header + "." + payload + "." + B64.encodeToString(signature.sign());
    }

    /** The subject of a token this stand-in signed and that has not expired, else null. */
    static String subject(String token) throws Exception {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keys.getPublic());
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
            return null;
        }
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        Matcher exp = Pattern.compile("\"exp\":(\\d+)").matcher(payload);
        Matcher sub = Pattern.compile("\"sub\":\"([^\"]*)\"").matcher(payload);
        if (!exp.find() || !sub.find() || Long.parseLong(exp.group(1)) <= System.currentTimeMillis() / 1000) {
            return null;
        }
        return sub.group(1);
    }

    static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int start = bytes[0] == 0 ? 1 : 0;
        return B64.encodeToString(java.util.Arrays.copyOfRange(bytes, start, bytes.length));
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
