/*
 * Stand-in for the bundle CDN (https://cdn.dos.zone), which can't be reached here: an HTTPS server
 * on port 443 that serves the files of a folder by their path. Its certificate is the key store
 * that javax.net.ssl.keyStore names (the build makes one for cdn.dos.zone).
 */
package zone.dos.cdn;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CdnServer {

  private CdnServer() {
  }

  public static HttpsServer start(final File root) throws Exception {
    final char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
    final KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType"));
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
      keyStore.load(in, password);
    }
    final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    final SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    final HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      final File file = new File(root, exchange.getRequestURI().getPath());
      if (!file.isFile()) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
          Files.copy(file.toPath(), out);
        }
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(final String[] args) throws Exception {
    start(new File(args[0]));
    System.out.println("Serving " + args[0] + " as https://cdn.dos.zone/");
  }
}
