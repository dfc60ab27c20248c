package pw.norbenix.sharedutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class UtilsHttpTest {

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
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/json").openConnection();
			assertTrue(conn.getContentType().startsWith("application/json"));
			assertEquals(json.toJSONString(), new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		} finally {
			server.stop();
		}
	}
}
