/*
 * Stand-in for the cross promo server, which can't be had here. For any path under the endpoint
 * path of CrossPromoConsts.endpointUrl it serves the file of that path from the folder it is
 * given (FOLDER/wp-fluffyball/data.json for the set, and any icon files), 404 for a missing one.
 * It listens on this machine only; the app reaches it through the JVM's proxy settings
 * (http.proxyHost=127.0.0.1, http.proxyPort=PORT).
 *
 * Run: java stubs/crosspromo-server/crosspromoserver/CrossPromoServer.java FOLDER PORT
 */
package crosspromoserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CrossPromoServer {
    public static final String ENDPOINT_PATH = "/crosspromo/";

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ENDPOINT_PATH, exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(ENDPOINT_PATH.length()));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + ENDPOINT_PATH);
    }
}
