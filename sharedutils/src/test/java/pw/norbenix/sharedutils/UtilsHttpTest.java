/*
 * Tests the HTTP helpers in Utils against a local SSO stub and an embedded Jetty server. getJSON
 * and saveFile send name-value parameters to the stub and read its reply as JSON or into a file.
 * writeJSON is called from inside a servlet, and the response is read over a plain connection. One
 * test counts the JVM's sockets before and after repeated requests to catch connections left open.
 */
package pw.norbenix.sharedutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.SsoCenter;

public class UtilsHttpTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private HttpServer startCenter() throws Exception {
		File users = tmp.newFile();
		// The users file gives alice the token t1 and the name Alice. Port 0 leaves the choice of
		// port to the system, and the caller must stop the returned server.
		Files.write(users.toPath(), "alice.accessToken=t1\nalice.name=Alice\n".getBytes());
		return SsoCenter.start(0, users);
	}
	
	@Test
	public void getJSONAndSaveFilePostTheirParameters() throws Exception {
		HttpServer center = startCenter();
		try {
			String sso = "http://localhost:" + center.getAddress().getPort() + "/ssocenter/sso/";
			NameValuePair[] alice = {new BasicNameValuePair("suid", "alice"), new BasicNameValuePair("accessToken", "t1")};
			assertEquals("Alice", Utils.getJSON(sso + "fetch", JSONObject.class, alice).getString("name"));
			File saved = new File(tmp.getRoot(), "sub/answer.txt");
			// The target sits in a sub folder that does not exist yet, so saveFile must create it
			// before writing the reply.
			Utils.saveFile(sso + "authenticate", saved, alice);
			assertEquals("valid", new String(Files.readAllBytes(saved.toPath())));
		} finally {
			center.stop(0);
		}
	}

	/** The sockets this JVM has open, clients' and servers' alike. */
	public static long openSockets() throws IOException {
		// Public so DefaultSSOProxyTest can reuse it. It depends on Linux /proc, and descriptors
		// that close mid-scan count as non-sockets.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith("socket:");
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}
	
	@Test
	public void repeatedRequestsLeaveNoConnectionsOpen() throws Exception {
		HttpServer center = startCenter();
		try {
			String fetch = "http://localhost:" + center.getAddress().getPort() + "/ssocenter/sso/fetch";
			long before = openSockets();
			for (int i = 0; i < 20; i++) {
				Utils.getJSON(fetch, new BasicNameValuePair("suid", "alice"), new BasicNameValuePair("accessToken", "t1"));
			}
			// If each of the twenty requests kept one socket, the count would exceed the margin of
			// ten.
			assertTrue(openSockets() - before < 10);
		} finally {
			center.stop(0);
		}
	}
	
	@Test
	public void writeJSONAnswersAServletRequest() throws Exception {
		JSONObject json = new JSONObject();
		json.put("name", "sharedutils");
		Server server = new Server(0);
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				Utils.writeJSON(json, resp);
			}
		}), "/json");
		server.setHandler(handler);
		server.start();
		try {
			// The server was bound to port 0, so the actual port is read from its first connector
			// after start.
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/json").openConnection();
			// startsWith allows a charset parameter after the media type.
			assertTrue(conn.getContentType().startsWith("application/json"));
			// The "\\A" delimiter makes Scanner return the whole body as a single token.
			assertEquals(json.toJSONString(), new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		} finally {
			server.stop();
		}
	}
}
