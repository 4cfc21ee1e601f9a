// Stand-in for the ad API, the stat server and the consent stats server, on one local port:
//   java stubs/AdServer.java [port]      (port 0 takes a free one; the first line printed names it)
// GET  .../app/tip/{locale}, .../app/see_also/{locale}: the next item of that kind from
//      stubs/inventory.txt, in turn, as {"code":200,"response":{...}}, or {"code":404} when it has none.
// POST (stats): events base64-encoded and joined by '$'; each is printed decoded as "event {...}".
// GET  .../pp.php?bundle=...&a=...: a consent stat, printed as "consent bundle=... a=...".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
    private final Map<String, List<String>> inventory = new HashMap<>();
    private final Map<String, Integer> next = new HashMap<>();

    AdServer(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            inventory.computeIfAbsent(line.substring(0, space), k -> new ArrayList<>()).add(line.substring(space + 1).trim());
        }
    }

    synchronized String nextItem(String kind) {
        List<String> items = inventory.get(kind);
        if (items == null || items.isEmpty()) return "{\"code\":404}";
        int i = next.getOrDefault(kind, 0);
        next.put(kind, (i + 1) % items.size());
        return "{\"code\":200,\"response\":" + items.get(i) + "}";
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String answer;
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String event : body.split("\\$")) {
                if (!event.isEmpty()) {
                    print("event " + new String(Base64.getDecoder().decode(event), StandardCharsets.UTF_8));
                }
            }
            answer = "ok";
        } else if (path.contains("/app/tip/")) {
            answer = nextItem("tip");
        } else if (path.contains("/app/see_also/")) {
            answer = nextItem("see_also");
        } else if (path.endsWith("pp.php")) {
            print("consent " + (query == null ? "" : query.replace('&', ' ')));
            answer = "ok";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        print(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static synchronized void print(String line) {
        System.out.println(line);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AdServer server = new AdServer(Files.readAllLines(Paths.get("stubs/inventory.txt")));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                print("error " + e);
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        http.start();
        print("AdServer listening on http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }
}
