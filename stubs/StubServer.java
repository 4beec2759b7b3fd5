// Stand-in, for runs and tests on this machine, for the outside servers the app calls: the video-link
// server, catbox.moe's upload API and file host, and the update manifest and APK host. One HTTP server
// over a folder of files (the app reaches it through the system property filesadda.server):
//   GET  /api/video?id=ID  {"ok":true,"videoUrl":URL} for the folder's file ID or ID.*; else ok=false
//   POST /user/api.php     multipart reqtype=fileupload + fileToUpload: stores the file, answers its URL
//   GET  /NAME             the folder's file NAME (app.json, app.apk, videos, uploads)
// Run: java stubs/StubServer.java FOLDER [PORT]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer {
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(folder, exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void handle(File folder, HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/video")) {
            String query = exchange.getRequestURI().getRawQuery();
            String id = query == null ? "" : URLDecoder.decode(query.replaceFirst("^.*?\\bid=([^&]*).*$", "$1"), StandardCharsets.UTF_8);
            File[] files = folder.listFiles((dir, name) -> name.equals(id) || name.startsWith(id + "."));
            String json = files == null || files.length == 0 || id.isEmpty()
                ? "{\"ok\":false,\"error\":\"Video not found\"}"
                : "{\"ok\":true,\"videoUrl\":\"" + base + files[0].getName() + "\"}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/user/api.php") && exchange.getRequestMethod().equals("POST")) {
            upload(folder, base, exchange);
        } else {
            File file = new File(folder, path.substring(1));
            if (path.indexOf('/', 1) < 0 && file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
            else send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // Reads the multipart form as catbox.moe's API takes it; ISO-8859-1 keeps every byte as one char.
    private static void upload(File folder, String base, HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String reqtype = null, fileName = null, content = null;
        for (String part : body.split("--" + type.replaceFirst("^.*boundary=\"?([^\";]+)\"?.*$", "$1"))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            if (headers.contains("name=\"reqtype\"")) reqtype = value;
            if (headers.contains("name=\"fileToUpload\"")) {
                fileName = headers.replaceFirst("(?s)^.*filename=\"([^\"]*)\".*$", "$1");
                content = value;
            }
        }
        if (!"fileupload".equals(reqtype) || content == null) {
            send(exchange, 412, "No file given.".getBytes(StandardCharsets.UTF_8));
        } else if (content.isEmpty()) {
            send(exchange, 412, "The file is empty.".getBytes(StandardCharsets.UTF_8));
        } else {
            int dot = fileName.lastIndexOf('.');
            String name = UUID.randomUUID().toString().substring(0, 6) + (dot < 0 ? "" : fileName.substring(dot).replaceAll("[^.\\w]", ""));
            Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            send(exchange, 200, (base + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        start(new File(args[0]), port);
        System.out.println("Stub server on http://127.0.0.1:" + port + "/ serving " + args[0]);
    }
}
