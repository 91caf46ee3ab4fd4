// Stand-in for the BikerNet tracker server, which cannot be had here. It listens on 127.0.0.1 on
// the given port (0 picks a free one) and serves the given folder: POST .../prod/report.php keeps
// and prints each form-encoded position report and answers 0 when the report has its msgid,
// userid and tripid, 1 when not; GET serves the folder's files (index.html for a folder).
// Run alone: java stubs/server/trackerserver/TrackerServer.java PORT FOLDER
package trackerserver;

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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class TrackerServer {
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final File folder;

    public TrackerServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/prod/report.php")) {
            Map<String, String> report = new LinkedHashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    report.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
            }
            reports.add(report);
            System.out.println("TrackerServer: report " + report);
            boolean complete = report.containsKey("msgid") && report.containsKey("userid") && report.containsKey("tripid");
            reply(exchange, 200, (complete ? "0" : "1").getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(exchange.getRequestMethod())) {
            File file = new File(folder, path).getCanonicalFile();
            if (file.isDirectory()) file = new File(file, "index.html");
            if (file.toPath().startsWith(folder.toPath()) && file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            reply(exchange, 405, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new TrackerServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("TrackerServer: listening on http://127.0.0.1:" + args[0] + "/, serving " + args[1]);
    }
}
