// Stand-in for the route sync server, which cannot be had here: serves GET /api/routes with the
// given catalog file as it is (checking routes is the app's job), and 404 for anything else.
// Run: java stubs/RouteServer.java <catalog.json> <port>
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class RouteServer {

    public static HttpServer start(Path catalog, int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            boolean found = "GET".equals(exchange.getRequestMethod()) && "/api/routes".equals(exchange.getRequestURI().getPath());
            byte[] body = found ? Files.readAllBytes(catalog) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (var out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start(); return server;
    }

    public static void main(String[] args) throws Exception { start(Paths.get(args[0]), Integer.parseInt(args[1])); }
}
