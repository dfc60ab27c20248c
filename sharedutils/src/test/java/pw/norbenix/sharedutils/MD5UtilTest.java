/*
 * Checks that MD5Util and the static Utils helpers give the same hex digest for a string, a file
 * and a stream. They must compare files and streams against a digest correctly and stay correct
 * when Utils is called from several threads at once.
 */
package pw.norbenix.sharedutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MD5UtilTest {
	
	/**
	 * The expected digest of the single character "a", shared by every assertion here.
	 */
	private static final String MD5_OF_A = "0cc175b9c0f1b6a831c399e269772661";
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void digestsStringsFilesAndStreamsAlike() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), "a".getBytes());
		MD5Util md5Util = new MD5Util();
		assertEquals(MD5_OF_A, md5Util.md5Digest("a"));
		assertEquals(MD5_OF_A, md5Util.md5Digest(file));
		assertEquals(MD5_OF_A, md5Util.md5Digest(new ByteArrayInputStream("a".getBytes())));
		assertEquals(MD5_OF_A, Utils.md5Digest(file));
		assertEquals(MD5_OF_A, Utils.md5Digest("a"));
	}
	
	@Test
	public void comparesAgainstADigest() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), "a".getBytes());
		assertTrue(new MD5Util().md5Compare(file, MD5_OF_A));
		assertTrue(Utils.md5Compare(new ByteArrayInputStream("a".getBytes()), MD5_OF_A));
		// This is MD5_OF_A with its leading zero dropped, so the comparison must match the whole
		// 32-character string.
		assertFalse(Utils.md5Compare(file, "cc175b9c0f1b6a831c399e269772661"));
		// A missing file compares as false rather than throwing.
		assertFalse(new MD5Util().md5Compare(new File(tmp.getRoot(), "missing"), MD5_OF_A));
	}
	
	@Test
	public void utilsDigestsRightFromManyThreads() throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> answers = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			String source = "thread " + t;
			// The expected digest comes from a fresh MD5Util on the calling thread. Each of four
			// workers then repeats Utils.md5Digest 20000 times, and any interference between
			// threads shows up as a mismatch and a false answer.
			String expected = new MD5Util().md5Digest(source);
			answers.add(threads.submit(() -> {
				for (int i = 0; i < 20000; i++) {
					if (!expected.equals(Utils.md5Digest(source))) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> answer : answers) {
			assertTrue(answer.get());
		}
		threads.shutdown();
	}
}
