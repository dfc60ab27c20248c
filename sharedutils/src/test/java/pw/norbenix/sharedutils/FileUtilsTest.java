/*
 * Covers FileUtils tree copy and clear, plus path formatting and relative paths. The copy test
 * captures standard error, so a copy that reports a problem fails even when the files arrive.
 */
package pw.norbenix.sharedutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void copiesATreeThenClearsIt() throws Exception {
		// newFolder returns the deepest folder, so source is source/sub, and its parent is the
		// folder being copied.
		File source = tmp.newFolder("source", "sub");
		Files.write(new File(source, "b.txt").toPath(), "b".getBytes());
		Files.write(tmp.newFile("source/a.txt").toPath(), "a".getBytes());
		File dest = new File(tmp.getRoot(), "dest");
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors));
		try {
			FileUtils.recursivelyCopy(source.getParentFile(), dest);
		} finally {
			System.setErr(err);
		}
		assertEquals("", errors.toString());
		assertArrayEquals("a".getBytes(), Files.readAllBytes(new File(dest, "a.txt").toPath()));
		assertArrayEquals("b".getBytes(), Files.readAllBytes(new File(dest, "sub/b.txt").toPath()));
		
		FileUtils.clearDir(dest);
		// After clearDir, a search for ".*" under dest finds nothing left.
		assertEquals(0, FileUtils.fileSearchProgressBuilder().root(dest).pattern(".*").build().run().size());
	}
	
	@Test
	public void formatsAndRelativizesPaths() {
		// Leading slashes are dropped and backslashes become forward slashes, so "//a\b/c" turns
		// into "a/b/c".
		assertEquals("a/b/c", FileUtils.formatPath("//a\\b/c"));
		// The relative path uses forward slashes whatever the platform's separator.
		assertEquals("sub/x.txt", FileUtils.computeRelativePath(new File(tmp.getRoot(), "sub/x.txt"), tmp.getRoot()));
	}
}
