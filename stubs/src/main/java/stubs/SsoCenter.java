package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * A plain stand-in for the SSO center, a sign-in service that is not rebuilt here. It serves the default
 * paths of DefaultSSOProxy under /ssocenter from a properties file of users: {@code <suid>.accessToken=...}
 * and any other {@code <suid>.<field>=...}.
 * <p>Usage: {@code SsoCenter PORT USERS_FILE}</p>
 */
public class SsoCenter {

    public static HttpServer start(int port, File usersFile) throws IOException {
        Properties users = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ssocenter/sso/authenticate", exchange -> {
            String answer = signedIn(users, Http.form(exchange)) != null ? "valid" : "invalid";
            Http.answer(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/ssocenter/sso/fetch", exchange -> {
            String suid = signedIn(users, Http.form(exchange));
            JSONObject fields = new JSONObject();
            for (String name : users.stringPropertyNames()) {
                if (suid != null && name.startsWith(suid + ".") && !name.equals(suid + ".accessToken")) {
                    fields.put(name.substring(suid.length() + 1), users.getProperty(name));
                }
            }
            Http.answer(exchange, 200, fields.toString());
        });
        server.start();
        return server;
    }

    /** The form's suid when its accessToken is that user's, else null. */
    private static String signedIn(Properties users, Map<String, String> form) {
        String suid = form.get("suid");
        String token = form.get("accessToken");
        return token != null && token.equals(users.getProperty(suid + ".accessToken")) ? suid : null;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("SSO center stand-in at http://localhost:" + server.getAddress().getPort() + "/ssocenter");
    }
}
