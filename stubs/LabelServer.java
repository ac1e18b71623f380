// Stand-in, for runs and tests here, for two outside servers that can't be reached:
// the label server (a game's server: each GET <base>/<file> answered from the file of that name
// in a folder) and the location service (GET /cityjson: the caller's address looked up in the
// folder's places.txt, one "address place" a line, read on each request).
// Start: java stubs/LabelServer.java <port> [folder, default stubs/data]   (port 0: any free one)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LabelServer {

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/cityjson")) {
                String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
                String place = place(folder.resolve("places.txt"), caller);
                String json = "{\"cip\": \"" + caller + "\"" + (place == null ? "" : ", \"cname\": \"" + place + "\"") + "}";
                answer(exchange, 200, ("var returnCitySN = " + json + ";").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
            if (Files.isRegularFile(file)) {
                answer(exchange, 200, Files.readAllBytes(file));
            } else {
                answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("LabelServer on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + folder);
    }

    /** The place that the table gives for an address, or null. */
    private static String place(Path table, String address) throws IOException {
        if (Files.isRegularFile(table)) {
            for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length == 2 && parts[0].equals(address)) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
