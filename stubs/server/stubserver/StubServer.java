// Stand-in for the two servers the app talks to: the house-ads server and the web image search.
// It serves a data folder on the JDK's HTTP server:
//   GET /search?q=WORDS         a JSON array of the URLs (names percent-encoded) of the files in
//                               DATA_DIR/images whose names contain every word, case-insensitively
//   GET /images/NAME            that file
//   GET /ads/ads.php?lang=xx    DATA_DIR/ads.json
//   GET /ads/PACKAGE/banner.png DATA_DIR/ads/PACKAGE/banner.png
// Anything else answers 404. Run alone: java stubs/server/stubserver/StubServer.java DATA_DIR PORT
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class StubServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving dataDir on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(final File dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(dataDir, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(File dataDir, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/search")) {
            String query = exchange.getRequestURI().getRawQuery();
            String words = query != null && query.startsWith("q=")
                    ? URLDecoder.decode(query.substring(2), "UTF-8").toLowerCase(Locale.ROOT).trim() : "";
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
            StringBuilder json = new StringBuilder("[");
            File[] images = new File(dataDir, "images").listFiles();
            for (File image : images == null ? new File[0] : images) {
                boolean matches = true;
                for (String word : words.split("\\s+")) {
                    matches &= image.getName().toLowerCase(Locale.ROOT).contains(word);
                }
                if (matches) {
                    json.append(json.length() > 1 ? "," : "").append('"').append(base)
                            .append(URLEncoder.encode(image.getName(), "UTF-8").replace("+", "%20")).append('"');
                }
            }
            send(exchange, 200, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = path.equals("/ads/ads.php") ? new File(dataDir, "ads.json") : new File(dataDir, path);
        boolean served = path.startsWith("/images/") || path.startsWith("/ads/");
        if (served && !path.contains("..") && file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
