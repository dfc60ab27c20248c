package pw.norbenix.sharedutils.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;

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
        assertEquals(manager.getResourceURL("ns\\a.bin"), url);
        assertArrayEquals(bytes, IOUtils.toByteArray(manager.getResourceInputStream("ns/a.bin")));
    }

    @Test
    public void uploadAnsweredWithAnotherResultGivesNull() {
        ResourceConfig config = ResourceConfig.getDefaultConfig().setServerPort(port).setSuccessSignal("stored");
        assertNull(ResourceManager.getResourceManager(config).upload(new ByteArrayInputStream(new byte[]{1}), "b.bin"));
    }
}
