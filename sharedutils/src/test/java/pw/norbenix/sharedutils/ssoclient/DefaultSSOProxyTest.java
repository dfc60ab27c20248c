/*
 * Drives DefaultSSOProxy against the SSO stub. The stub, and a proxy built from a properties file
 * naming its port, are created once for the class and shared by all tests. The tests cover
 * authentication, fetching user info, leftover sockets, and the redirect strings for sign-on and
 * sign-off.
 */
package pw.norbenix.sharedutils.ssoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pw.norbenix.sharedutils.UtilsHttpTest;
import stubs.SsoCenter;

public class DefaultSSOProxyTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static HttpServer center;
	private static ISSOProxy proxy;

	@BeforeClass
	public static void startCenter() throws Exception
	{
		File users = tmp.newFile();
		Files.write(users.toPath(), "alice.accessToken=t1\nalice.name=Alice\n".getBytes());
		center = SsoCenter.start(0, users);
		File settings = tmp.newFile();
		// Only serverPort is set, so every other setting comes from the builder's defaults. The
		// redirect test expects those defaults to point at localhost under /ssocenter/sso/.
		Files.write(settings.toPath(), ("serverPort=" + center.getAddress().getPort()).getBytes());
		DefaultSSOProxy.Builder builder = DefaultSSOProxy.builder();
		builder.fromProperties(settings);
		proxy = builder.build();
	}

	@AfterClass
	public static void stopCenter()
	{
		center.stop(0);
	}

	@Test
	public void authenticatesAndFetchesAUser()
	{
		assertTrue(proxy.authenticate("alice", "t1"));
		assertFalse(proxy.authenticate("alice", "wrong"));
		// The user's info comes back as a map holding only the name entry, not the token.
		assertEquals(Collections.singletonMap("name", "Alice"), proxy.fetchUserInfo("alice", "t1"));
	}

	@Test
	public void repeatedCallsLeaveNoConnectionsOpen() throws Exception
	{
		// Reuses the socket count from UtilsHttpTest. If each of the twenty calls kept a
		// connection, the count would exceed the margin of ten.
		long before = UtilsHttpTest.openSockets();
		for (int i = 0; i < 20; i++)
		{
			proxy.authenticate("alice", "t1");
		}
		assertTrue(UtilsHttpTest.openSockets() - before < 10);
	}

	@Test
	public void buildsSignOnAndSignOffRedirects()
	{
		String sso = "redirect:http://localhost:" + center.getAddress().getPort() + "/ssocenter/sso/";
		// The redirect address is URL-encoded, so "/home" becomes "%2Fhome". Without credentials,
		// the parameters end at leadToSignOn=true.
		assertEquals(sso + "signon?redirectAddress=%2Fhome&leadToSignOn=true", proxy.buildSignOnReturnString("/home"));
		assertEquals(sso + "signon?redirectAddress=%2Fhome&leadToSignOn=false&suid=alice&accessToken=t1",
			proxy.buildSignOnReturnString("/home", "alice", "t1", false));
		assertEquals(sso + "signoff?redirectAddress=%2Fhome&suid=alice&accessToken=t1",
			proxy.buildSignOffReturnString("/home", "alice", "t1"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void signOffRefusesABlankToken()
	{
		// A token of one space counts as blank and is refused.
		proxy.buildSignOffReturnString("/home", "alice", " ");
	}
}
