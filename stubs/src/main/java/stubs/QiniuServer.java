package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;

/**
 * A small working replacement for Qiniu's storage service, for the calls that qiniu-java-sdk 7.2.16 makes for
 * QiNiuStorageManager: the form upload (POST / on the upload hosts), copy, move and delete on the rs host, and
 * downloads from a bucket's download host. It keeps each bucket's files in ROOT_DIR/bucket and listens on
 * 127.0.0.1 port 80, since these URLs carry no port: stubs/hosts points the names at this machine.
 * <p>Usage: {@code QiniuServer ROOT_DIR DOWNLOAD_HOST=BUCKET...}</p>
 */
public class QiniuServer {

    public static final int PORT = 80;

    public static HttpServer start(int port, File root, String... downloadHosts) throws IOException {
        Map<String, String> buckets = new HashMap<>();
        for (String hostBucket : downloadHosts) {
            String[] pair = hostBucket.split("=", 2);
            buckets.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
            String bucket = buckets.get(exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", ""));
            String path = exchange.getRequestURI().getPath();
            if (bucket != null) {
                File file = new File(new File(root, bucket), path.substring(1));
                if (file.isFile()) {
                    Http.answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    Http.answer(exchange, 404, "{\"error\":\"Document not found\"}");
                }
            } else if (path.equals("/")) {
                upload(exchange, root);
            } else {
                operate(exchange, root, path.split("/"));
            }
        });
        server.start();
        return server;
    }

    /** The form upload: the bucket is the scope of the upload token's policy. */
    private static void upload(HttpExchange exchange, File root) throws IOException {
        Map<String, FileItem> parts = Http.multipart(exchange);
        String policy = new String(Base64.getUrlDecoder().decode(parts.get("token").getString().split(":")[2]), StandardCharsets.UTF_8);
        String bucket = new JSONObject(policy).getString("scope").split(":")[0];
        String key = parts.get("key").getString("UTF-8");
        File target = new File(new File(root, bucket), key);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), parts.get("file").get());
        Http.answer(exchange, 200, new JSONObject().put("key", key).toString());
    }

    /** /copy/FROM/TO/force/..., /move/FROM/TO/force/... and /delete/ENTRY, an entry being the URL-safe Base64 of bucket:key. */
    private static void operate(HttpExchange exchange, File root, String[] path) throws IOException {
        File from = entry(root, path[2]);
        if (!from.isFile()) {
            Http.answer(exchange, 612, "{\"error\":\"no such file or directory\"}");
            return;
        }
        if (!path[1].equals("delete")) {
            File to = entry(root, path[3]);
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (!path[1].equals("copy")) {
            from.delete();
        }
        Http.answer(exchange, 200, "application/json", new byte[0]);
    }

    private static File entry(File root, String encoded) {
        String entry = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
        int colon = entry.indexOf(':');
        return new File(new File(root, entry.substring(0, colon)), entry.substring(colon + 1));
    }

    public static void main(String[] args) throws IOException {
        String[] downloadHosts = new String[args.length - 1];
        System.arraycopy(args, 1, downloadHosts, 0, downloadHosts.length);
        start(PORT, new File(args[0]), downloadHosts);
        System.out.println("Qiniu replacement on 127.0.0.1:" + PORT);
    }
}
