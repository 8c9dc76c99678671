/*
 * Serves files from a fresh temp folder over HTTP on a free loopback port and points
 * AbstractUpdateHandler.domain at it. put stores content under a relative path, creating folders
 * as needed. Each start replaces the folder and the domain, so put affects only the latest site.
 */
package aldetec;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

@SuppressWarnings("javadoc")
class UpdateSite {

    static Path folder;

    static void start() throws IOException {
        folder = Files.createTempDirectory("update-site");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath is decoded, so "Newest%20version.txt" maps to the file with a space.
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // Length -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        AbstractUpdateHandler.domain = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void put(String name, byte[] content) throws IOException {
        Files.createDirectories(folder.resolve(name).getParent());
        Files.write(folder.resolve(name), content);
    }
}
