package com.norveria.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server behind AndroidUpdatePolicy.META_URL and APK_URL, which can't be
 * had here. It serves the two files a run gives it over HTTPS on this machine, port 443 of the
 * loopback address, with the certificate for downloads.example made at build time (pom.xml);
 * the host's hosts file and trust store point the app's fixed URLs at it.
 */
public final class UpdateServerStandIn implements AutoCloseable {
    private final HttpsServer server;

    public UpdateServerStandIn(final byte[] metadata, final byte[] apk) throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("norveria.updateServer"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only these two paths are served, whatever the request method. Any other path gets
            // 404 with no body, as the length of -1 passed to sendResponseHeaders gives.
            byte[] body = path.equals("/android/latest.akandroid") ? metadata
                    : path.equals("/android/Client-arm64.apk") ? apk : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
