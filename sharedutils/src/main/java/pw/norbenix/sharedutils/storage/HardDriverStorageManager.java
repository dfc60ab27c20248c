/*
 * Keeps files in a fixed local root folder and carries out the storage, copy, move, delete and
 * download operations of its abstract storage manager base. Every relative path is resolved
 * against STORAGE_ROOT, and copying goes through FileUtils.recursivelyCopy. One instance is
 * created lazily by getManager with double-checked locking, and urlPrefix returns an empty string.
 */
package pw.norbenix.sharedutils.storage;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import pw.norbenix.sharedutils.FileUtils;

public class HardDriverStorageManager extends AbstractAsynchronousStorageManager {

	private static final Logger LOGGER = LogManager.getLogger(HardDriverStorageManager.class);
	private static final File STORAGE_ROOT = new File("G:/stubStorage/");
	/**
	 * volatile makes the double-checked locking in getManager publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile HardDriverStorageManager instance;

	public static HardDriverStorageManager getManager() {
		if (instance == null) {
			synchronized (HardDriverStorageManager.class) {
				if (instance == null) {
					instance = new HardDriverStorageManager();
				}
			}
		}
		return instance;
	}

	private HardDriverStorageManager() {
	}

	@Override
	protected void storage(File f, String relativePath) {
		try {
			FileUtils.recursivelyCopy(f, new File(STORAGE_ROOT, relativePath));
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e);
			// The exception is logged, then rethrown so the caller still sees the failed store.
			throw e;
		}
	}

	@Override
	public String urlPrefix() {
		return "";
	}

	@Override
	public void delete(String relativePath) {
		File f = new File(STORAGE_ROOT, relativePath);
		// File.delete returns false for a missing file or a non-empty directory; this is only
		// logged, never thrown.
		if (!f.delete())
			LOGGER.error("Failed to delete File[" + f + "]");
	}

	@Override
	public void copy(String from, String to) {
		File fromFile = new File(STORAGE_ROOT, from);
		File toFile = new File(STORAGE_ROOT, to);
		FileUtils.recursivelyCopy(fromFile, toFile);
	}

	@Override
	public void move(String from, String to) {
		// Backslashes become slashes so parent folders compare equal: "a\\b.txt" and "a/c.txt"
		// both give parent "a" and are renamed.
		from = from.replaceAll("\\\\", "/");
		to = to.replaceAll("\\\\", "/");
		int idx1 = from.lastIndexOf('/');
		int idx2 = to.lastIndexOf('/');
		// With no slash the parent prefix is empty, so "x.txt" to "y.txt" compares "" with "" and
		// is treated as the same folder.
		idx1 = idx1 == -1 ? 0 : idx1;
		idx2 = idx2 == -1 ? 0 : idx2;
		File fromFile = new File(STORAGE_ROOT, from);
		File toFile = new File(STORAGE_ROOT, to);
		// same parent folder: a rename is enough
		if (from.substring(0, idx1).equals(to.substring(0, idx2))) {
			if (!fromFile.renameTo(toFile))
				LOGGER.error("Failed to move File[" + from + "] to File[" + to + "]");
		} else {
			// Across folders the file is copied and then the source is deleted through delete, so
			// a delete failure only logs and leaves both copies.
			FileUtils.recursivelyCopy(fromFile, toFile);
			delete(from);
		}
	}

	@Override
	public void download(String relativePath, File saveFile) {
		FileUtils.recursivelyCopy(new File(STORAGE_ROOT, relativePath), saveFile);
	}
}
