/*
 * Tests Zipper. It zips a folder and a single file into a new archive and unzips it beside the
 * archive, skips entries that would land outside the target folder, splits a list of files across
 * numbered archives, and writes an archive given a bare file name. Helpers create files whose
 * bytes depend on the name and list an archive's entry names in sorted order.
 */
package pw.norbenix.sharedutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipperTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private File file(String name, int size) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		byte[] bytes = new byte[size];
		// Every byte equals the name's length, so files with different name lengths have different
		// contents, and a mixed-up entry fails the comparison.
		Arrays.fill(bytes, (byte) name.length());
		Files.write(f.toPath(), bytes);
		return f;
	}
	
	private static List<String> entries(File zip) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			List<String> names = new ArrayList<>();
			z.stream().forEach(e -> names.add(e.getName()));
			Collections.sort(names);
			return names;
		}
	}
	
	@Test
	public void zipsAndUnzipsFoldersAndFiles() throws Exception {
		file("data/a.txt", 10);
		file("data/sub/b.txt", 5000);
		File single = file("single.txt", 3);
		List<String> heard = new ArrayList<>();
		Zipper zipper = Zipper.getZipper();
		zipper.setMessageAppender((fileName, entryName) -> heard.add(entryName));
		// out.d does not exist yet, so zip must create the archive's parent folder. The dot in the
		// folder name also checks that unzip strips only the extension.
		File zip = new File(tmp.getRoot(), "out.d/archive.zip");
		zipper.zip(zip, new File(tmp.getRoot(), "data"), single);
		Collections.sort(heard);
		// Entries from the folder carry the folder's own name as a prefix, while the single file
		// sits at the top level.
		assertEquals(Arrays.asList("data/a.txt", "data/sub/b.txt", "single.txt"), heard);
		
		String folder = zipper.unzip(zip.getPath());
		// Given only the archive path, unzip extracts into a folder beside it named after the
		// archive without ".zip".
		assertEquals(new File(tmp.getRoot(), "out.d/archive").getPath(), folder);
		for (String name : heard) {
			assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()),
				Files.readAllBytes(new File(folder, name).toPath()));
		}
	}
	
	@Test
	public void skipsEntriesOutsideTheFolder() throws Exception {
		File zip = new File(tmp.getRoot(), "evil.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../x" would resolve to tmp/x outside out, so it must be skipped while ok.txt after
			// it is still written.
			zos.putNextEntry(new ZipEntry("../x"));
			zos.write(1);
			zos.putNextEntry(new ZipEntry("ok.txt"));
			zos.write(2);
		}
		File out = new File(tmp.getRoot(), "out");
		Zipper.getZipper().unzip(zip, out.getPath());
		assertFalse(new File(tmp.getRoot(), "x").exists());
		assertArrayEquals(new byte[]{2}, Files.readAllBytes(new File(out, "ok.txt").toPath()));
	}
	
	@Test
	public void partitionZipSplitsBySize() throws Exception {
		List<File> source = Arrays.asList(file("p1", 100), file("p2", 100), file("p3", 150), file("p4", 50));
		String target = new File(tmp.getRoot(), "parts.zip").getPath();
		List<File> parts = Zipper.getZipper().simplePartitionZip(target, 2, source);
		// Part names come from the target with "_index_" inserted before ".zip", listed in index
		// order.
		assertEquals(Arrays.asList(new File(tmp.getRoot(), "parts_0_.zip"), new File(tmp.getRoot(), "parts_1_.zip")), parts);
		assertEquals(Arrays.asList("p1", "p2"), entries(parts.get(0)));
		assertEquals(Arrays.asList("p3", "p4"), entries(parts.get(1)));
	}
	
	@Test
	public void partitionZipKeepsEveryFileWhenTheSizeDoesNotDivide() throws Exception {
		List<File> source = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			// Ten one-byte files cannot split evenly into three parts, so the test only checks
			// that all ten entries appear across the parts.
			source.add(file("e" + i, 1));
		}
		List<String> archived = new ArrayList<>();
		for (File part : Zipper.getZipper().simplePartitionZip(new File(tmp.getRoot(), "ten.zip").getPath(), 3, source)) {
			archived.addAll(entries(part));
		}
		assertEquals(10, archived.size());
	}
	
	@Test
	public void zipsToABareFileName() throws Exception {
		// A bare name has no parent File. nanoTime keeps the name unique in the working directory,
		// and finally removes the file.
		File zip = new File("bare" + System.nanoTime() + ".zip");
		try {
			Zipper.getZipper().zip(zip, file("bare.txt", 1));
			assertEquals(Collections.singletonList("bare.txt"), entries(zip));
		} finally {
			zip.delete();
		}
	}
}
