/*
 * Checks that a file uploaded through the shared manager ends up, with the same content, at the
 * given relative location under HardDriveStorageManagerTest.ROOT.
 */
package pw.norbenix.sharedutils.storage;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HardDriverStorageManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uploadsToItsLocation() throws Exception
	{
		// The nanoTime in the directory name gives each run its own path, so a file left over from
		// an earlier run cannot make the check pass.
		String location = "hdr" + System.nanoTime() + "/a.txt";
		HardDriverStorageManager manager = HardDriverStorageManager.getManager();
		manager.asyncUpload(HardDriveStorageManagerTest.write(tmp.newFile(), "twin"), location);
		manager.waitTillCompleted();
		assertEquals("twin", HardDriveStorageManagerTest.read(new File(HardDriveStorageManagerTest.ROOT, location)));
	}
}
