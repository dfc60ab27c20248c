/*
 * Recursively walks a directory tree and collects every file whose name matches a regex,
 * optionally keeping only the most recently modified file for each file name. Each public search
 * overload resets the shared targetList, and runSearch then descends depth-first and appends hits
 * to it, consulting fileWithSameName for the newest-only filter. Since targetList is instance
 * state replaced on every call, results belong to the latest search on that instance.
 */
package pw.norbenix.sharedutils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FileSearcher {
	private static final Logger LOGGER = LogManager.getLogger(FileSearcher.class);
	public static final int NO_FILTER = 0;
	public static final int LATEST_MODIFIED = 1;

	private List<File> targetList;

	FileSearcher() {

	}

	public List<File> search(String rootFolderPath, String regex) {
		File rootFolder = new File(rootFolderPath);
		return search(rootFolder, regex, NO_FILTER);
	}

	public List<File> search(File rootFolder, String regex) {
		targetList = new ArrayList<>();

		if (rootFolder.isDirectory()) {
			runSearch(rootFolder, regex, NO_FILTER);
		}

		return targetList;
	}

	/**
	 * A root that is not a directory, including a missing path, yields an empty list.
	 */
	public List<File> search(File rootFolder, String regex, int filter) {
		targetList = new ArrayList<>();

		if (rootFolder.isDirectory()) {
			runSearch(rootFolder, regex, filter);
		}

		return targetList;
	}

	public List<File> search(String rootFolderPath, String regex, int filter) {
		File rootFolder = new File(rootFolderPath);
		return search(rootFolder, regex, filter);
	}

	private void runSearch(File file, String regex, int filter) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// listFiles returns null when the directory cannot be read, so that subtree is skipped
			// rather than failing the whole search.
			if (files == null) {
				LOGGER.error("Can't list Directory[" + file + "], skipped");
				return;
			}
			for (File f : files) {
				runSearch(f, regex, filter);
			}
		} else {
			// String.matches needs the whole name to match: ".*\\.jar" hits "a.jar", but "jar"
			// does not.
			if (file.getName().matches(regex)) {
				LOGGER.debug("hit: " + file.getAbsolutePath());
				if (filter == NO_FILTER) {
					// NOP
				} else if (filter == LATEST_MODIFIED) {
					// Example: a/x.log modified at 100 is found first, then b/x.log at 200
					// replaces it; on equal times the first one found stays.
					File f = fileWithSameName(file);
					if (f != null) {
						// keep the already found file when it is at least as new
						if (f.lastModified() >= file.lastModified()) {
							return;
						}

						targetList.remove(f);
					}
				}

				targetList.add(file);
			}
		}
	}

	private File fileWithSameName(File file) {
		// Linear scan of the results; under LATEST_MODIFIED each name occurs at most once, so
		// findFirst is the only candidate.
		return targetList.stream().filter(f -> f.getName().equals(file.getName())).findFirst().orElse(null);
	}
}
