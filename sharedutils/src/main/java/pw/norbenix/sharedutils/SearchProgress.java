/*
 * Walks a directory tree from a root and collects every plain file whose whole name matches a
 * regular expression. The Builder checks the root and the pattern, picks one of two nested
 * subclasses by Filter, and copies both values into it. run() then recurses with runSearch, hands
 * each hit to the subclass's addToResult, and returns its result(). One subclass keeps all hits in
 * visit order; the other keeps one file per name. Each instance can be run only once.
 */
package pw.norbenix.sharedutils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class SearchProgress {
	
	private static final Logger l = LogManager.getLogger(SearchProgress.class);
	private File root;
	private String regex;
	private boolean run = false;
	
	/**
	 * Private, so only the nested subclasses here can extend this class.
	 */
	private SearchProgress() {}
	
	public Collection<File> run() {
		// A second call fails, because the subclasses keep their hits from the first run.
		if (run) {
			throw new IllegalStateException("The search process has already begun");
		}
		run = true;
		runSearch(root);
		return result();
	}
	
	protected void runSearch(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					runSearch(f);
				}
			}
		} else {
			// matches tests the whole name and not a part of it, so the pattern txt would not hit
			// a.txt.
			if (file.getName().matches(regex)) {
				l.debug("hit: " + file.getAbsolutePath());
				addToResult(file);
			}
		}
	}
	
	protected abstract void addToResult(File file);
	
	protected abstract Collection<File> result();
	
	public enum Filter {
		NO_FILTER,
		LAST_MODIFIED;
	}
	
	private static class PlainSearchProgress extends SearchProgress {
		
		private List<File> list = new ArrayList<>();
		
		public PlainSearchProgress() {
			super();
		}
		
		@Override
		protected void addToResult(File file) {
			list.add(file);
		}
		
		@Override
		protected List<File> result() {
			return list;
		}
	}
	
	private static class LastModifiedSearchProgress extends SearchProgress {
		
		private Map<String, File> map = new HashMap<>();
		
		private LastModifiedSearchProgress() {
			super();
		}
		
		@Override
		protected void addToResult(File file) {
			String name = file.getName();
			File stored = map.get(name);
			if (stored != null) {
				// The stored file is kept only when it is strictly newer. On equal times, the file
				// visited later replaces it.
				if (stored.lastModified() > file.lastModified()) {
					return;
				}
			}
			map.put(name, file);
		}
		
		@Override
		protected Collection<File> result() {
			return map.values();
		}
		
	}
	
	public static class Builder {
		
		private File root;
		private Filter filter = Filter.NO_FILTER;
		private String regex;
		
		/**
		 * Package-private; FileUtils.fileSearchProgressBuilder is the public way to get a Builder.
		 */
		Builder() {}
		
		public SearchProgress build() {
			if (root == null || !root.exists()) {
				throw new IllegalArgumentException("Search root isn't set or invalid");
			}
			// A pattern made only of whitespace counts as unset.
			if (regex == null || regex.trim().length() == 0) {
				throw new IllegalArgumentException("File Name Pattern isn't set or invalid");
			}
			
			SearchProgress process = null;
			switch (filter) {
				case NO_FILTER:
					process = new PlainSearchProgress();
					break;
				case LAST_MODIFIED:
					process = new LastModifiedSearchProgress();
					break;
				default:
					break;
			}
			process.root = this.root;
			process.regex = this.regex;
			
			return process;
		}
		
		public Builder root(File root) {
			this.root = root;
			return this;
		}
		
		public Builder root(String root) {
			return root(new File(root));
		}
		
		public Builder filter(Filter filter) {
			this.filter = filter;
			return this;
		}
		
		public Builder pattern(String regex) {
			this.regex = regex;
			return this;
		}
		
	}
	
}
