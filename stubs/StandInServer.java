/*
 * Stand-in for the app's update host and share server, which can't be had here: one small HTTPS
 * server on 127.0.0.1:443. A hosts file points updates.example and share.example at it and its
 * certificate is trusted, so the app's code is unchanged (target/hosts and target/stand-in.p12,
 * made by the build).
 *
 * - GET serves the files of the folder it is given, as the update host serves its manifest
 *   (solvevia/latest.json) and APKs.
 * - POST takes a payload sent for a share (its path, e.g. /shares/abc) and keeps it; GET on that
 *   path answers every payload kept, oldest first, as a JSON array: what a contact would see.
 *
 * Start: java stubs/StandInServer.java <folder> target/stand-in.p12   (as root, for port 443)
 */
package au.com.solvevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final Path folder;
    private final HttpsServer server;
    private final Map<String, List<String>> shares = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        new StandInServer(Path.of(args[0]), Path.of(args[1]));
        System.out.println("Serving " + args[0] + " on https://127.0.0.1:443");
    }

    public StandInServer(Path folder, Path keyStore) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStore)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The payloads kept for a share's path, oldest first. */
    public List<String> payloads(String path) {
        synchronized (shares) {
            return new ArrayList<>(shares.getOrDefault(path, List.of()));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            String payload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (shares) {
                shares.computeIfAbsent(path, key -> new ArrayList<>()).add(payload);
            }
            status = 204;
        } else if (shares.containsKey(path)) {
            body = ("[" + String.join(",", payloads(path)) + "]").getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = folder.resolve(path.substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
            else status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
