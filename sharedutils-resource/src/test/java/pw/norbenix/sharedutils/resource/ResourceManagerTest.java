/*
 * Exercises ResourceManager against a local HTTP stub that stores uploads in a class-wide
 * temporary folder. The stub starts once before all tests and stops after them. Each test builds
 * its own manager from the default config, changing only the port to the stub's. Uploads go in as
 * streams and come back either as a URL or by reading the stored resource, and one test counts
 * open sockets to catch connections left behind.
 */
package pw.norbenix.sharedutils.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ResourceServer;

public class ResourceManagerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static HttpServer server;
    private static String port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The real port is read back from the bound
        // address on the next line and kept as a string, because setServerPort takes one.
        server = ResourceServer.start(0, tmp.getRoot());
        port = String.valueOf(server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void uploadedResourceComesBackFromItsURL() throws Exception {
        ResourceManager manager = ResourceManager.getResourceManager(ResourceConfig.getDefaultConfig().setServerPort(port));
        byte[] bytes = {1, 2, 3, (byte) 200};
        String url = manager.upload(new ByteArrayInputStream(bytes), "a.bin", "ns");
        // The name is given with a backslash here and with a forward slash on the next line, so
        // both separators must lead to the resource the upload returned.
        assertEquals(manager.getResourceURL("ns\\a.bin"), url);
        assertArrayEquals(bytes, IOUtils.toByteArray(manager.getResourceInputStream("ns/a.bin")));
    }

    @Test
    public void nameWithASpaceUploadsAndReadsBack() throws Exception {
        ResourceManager manager = ResourceManager.getResourceManager(ResourceConfig.getDefaultConfig().setServerPort(port));
        String url = manager.upload(new ByteArrayInputStream(new byte[]{7}), "my file.bin", "ns");
        // The space must survive both the upload and the URL lookup unchanged.
        assertEquals(manager.getResourceURL("ns/my file.bin"), url);
        assertArrayEquals(new byte[]{7}, IOUtils.toByteArray(manager.getResourceInputStream("ns/my file.bin")));
    }

    /** The sockets this JVM has open, clients' and servers' alike. */
    private static long openSockets() throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // A descriptor that closes between listing and reading its link throws, and it
                    // is then counted as not a socket. The /proc path exists only on Linux.
                    return Files.readSymbolicLink(fd).toString().startsWith("socket:");
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void uploadsLeaveNoConnectionsOpen() throws Exception {
        ResourceManager manager = ResourceManager.getResourceManager(ResourceConfig.getDefaultConfig().setServerPort(port));
        long before = openSockets();
        for (int i = 0; i < 20; i++) {
            manager.upload(new ByteArrayInputStream(new byte[]{1}), "c.bin");
        }
        // If each of the twenty uploads kept one socket, the count would pass the margin of ten.
        // The margin leaves room for unrelated sockets opened meanwhile.
        assertTrue(openSockets() - before < 10);
    }

    @Test
    public void uploadAnsweredWithAnotherResultGivesNull() {
        // The expected success signal is set to "stored", and the test expects upload to return
        // null rather than a URL when the server's reply carries another result.
        ResourceConfig config = ResourceConfig.getDefaultConfig().setServerPort(port).setSuccessSignal("stored");
        assertNull(ResourceManager.getResourceManager(config).upload(new ByteArrayInputStream(new byte[]{1}), "b.bin"));
    }
}
