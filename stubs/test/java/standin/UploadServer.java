package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's upload server (stubs/; the app's backend is not to be had). POST /upload
 * with multipart/form-data stores the part "file" in a folder and answers, as the body, the URL
 * where GET /files/NAME serves it back. It listens on this machine's loopback address only.
 *
 * <p>Run: {@code java stubs/test/java/standin/UploadServer.java [port] [folder]} (8765 and
 * ./uploads by default; upload_url names port 8765).
 */
public class UploadServer {
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final Path folder;

    public UploadServer(int port, Path folder) throws IOException {
        this.folder = Files.createDirectories(folder).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/files/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || boundaryAt < 0) {
            respond(exchange, 400, "multipart/form-data POST expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] delimiter = ("--" + contentType.substring(boundaryAt + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        for (int part = indexOf(body, delimiter, 0); part >= 0; ) {
            int headersStart = part + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"file\"")) {
                Matcher fileName = FILE_NAME.matcher(headers);
                String name = System.nanoTime() + "-"
                        + (fileName.find() ? Paths.get(fileName.group(1)).getFileName() : "file");
                Files.write(folder.resolve(name), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + name;
                respond(exchange, 200, url.getBytes(StandardCharsets.UTF_8));
                return;
            }
            part = next;
        }
        respond(exchange, 400, "no part named file".getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (file.startsWith(folder) && Files.isRegularFile(file)) {
            respond(exchange, 200, Files.readAllBytes(file));
        } else {
            respond(exchange, 404, new byte[0]);
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        for (int i = from; i <= data.length - wanted.length; i++) {
            int j = 0;
            while (j < wanted.length && data[i + j] == wanted[j]) {
                j++;
            }
            if (j == wanted.length) {
                return i;
            }
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Paths.get(args.length > 1 ? args[1] : "uploads");
        new UploadServer(port, folder);
        System.out.println("Upload server: http://127.0.0.1:" + port + "/upload, files in " + folder.toAbsolutePath());
    }
}
