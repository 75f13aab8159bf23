/*
 * Stand-in for the update server, which can't be had here: it serves a folder on 127.0.0.1 as the
 * service asks of it, and nothing more.
 *   java stubs/server/updateserver/UpdateServer.java <folder> <port>
 * - A request for a .xml file is a server-info request: where the folder holds that update list,
 *   200 with ALURC: 0 and the list gzipped; where it doesn't, 200 with ALURC: 1 and no body.
 * - Any other path is a file (a diagnostic or update package): its bytes, or from "Range: bytes=N-"
 *   206 and the rest; a missing file is 404.
 * The query is ignored; each request's URI is kept in requests, in order.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

public class UpdateServer {
    private final File root;
    private final HttpServer server;
    public final List<URI> requests = new CopyOnWriteArrayList<URI>();

    public UpdateServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        int status = 200;
        if (path.endsWith(".xml")) {
            exchange.getResponseHeaders().add("ALURC", body == null ? "1" : "0");
            if (body != null) {
                ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
                    gzip.write(body);
                }
                body = gzipped.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
        } else if (body == null) {
            status = 404;
        } else {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                int from = Integer.parseInt(range.substring(6, range.length() - 1));
                body = Arrays.copyOfRange(body, from, body.length);
                status = 206;
            }
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.getPort());
    }
}
