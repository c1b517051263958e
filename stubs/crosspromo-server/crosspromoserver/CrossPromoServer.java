/*
 * Stand-in for the cross promo server, which can't be had here. For any path under the endpoint
 * path of CrossPromoConsts.endpointUrl it serves the file of that path from the folder it is
 * given (FOLDER/wp-fluffyball/data.json for the set, and any icon files), 404 for a missing one.
 * It speaks HTTPS as crosspromo.example, with a certificate made by keytool at each start, and
 * listens on this machine only: the app reaches it through the JVM's proxy settings
 * (https.proxyHost=127.0.0.1, https.proxyPort=PORT), whose CONNECT tunnels it leads to itself.
 *
 * Run: java stubs/crosspromo-server/crosspromoserver/CrossPromoServer.java FOLDER PORT
 */
package crosspromoserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CrossPromoServer {
    public static final String ENDPOINT_PATH = "/crosspromo/";
    public static final String HOST = "crosspromo.example";
    private static final String PASSWORD = "crosspromo";

    private final HttpsServer server;
    private final ServerSocket proxy;
    /** The key store of the server's certificate, also usable as a trust store. */
    public final Path keyStore;
    /** A client context that trusts the server's certificate. */
    public final SSLContext clientContext;

    private CrossPromoServer(Path folder, int port) throws Exception {
        keyStore = Files.createTempDirectory("crosspromo").resolve("crosspromo.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-alias", HOST, "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance(keyStore.toFile(), PASSWORD.toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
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

        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public static CrossPromoServer start(Path folder, int port) throws Exception {
        return new CrossPromoServer(folder, port);
    }

    /** The port that takes the proxy's CONNECT requests. */
    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers a CONNECT request, whatever host it names, then joins the client to the server. */
    private void tunnel(Socket client) {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            // The request line and headers end with an empty line.
            for (int last = 0; last != 0x0D0A0D0A; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                last = (last << 8) | b;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                try {
                    in.transferTo(target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException e) {
                    // the other direction ends the tunnel
                }
            });
            target.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // a client that went away
        }
    }

    public static void main(String[] args) throws Exception {
        CrossPromoServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " as https://" + HOST + ENDPOINT_PATH + " through the proxy 127.0.0.1:"
                + server.port() + "; its certificate is in " + server.keyStore + " (password " + PASSWORD + ")");
    }
}
