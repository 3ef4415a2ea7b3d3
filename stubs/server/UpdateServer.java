/*
 * Stand-in for the update server and the device registration server (neither can be had here).
 * Serves a site folder over HTTPS on 127.0.0.1:443 whatever the host name: a request for NAME.zip,
 * where NAME is a folder, gets that folder zipped. register_android_device.jsp appends its query
 * to a file, one line a registration.
 *
 * java stubs/server/UpdateServer.java KEYSTORE PASSWORD SITE_FOLDER REGISTRATIONS_FILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        Path site = Paths.get(args[2]).toAbsolutePath().normalize();
        Path registrations = Paths.get(args[3]);

        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/register_android_device.jsp")) {
                    Files.write(registrations, (exchange.getRequestURI().getRawQuery() + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Path file = site.resolve(path.substring(1)).normalize();
                Path folder = Paths.get(file.toString().replaceAll("\\.zip$", ""));
                if (!file.startsWith(site)) {
                    send(exchange, 403, new byte[0]);
                } else if (Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else if (path.endsWith(".zip") && Files.isDirectory(folder)) {
                    send(exchange, 200, zip(folder));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                send(exchange, 500, new byte[0]);
            }
        });
        server.start();
        System.out.println("Listening on 443, serving " + site);
    }

    private static byte[] zip(Path folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            for (Path f : files) {
                zip.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
