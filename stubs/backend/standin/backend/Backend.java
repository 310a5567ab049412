// Stand-in for the app's PHP backend and the outside services it talks to (Google Places and Directions,
// the SMS gateway, the payment gateway), none of which can be had here. A small HTTP server on 127.0.0.1
// that keeps its data in memory (from seed.json) and computes every answer from the request and that data.
// Start: mvn -B -q test-compile exec:java -Dexec.mainClass=standin.backend.Backend
//        -Dexec.classpathScope=test [-Dexec.args=PORT]   (default port 8089)
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Backend {
    private final HttpServer server;
    final Store store;

    private Backend(int port) throws Exception {
        store = new Store();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1 at that port (0 = a free port). */
    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start: " + e, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws InterruptedException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + b.port() + "/");
        Thread.currentThread().join();
    }

    /** Query string and form body, both UTF-8 url-encoded; a key without "=" gets "". */
    static Map<String, String> params(String... parts) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            for (String kv : part.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
        }
        return p;
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8", body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex.getRequestURI().getRawQuery(),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String base = "http://127.0.0.1:" + port();
            // Every image path gets the same store.picture bytes, unlike the real server, which
            // returns the picture the path names.
            if (path.matches("/img/(cars|pay|drivers)/.+|/api/dp/.+")) { body = ""; type = "image/png"; }
            else if (path.startsWith("/api/") && path.endsWith(".php")) body = Api.handle(store, path.substring(5, path.length() - 4).toLowerCase(), p, base);
            else if (path.equals("/sms/msgSend.php")) { body = Gateways.sms(store, p); type = "text/plain; charset=utf-8"; }
            else if (path.equals("/pay/orderstandard")) { body = Gateways.payPage(store, p, base); type = "text/html; charset=utf-8"; }
            else if (path.equals("/pay/accept") || path.equals("/pay/exception")) body = Gateways.payResult(store, p);
            else if (path.startsWith("/control/")) body = Gateways.control(store, path.substring(9), p);
            else body = Maps.handle(store, path, p);
            if (body == null) { code = 404; type = "text/plain; charset=utf-8"; body = "no such endpoint: " + path; }
        } catch (Exception e) {
            code = 500;
            type = "text/plain; charset=utf-8";
            body = "stand-in error: " + e;
        }
        byte[] out = type.equals("image/png") ? store.picture : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
