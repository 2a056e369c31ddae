/*
 * Stand-in for the two ADM server endpoints that SendADM calls (token and messages), over HTTPS on
 * 127.0.0.1. At start it makes a self-signed certificate with keytool, in the key store that
 * javax.net.ssl.trustStore names, listens on the port of adm.endpoint, runs the given main class
 * (SendADM by default) and stops. Tokens are made per run; each request is checked, and a failed
 * check answers an error status with a reason.
 */
package com.amazon.device.messaging.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ADMServerStandIn {
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        String storePath = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        new File(storePath).delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "adm",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", storePath, "-storepass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storePath)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", URI.create(System.getProperty("adm.endpoint")).getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/auth/O2/token", ADMServerStandIn::token);
        server.createContext("/messaging/registrations/", ADMServerStandIn::message);
        server.start();
        try {
            Class.forName(args.length > 0 ? args[0] : "com.meldelix.ADM.SendADM").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            server.stop(0);
        }
    }

    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !"application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            answer(exchange, 400, "reason", "a form POST is expected");
        } else if (!"client_credentials".equals(form.get("grant_type")) || !"messaging:push".equals(form.get("scope"))) {
            answer(exchange, 400, "reason", "grant_type client_credentials with scope messaging:push is expected");
        } else if (form.getOrDefault("client_id", "").isEmpty() || form.getOrDefault("client_secret", "").isEmpty()) {
            answer(exchange, 401, "reason", "client_id and client_secret are required");
        } else {
            String token = "Atc|" + UUID.randomUUID();
            tokens.add(token);
            answer(exchange, 200, "access_token", token);
        }
    }

    private static void message(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        String body = body(exchange);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.length != 5 || !"messages".equals(path[4]) || !"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 404, "reason", "POST /messaging/registrations/{id}/messages is expected");
        } else if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            answer(exchange, 401, "reason", "a bearer token from /auth/O2/token is required");
        } else if (!"com.amazon.device.messaging.ADMMessage@1.0".equals(exchange.getRequestHeaders().getFirst("X-Amzn-Type-Version"))
                || !"com.amazon.device.messaging.ADMSendResult@1.0".equals(exchange.getRequestHeaders().getFirst("X-Amzn-Accept-Type"))
                || !"application/json".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            answer(exchange, 400, "reason", "the ADM type, accept and content headers are required");
        } else {
            try {
                if (!new Gson().fromJson(body, JsonObject.class).get("data").isJsonObject()) {
                    throw new IllegalArgumentException();
                }
            } catch (RuntimeException e) {
                answer(exchange, 400, "reason", "the body must hold a data object");
                return;
            }
            answer(exchange, 200, "registrationID", path[3]);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange exchange, int status, String key, String value) throws IOException {
        byte[] json = new Gson().toJson(Map.of(key, value)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
