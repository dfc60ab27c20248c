/*
 * Static helpers for local files: emptying a directory tree, copying a file or a whole tree,
 * normalising path strings to forward slashes with no leading slash, and starting a search
 * builder. recursivelyCopy passes each file's bytes through Utils.copyStream.
 */
package pw.norbenix.sharedutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FileUtils {
	
	private static final Logger l = LogManager.getLogger(FileUtils.class);
	
	/**
	 * Deletes every plain file below dir at any depth. Subdirectories are emptied by recursion but
	 * are not removed. A non-directory is logged and left untouched.
	 */
	public static void clearDir(File dir) {
		if(!dir.isDirectory()) {
			l.error("File[" + dir + "] is not a directory");
			return;
		}
		File[] files = dir.listFiles();
		if(files == null) return;
		for(File f : files) {
			if(f.isDirectory()) {
				clearDir(f);
			}else {
				f.delete();
			}
		}
	}
	
	public static void recursivelyCopy(File source, File destination) {
		if(source.isDirectory()) {
			// A plain file at the destination path is deleted first so that a directory can be
			// created in its place.
			if(!destination.isDirectory()) {
				destination.delete();
				destination.mkdirs();
			}
			for(File subSource : source.listFiles()) {
				File subDest = new File(destination, subSource.getName());
				recursivelyCopy(subSource, subDest);
			}
			return;
		}
		if(!destination.getParentFile().isDirectory()) {
			destination.getParentFile().mkdirs();
		}
		System.out.println("coping: " + source.getName());
		try (FileInputStream fis = new FileInputStream(source); FileOutputStream fos = new FileOutputStream(destination)) {
			Utils.copyStream(fis, fos);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public static String formatPath(String path) {
		if(path == null) {
			throw new NullPointerException("Argument 'path' should not be null!");
		}
		return path.replaceAll("\\\\", "/").replaceAll("^/+", "");
	}
	
	public static String formatPath(Path path) {
		return formatPath(path.toString());
	}
	
	public static String computeRelativePath(File file, File root) {
		// Cuts the root's absolute path out of the file's: root /a and file /a/b/c.txt leave
		// /b/c.txt, which formatPath turns into b/c.txt.
		return formatPath(file.getAbsolutePath().replace(root.getAbsolutePath(), ""));
	}
	
	public static SearchProgress.Builder fileSearchProgressBuilder() {
		return new SearchProgress.Builder();
	}
	
}
