/*
 * Stand-in for the environments' photo store (EnvironmentConfig.storageUrl,
 * https://storage-*.example/siteimages/<guid>): not the real store. It keeps in memory the site
 * images that the stand-in cloud server took from UPDATE_SITE_CONFIG and serves them over HTTPS on
 * the stand-in's loopback address, port 443, with the stand-in's key pair (stubs/cloud-server.jks,
 * whose certificate names the storage hosts; stubs/hosts maps those names to the address). It
 * starts listening with the first image it keeps.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

final class StorageServer {
    static final int PORT = 443;
    static final String PATH = "/siteimages/";

    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, Instant> stored = new ConcurrentHashMap<>();
    private HttpsServer server;

    /** Keeps an image under its GUID, as stored now. */
    synchronized void put(String guid, byte[] image, SSLContext tls) throws IOException {
        images.put(guid.toUpperCase(), image);
        stored.put(guid.toUpperCase(), Instant.now());
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress(CloudServer.ADDRESS, PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext(PATH, this::get);
            server.start();
        }
    }

    private void get(HttpExchange exchange) throws IOException {
        String guid = exchange.getRequestURI().getPath().substring(PATH.length()).toUpperCase();
        byte[] image = images.get(guid);
        if (image == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.getResponseHeaders().set("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(stored.get(guid).atOffset(ZoneOffset.UTC)));
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        }
        exchange.close();
    }

    synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
    }
}
