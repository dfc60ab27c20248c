package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;

/**
 * A small working replacement for the resource file server that ResourceManager talks to. It stores uploads
 * under ROOT_DIR/storagePath/filename and serves them back.
 * <p>Usage: {@code ResourceServer PORT ROOT_DIR}</p>
 */
public class ResourceServer {

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/resources/upload", exchange -> {
            Map<String, FileItem> parts = Http.multipart(exchange);
            FileItem file = parts.get("file");
            String path = parts.get("storagePath").getString("UTF-8") + "/" + file.getName();
            File target = new File(root, path);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), file.get());
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/resources/get?resourcePath=" + path;
            Http.answer(exchange, 200, new JSONObject().put("result", "success").put("resourceURL", url).toString());
        });
        server.createContext("/resources/get", exchange -> {
            File file = new File(root, Http.params(exchange.getRequestURI().getRawQuery()).get("resourcePath"));
            if (file.isFile()) {
                Http.answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                Http.answer(exchange, 404, "text/plain", new byte[0]);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Resource server replacement at http://localhost:" + server.getAddress().getPort() + "/resources");
    }
}
