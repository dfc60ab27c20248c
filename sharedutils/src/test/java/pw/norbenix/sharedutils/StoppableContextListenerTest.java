/*
 * Shows that a FileMonitor bound to a servlet context stops when the Jetty server hosting that
 * context stops. The StoppableContextListener registered on the handler carries out the stop.
 * FileMonitor's log4j output is captured into a string, so the test can wait for the monitor to
 * start and then find its stop message.
 */
package pw.norbenix.sharedutils;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoppableContextListenerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stoppingTheServerStopsTheRegisteredFileMonitor() throws Exception {
        StringWriter log = new StringWriter();
        Logger.getLogger(FileMonitor.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        Server server = new Server(0);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addEventListener(new StoppableContextListener());
        server.setHandler(handler);
        server.start();
        FileMonitor monitor = FileMonitor.builder().records(new HashMap<>()).root(tmp.getRoot().toPath()).build();
        monitor.setServletContext(handler.getServletContext()).start();
        // Waiting for the start message makes sure the monitor is running before the server stops.
        FileMonitorTest.await(() -> log.toString().contains("Monitoring files"));

        server.stop();
        // The stop message begins with the monitor's own toString, so it identifies this monitor.
        assertTrue(log.toString().contains(monitor + " stopped"));
    }
}
