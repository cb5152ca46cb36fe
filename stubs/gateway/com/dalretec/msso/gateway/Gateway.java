/*
 * Stand-in for the gateway that the library talks to, on localhost. The SMC path records each
 * posted result and answers with the next queued msso-smc-* command; the token paths (those of
 * msso_config.properties) register devices with a CA of its own, issue tokens and client
 * credentials, log out and remove devices. Run from the command line with:
 *   Gateway <port> [command ...]   where a command is "msso-smc-status=request&name=value"
 */
package com.dalretec.msso.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class Gateway {

    /** One request that reached the SMC path. */
    public static class Post {
        public final String method;
        public final Map<String, String> headers;
        public final String body;

        Post(String method, Map<String, String> headers, String body) {
            this.method = method;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + headers + " " + body;
        }
    }

    private static final String SMC_PATH = "/smc";
    private static final String ID_TOKEN_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509Certificate caCert;

    private final LinkedList<Map<String, String>> commands = new LinkedList<>();
    private final List<Post> posts = new ArrayList<>();
    /** device identifier -> device id */
    private final Map<String, String> devices = new HashMap<>();
    /** id token -> device identifier */
    private final Map<String, String> sessions = new HashMap<>();
    /** refresh token -> device identifier, each usable once */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** client secrets issued by client_credentials, by secret -> client id */
    private final Map<String, String> issuedSecrets = new HashMap<>();

    public Gateway(int port, String clientId, String clientSecret) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        X500Principal ca = new X500Principal("CN=Gateway stand-in CA");
        caCert = sign(ca, caKeys.getPublic().getEncoded(), ca);

        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(SMC_PATH, this::smc);
        Properties conf = new Properties();
        try (InputStream in = Gateway.class.getResourceAsStream("/com/dalretec/msso/conf/msso_config.properties")) {
            conf.load(in);
        }
        server.createContext(path(conf, "msso.url.register_device"), e -> answer(e, registerDevice(e)));
        server.createContext(path(conf, "msso.url.request_token_sso"), e -> answer(e, token(e, true)));
        server.createContext(path(conf, "msso.url.request_token"), e -> answer(e, token(e, false)));
        server.createContext(path(conf, "msso.url.resource_owner_logout"), e -> answer(e, logout(e)));
        server.createContext(path(conf, "msso.url.remove_device_x509"), e -> answer(e, removeDevice(e)));
        server.createContext(path(conf, "msso.url.client_credentials"), e -> answer(e, clientCredentials(e)));
    }

    private static String path(Properties conf, String key) {
        return URI.create(conf.getProperty(key)).getPath();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. http://localhost:8080 */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public String getSmcUrl() {
        return getUrl() + SMC_PATH;
    }

    /** Queues a command such as "msso-smc-status=request&msso-smc-timeout=5000". */
    public synchronized void queue(String command) {
        Map<String, String> headers = new LinkedHashMap<>(parseForm(command));
        headers.put("msso-smc-ssg-resp", getSmcUrl());
        commands.add(headers);
    }

    /** Takes the next queued command as response headers, or null when none is queued. */
    public synchronized Map<String, List<String>> nextCommandHeaders() {
        Map<String, String> command = commands.poll();
        if (command == null)
            return null;
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (Map.Entry<String, String> header : command.entrySet()) {
            List<String> values = new ArrayList<>();
            values.add(header.getValue());
            headers.put(header.getKey(), values);
        }
        return headers;
    }

    public synchronized List<Post> getPosts() {
        return new ArrayList<>(posts);
    }

    private void smc(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : new String[]{"device-id", "msso-deviceid", "msso-smc-deviceid", "msso-smc-cmd"})
            headers.put(name, exchange.getRequestHeaders().getFirst(name));
        Post post = new Post(exchange.getRequestMethod(), headers, new String(body, StandardCharsets.UTF_8));
        Map<String, List<String>> next;
        synchronized (this) {
            posts.add(post);
            next = nextCommandHeaders();
        }
        System.out.println("gateway received: " + post);
        if (next != null)
            for (Map.Entry<String, List<String>> header : next.entrySet())
                exchange.getResponseHeaders().add(header.getKey(), header.getValue().get(0));
        answer(exchange, new Answer(200, "{}"));
    }

    private static class Answer {
        final int status;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Answer error(int status, String error, String description) {
        return new Answer(status, json("error", error, "error_description", description));
    }

    private synchronized Answer registerDevice(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("client-authorization");
        String basic = auth != null && auth.startsWith("Basic ") ? unb64(auth.substring(6)) : null;
        String[] client = basic == null ? new String[0] : basic.split(":", 2);
        if (client.length != 2 || !knownClient(client[0], client[1]))
            return error(401, "invalid_client", "The client could not be authenticated");
        String deviceId = unb64(exchange.getRequestHeaders().getFirst("device-id"));
        String deviceName = unb64(exchange.getRequestHeaders().getFirst("device-name"));
        if (deviceId == null || deviceName == null)
            return error(400, "invalid_request", "device-id and device-name are required");
        if (!"pem".equals(exchange.getRequestHeaders().getFirst("cert-format")))
            return error(400, "invalid_request", "Only cert-format pem is supported");
        X509Certificate deviceCert;
        try {
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                    Base64.getMimeDecoder().decode(readBody(exchange)));
            deviceCert = sign(new X500Principal(csr.getSubject().getEncoded()),
                    csr.getSubjectPublicKeyInfo().getEncoded(), caCert.getSubjectX500Principal());
        } catch (Exception e) {
            return error(400, "invalid_request", "The certificate signing request is missing or unreadable");
        }
        String identifier = b64(hex(sha256(deviceId)));
        devices.put(identifier, deviceId);
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(deviceCert);
            writer.writeObject(caCert);
        }
        Answer answer = new Answer(200, pem.toString());
        answer.headers.put("device-status", "activated");
        answer.headers.put("device-identifier", identifier);
        if (Boolean.parseBoolean(exchange.getRequestHeaders().getFirst("create-session"))) {
            String idToken = newToken();
            sessions.put(idToken, identifier);
            answer.headers.put("id-token", idToken);
            answer.headers.put("id-token-type", ID_TOKEN_TYPE);
        }
        return answer;
    }

    private boolean knownClient(String id, String secret) {
        return clientId.equals(id) && secret != null && (secret.equals(clientSecret) || id.equals(issuedSecrets.get(secret)));
    }

    private synchronized Answer token(HttpExchange exchange, boolean sso) throws IOException {
        Map<String, String> form = parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
        String identifier = exchange.getRequestHeaders().getFirst("device-identifier");
        if (!knownClient(form.get("client_id"), form.get("client_secret")))
            return error(401, "invalid_client", "The client could not be authenticated");
        if (identifier == null || !devices.containsKey(identifier))
            return error(400, "invalid_request", "The device is not registered");
        String grantType = form.get("grant_type");
        String scope = form.getOrDefault("scope", "openid");
        if (sso) {
            String assertion = form.get("assertion");
            if (assertion == null || !identifier.equals(sessions.get(assertion)) || !ID_TOKEN_TYPE.equals(grantType))
                return error(400, "invalid_grant", "The ID token is not valid for this device");
        } else if ("refresh_token".equals(grantType)) {
            if (!identifier.equals(refreshTokens.remove(form.get("refresh_token"))))
                return error(400, "invalid_grant", "The refresh token is not valid");
        } else if ("password".equals(grantType)) {
            if (isEmpty(form.get("username")) || isEmpty(form.get("password")))
                return error(400, "invalid_grant", "username and password are required");
        } else {
            return error(400, "unsupported_grant_type", "Grant type " + grantType + " is not supported");
        }
        String refreshToken = newToken();
        refreshTokens.put(refreshToken, identifier);
        String idToken = newToken();
        sessions.put(idToken, identifier);
        return new Answer(200, json("access_token", newToken(), "token_type", "Bearer", "expires_in", 3600,
                "scope", scope, "refresh_token", refreshToken, "id_token", idToken, "id_token_type", ID_TOKEN_TYPE));
    }

    private synchronized Answer logout(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
        String auth = exchange.getRequestHeaders().getFirst("authorization");
        String client = auth == null || !auth.startsWith("Basic ") ? "" : unb64(auth.substring(6));
        int colon = client == null ? -1 : client.indexOf(':');
        if (colon < 0 || !knownClient(client.substring(0, colon), client.substring(colon + 1)))
            return error(401, "invalid_client", "The client could not be authenticated");
        String identifier = exchange.getRequestHeaders().getFirst("device-identifier");
        if (identifier == null || !devices.containsKey(identifier))
            return error(400, "invalid_request", "The device is not registered");
        if (!identifier.equals(sessions.remove(form.get("id_token"))))
            return error(400, "invalid_grant", "No session for this ID token");
        return new Answer(200, json("session_status", "logged out"));
    }

    private synchronized Answer removeDevice(HttpExchange exchange) throws IOException {
        String identifier = exchange.getRequestHeaders().getFirst("device-identifier");
        if (!"DELETE".equals(exchange.getRequestMethod()) || identifier == null || devices.remove(identifier) == null)
            return error(404, "invalid_request", "The device is not registered");
        sessions.values().removeIf(identifier::equals);
        refreshTokens.values().removeIf(identifier::equals);
        return new Answer(200, json("result", "removed"));
    }

    private synchronized Answer clientCredentials(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
        if (!clientId.equals(form.get("client_id")) || isEmpty(form.get("nonce")))
            return error(401, "invalid_client", "Unknown client id");
        String secret = newToken();
        issuedSecrets.put(secret, clientId);
        return new Answer(200, json("client_id", clientId, "client_secret", secret,
                "client_expiration", System.currentTimeMillis() / 1000 + 3600));
    }

    private X509Certificate sign(X500Principal subject, byte[] publicKeyInfo, X500Principal issuer) throws Exception {
        Date now = new Date();
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random),
                new Date(now.getTime() - 60000), new Date(now.getTime() + 365L * 24 * 3600 * 1000), subject,
                java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(publicKeyInfo)))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        byte[] body = answer.body.getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<String, String> header : answer.headers.entrySet())
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        exchange.sendResponseHeaders(answer.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** A JSON object of name/value pairs; numbers stay numbers. */
    private static String json(Object... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0)
                json.append(',');
            json.append(quote(pairs[i])).append(':');
            json.append(pairs[i + 1] instanceof Number ? pairs[i + 1].toString() : quote(pairs[i + 1]));
        }
        return json.append('}').toString();
    }

    private static String quote(Object value) {
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String s) {
        try {
            return s == null ? null : new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return String.format("%064x", new BigInteger(1, bytes));
    }

    public static void main(String[] args) throws Exception {
        Gateway gateway = new Gateway(Integer.parseInt(args[0]), System.getProperty("msso.client_id", "msso-client"),
                System.getProperty("gateway.client_secret", "msso-secret"));
        for (int i = 1; i < args.length; i++)
            gateway.queue(args[i]);
        gateway.start();
        System.out.println("gateway stand-in listening at " + gateway.getUrl() + ", SMC at " + gateway.getSmcUrl());
    }
}
