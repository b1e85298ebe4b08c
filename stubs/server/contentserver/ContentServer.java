// Stand-in for the magazine's content server, on 127.0.0.1 only.
// Run: java stubs/server/contentserver/ContentServer.java [port] [contentDir] [key]
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ContentServer {
    private static final Map<String, String> ANSWERS = Map.of(
            "/syrono/app/install", "{\"succeeded\":true}",
            "/syrono/app/statistics/read", "{\"succeeded\":true}",
            "/cpi/crash", "{\"en\":0}");

    private final File contentDir;
    private final byte[] key;
    private final Map<String, List<String>> posts = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    private ContentServer(File contentDir, String key) {
        this.contentDir = contentDir;
        this.key = key.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/content");
        String key = args.length > 2 ? args[2] : "1234123412341234";
        ContentServer s = start(port, dir, key);
        System.out.println("content server on http://127.0.0.1:" + s.port() + " serving " + dir.getAbsolutePath());
    }

    /** Starts serving contentDir on 127.0.0.1:port (0 picks a free port, see port()). */
    public static ContentServer start(int port, File contentDir, String key) throws IOException {
        ContentServer s = new ContentServer(contentDir, key);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The decoded bodies (or query strings) received on an endpoint path, oldest first. */
    public synchronized List<String> posts(String path) {
        return new ArrayList<>(posts.getOrDefault(path, List.of()));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String answer = ANSWERS.get(path);
            if (answer != null) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (body.isEmpty() && ex.getRequestURI().getRawQuery() != null)
                    body = ex.getRequestURI().getRawQuery();
                try {
                    body = URLDecoder.decode(body, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException notForm) {
                    // kept as received
                }
                synchronized (this) {
                    posts.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
                }
                System.out.println(ex.getRequestMethod() + " " + path + " " + body);
                send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
                return;
            }
            File aes = new File(contentDir, "aes" + path);
            File plain = new File(contentDir, "plain" + path);
            if (path.contains("..")) {
                send(ex, 404, "text/plain", new byte[0]);
            } else if (aes.isFile()) {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                send(ex, 200, "application/octet-stream", cipher.doFinal(Files.readAllBytes(aes.toPath())));
            } else if (plain.isFile()) {
                send(ex, 200, type(path), Files.readAllBytes(plain.toPath()));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private static String type(String path) {
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
