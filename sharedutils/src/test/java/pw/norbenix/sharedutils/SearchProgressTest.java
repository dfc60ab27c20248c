/*
 * Tests the SearchProgress built by FileUtils. It covers regex matching over a tree, a filter that
 * keeps the newest of same-named files, running only once, and the argument checks in build.
 */
package pw.norbenix.sharedutils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchProgressTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File old;
	private File newer;
	
	@Before
	public void tree() throws Exception {
		tmp.newFolder("sub", "deeper");
		old = tmp.newFile("a.txt");
		newer = tmp.newFile("sub/deeper/a.txt");
		tmp.newFile("sub/b.log");
		// The root a.txt gets the older timestamp, so the LAST_MODIFIED filter must keep
		// sub/deeper/a.txt.
		old.setLastModified(1000000000000L);
		newer.setLastModified(1600000000000L);
	}
	
	@Test(expected = IllegalStateException.class)
	public void findsEveryMatchOnceOnly() {
		SearchProgress search = FileUtils.fileSearchProgressBuilder().root(tmp.getRoot()).pattern(".*\\.txt").build();
		assertEquals(new HashSet<>(Arrays.asList(old, newer)), new HashSet<>(search.run()));
		// The first run is checked above. The expected IllegalStateException must come from this
		// second run, since a search runs only once.
		search.run();
	}
	
	@Test
	public void lastModifiedKeepsTheNewestOfSameNamedFiles() {
		Collection<File> found = FileUtils.fileSearchProgressBuilder().root(tmp.getRoot().getPath()).pattern(".*")
			.filter(SearchProgress.Filter.LAST_MODIFIED).build().run();
		// The folders also match ".*", yet only files appear in the expected set. b.log stays
		// because no other file shares its name.
		assertEquals(new HashSet<>(Arrays.asList(newer, new File(tmp.getRoot(), "sub/b.log"))), new HashSet<>(found));
	}
	
	@Test(expected = IllegalArgumentException.class)
	public void refusesAMissingRoot() {
		FileUtils.fileSearchProgressBuilder().root(new File(tmp.getRoot(), "missing")).pattern(".*").build();
	}
	
	@Test(expected = IllegalArgumentException.class)
	public void refusesABlankPattern() {
		FileUtils.fileSearchProgressBuilder().root(tmp.getRoot()).pattern(" ").build();
	}
}
