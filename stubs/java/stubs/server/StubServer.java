/*
 * Stand-in for the SDK's servers (the ad server's mediation answer, VAST documents, media and images, tracking
 * and click URLs, the log server, the cloud config), which can't be had here. It listens on 127.0.0.1, port 80
 * (HTTP) and 443 (HTTPS with a certificate made by keytool on start and trusted by this JVM), and the JVM's hosts
 * file (stubs/hosts, -Djdk.net.hosts.file) points the SDK's server names here. It serves the files of a data
 * folder by host and path (dataDir/<host>/<path>); a missing file on a host that has a folder is a 404; any
 * request to a host with no folder (tracking, clicks, event reports) is answered 200 with an empty text/plain
 * body. Every request is recorded and printed.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    /** One request as the server received it. Header names are lower-cased. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String host, String path, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final char[] PASSWORD = "stubserver".toCharArray();
    private static SSLContext sslContext;

    private final File dataDir;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private HttpsServer https;

    private StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts the server for a data folder; the caller stops it. */
    public static StubServer start(File dataDir) throws IOException {
        StubServer server = new StubServer(dataDir);
        SSLContext context = sslContext();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(context));
        for (HttpServer s : new HttpServer[] {server.http, server.https}) {
            s.createContext("/", server::handle);
            s.start();
        }
        return server;
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] in = exchange.getRequestBody().readAllBytes();
        Map<String, List<String>> headers = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
        }
        Request request = new Request(exchange.getRequestMethod(), host, query == null ? path : path + "?" + query,
                headers, new String(in, StandardCharsets.UTF_8));
        requests.add(request);
        System.out.println("[server] " + request);

        File hostDir = new File(dataDir, host);
        File file = new File(hostDir, path);
        int status;
        byte[] out = new byte[0];
        if (!hostDir.isDirectory()) {
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
        } else if (file.isFile()) {
            status = 200;
            out = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "xml": return "application/xml";
            case "json": return "application/json";
            case "mp4": return "video/mp4";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    /**
     * A key pair for every name in the hosts file, made once per JVM with keytool; this JVM's HTTPS connections
     * trust it from then on, as a device would trust a server's certificate.
     */
    private static synchronized SSLContext sslContext() throws IOException {
        if (sslContext != null) {
            return sslContext;
        }
        try {
            StringBuilder names = new StringBuilder("SAN=ip:127.0.0.1");
            for (String line : Files.readAllLines(Path.of(System.getProperty("jdk.net.hosts.file")))) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length > 1 && !cols[0].startsWith("#")) {
                    names.append(",dns:").append(cols[1]);
                }
            }
            File store = File.createTempFile("stubserver", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stubserver", "-ext", names.toString(), "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream is = new FileInputStream(store)) {
                keyStore.load(is, PASSWORD);
            }
            store.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            sslContext = context;
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
