/*
 * Tests HardDriveStorageManager through queued uploads, copy, move, download and delete, then
 * checks the results directly on disk under ROOT. A separate test uses a minimal subclass of
 * AbstractAsynchronousStorageManager. It shows that a file queued from inside a running store call
 * is also stored before waitTillCompleted returns.
 */
package pw.norbenix.sharedutils.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HardDriveStorageManagerTest
{
	/**
	 * The tests read files under this folder directly, so it has to be the folder the manager
	 * stores into.
	 */
	static final File ROOT = new File("G:/stubStorage/");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final HardDriveStorageManager manager = HardDriveStorageManager.getManager();
	/**
	 * A per-instance folder name from nanoTime keeps tests from colliding with files left in the
	 * shared root by earlier runs.
	 */
	private final String dir = "hd" + System.nanoTime();

	static File write(File file, String content) throws IOException
	{
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void uploadsCopiesDownloadsAndDeletes() throws Exception
	{
		File named = write(tmp.newFile(dir + ".txt"), "by name");
		manager.asyncUpload(write(tmp.newFile(), "located"), dir + "/a.txt");
		// Without a location, the file is stored at the root under its own name, which is where
		// the next assertion reads it.
		manager.asyncUpload(named);
		// Uploads are queued, so nothing can be checked until waitTillCompleted returns.
		manager.waitTillCompleted();
		assertEquals("by name", read(new File(ROOT, named.getName())));

		manager.copy(dir + "/a.txt", dir + "/b.txt");
		File saved = new File(tmp.getRoot(), "saved.txt");
		manager.download(dir + "/b.txt", saved);
		assertEquals("located", read(saved));

		manager.delete(named.getName());
		assertFalse(new File(ROOT, named.getName()).exists());
	}

	@Test
	public void movesWithinAndAcrossFolders() throws Exception
	{
		manager.asyncUpload(write(tmp.newFile(), "moving"), dir + "/a.txt");
		manager.waitTillCompleted();
		manager.move(dir + "/a.txt", dir + "/b.txt");
		// The second move targets sub, which does not exist yet, so move must create it.
		manager.move(dir + "/b.txt", dir + "/sub/c.txt");
		assertFalse(new File(ROOT, dir + "/a.txt").exists());
		assertFalse(new File(ROOT, dir + "/b.txt").exists());
		assertEquals("moving", read(new File(ROOT, dir + "/sub/c.txt")));
	}

	/**
	 * The timeout turns a waitTillCompleted that never returns into a failure instead of a hung
	 * build.
	 */
	@Test(timeout = 20000)
	public void fileQueuedWhileOthersAreStoredIsStoredToo() throws Exception
	{
		File first = tmp.newFile();
		File second = tmp.newFile();
		List<File> stored = Collections.synchronizedList(new ArrayList<>());
		AbstractAsynchronousStorageManager queueing = new AbstractAsynchronousStorageManager()
		{
			@Override
			protected void storage(File file, String relativeLocation)
			{
				if (file.equals(first))
				{
					// Queuing the second file from within the first file's store call is the case
					// under test.
					asyncUpload(second);
				}
				stored.add(file);
			}

			@Override
			public String urlPrefix()
			{
				return "";
			}

			@Override
			public void delete(String location)
			{
			}

			@Override
			public void copy(String from, String to)
			{
			}

			@Override
			public void move(String from, String to)
			{
			}

			@Override
			public void download(String relativePath, File saveFile)
			{
			}
		};
		queueing.asyncUpload(first);
		queueing.waitTillCompleted();
		// The order shows that second was stored only after first's call had finished. Its
		// presence shows that waitTillCompleted waited for it too.
		assertEquals(Arrays.asList(first, second), stored);
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesLocationOutsideRoot()
	{
		// "../" + dir resolves outside the root, and the manager must refuse it.
		manager.delete("../" + dir);
	}
}
