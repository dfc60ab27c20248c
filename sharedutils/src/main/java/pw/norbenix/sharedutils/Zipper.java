/*
 * Builds zip archives from files and directory trees, can split a list of files across several
 * archives by size, and extracts archives into a folder. Instance fields hold the archive being
 * written, its file and a copy buffer, and runZip reads them while recursing, so one instance must
 * finish a zip before starting another. Each file packed or entry extracted is logged at info
 * level when enabled and passed to an optional MessageAppender. IOExceptions are printed or logged
 * and skip the item or end the call.
 */
package pw.norbenix.sharedutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <p>Zipper class.</p>
 */
public class Zipper {
	
	private static final Logger l = LogManager.getLogger(Zipper.class);
	private boolean logInfo;
	
	/**
	 * Each call returns a fresh instance with info output on and no appender.
	 */
	public static Zipper getZipper() {
		return new Zipper();
	}
	
	private ZipOutputStream zos;
	private File currentFile;
	private byte[] buffer;
	private MessageAppender appender;
	
	private Zipper() {
		buffer = new byte[4096];
		logInfo = true;
	}
	
	/**
	 * <p>zip.</p>
	 *
	 * @param targetFilePath a {@link java.lang.String} object.
	 * @param source         a {@link java.lang.String} object.
	 */
	public void zip(String targetFilePath, String... source) {
		File[] files = new File[source.length];
		for (int i = 0; i < source.length; i++) {
			files[i] = new File(source[i]);
		}
		zip(targetFilePath, files);
	}
	
	/**
	 * <p>zip.</p>
	 *
	 * @param absoluteFilePath a {@link java.lang.String} object.
	 * @param source           a {@link java.util.Collection} object.
	 */
	public void zip(String absoluteFilePath, Collection<File> source) {
		zip(new File(absoluteFilePath), source);
	}
	
	/**
	 * <p>zip.</p>
	 *
	 * @param targetFile a {@link java.io.File} object.
	 * @param source     a {@link java.util.Collection} object.
	 */
	public void zip(File targetFile, Collection<File> source) {
		zip(targetFile, source.toArray(new File[0]));
	}
	
	/**
	 * <p>zip.</p>
	 *
	 * @param absoluteFilePath a {@link java.lang.String} object.
	 * @param sources          a {@link java.io.File} object.
	 */
	public void zip(String absoluteFilePath, File... sources) {
		zip(new File(absoluteFilePath), sources);
	}
	
	public void zip(File targetFile, File... sources) {
		File parent = targetFile.getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		currentFile = targetFile;
		try {
			if (currentFile.exists()) {
				currentFile.delete();
				currentFile.createNewFile();
			}
			// If the target cannot be opened, the call returns without packing anything.
			zos = new ZipOutputStream(new FileOutputStream(currentFile));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		for (File file : sources) {
			String absPath = file.getAbsolutePath();
			// The mask is the path of the source's parent, ending in a separator, so entries start
			// with the source's own name. Source /data/logs gives the mask /data/, and
			// /data/logs/a.txt becomes the entry logs/a.txt.
			runZip(file, absPath.substring(0, absPath.length() - file.getName().length()));
		}
		try {
			zos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * <p>simplePartitionZip.</p>
	 *
	 * @param targetFilePath a {@link java.lang.String} object.
	 * @param parts          the number of parts.
	 * @param source         a {@link java.util.List} object.
	 * @return a {@link java.util.List} object.
	 */
	public List<File> simplePartitionZip(String targetFilePath, int parts, List<File> source) {
		// Greedy split: each part takes files in list order until its size reaches totalSize /
		// parts, and the last part takes all that remain. With sizes 30, 30 and 40 and two parts,
		// the target is 50, so part 0 holds the first two files (60) and part 1 the last. parts
		// must be above zero, and targetFilePath must contain a dot.
		List<File> zipFiles = new ArrayList<>();
		long totalSize = 0;
		for (File f : source) {
			totalSize += f.length();
		}
		final long increment = totalSize / parts;
		int index = 0;
		long archivedSize = 0;
		int i;
		// out.zip splits into out and .zip, which gives archives named out_0_.zip, out_1_.zip and
		// so on.
		String forePart = targetFilePath.substring(0, targetFilePath.lastIndexOf('.'));
		String extension = targetFilePath.substring(targetFilePath.lastIndexOf('.'),
			targetFilePath.length());
		// Stops early once every byte is archived, so a list whose files are all empty gives no
		// archives.
		for (i = 0; archivedSize < totalSize && i < parts; i++) {
			List<File> subSource = new ArrayList<>();
			long currentSize = 0;
			// the last part takes what is left
			while ((currentSize < increment || i == parts - 1) && index < source.size()) {
				currentSize += source.get(index).length();
				subSource.add(source.get(index));
				index++;
			}
			File zip = new File(forePart + "_" + i + "_" + extension);
			this.zip(zip, subSource.toArray(new File[0]));
			archivedSize += currentSize;
			zipFiles.add(zip);
		}
		return zipFiles;
	}
	
	/**
	 * Recurses into directories and writes each plain file as one entry, named by its path after
	 * pathMask; empty directories get no entry. A directory that cannot be listed is skipped, and
	 * an IOException on one file is printed while the walk goes on.
	 */
	private void runZip(File file, String pathMask) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null) {
				l.error("Can't list Directory[" + file + "], skipped");
				return;
			}
			for (File f : files) {
				runZip(f, pathMask);
			}
		} else {
			try {
				String entryName = file.getAbsolutePath().substring(pathMask.length());
				String message = "packing: \"" + entryName + "\" >>>>> " + currentFile.getName();
				if (logInfo) {
					l.info(message);
				}
				if (appender != null) {
					// The appender gets the plain file name and the full entry name before the
					// bytes are written.
					appender.append(file.getName(), entryName);
				}
				zos.putNextEntry(new ZipEntry(entryName));
				try (FileInputStream fis = new FileInputStream(file)) {
					int length = 0;
					while ((length = fis.read(buffer)) != -1) {
						zos.write(buffer, 0, length);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * <p>unzip.</p>
	 *
	 * @param sourceName a {@link java.lang.String} object.
	 * @param folderName a {@link java.lang.String} object.
	 */
	public void unzip(String sourceName, String folderName) {
		unzip(new File(sourceName), folderName);
	}
	
	/**
	 * <p>unzip.</p>
	 *
	 * @param sourceName a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String unzip(String sourceName) {
		// The folder is the name minus its last extension, so data/pack.zip unzips into data/pack.
		int dotPos = sourceName.lastIndexOf('.');
		if(dotPos == -1) dotPos = sourceName.length();
		String dir = sourceName.substring(0, dotPos);
		unzip(new File(sourceName), dir);
		return dir;
	}
	
	/**
	 * <p>unzip.</p>
	 *
	 * @param source a {@link java.io.File} object.
	 * @param folderName a {@link java.lang.String} object.
	 */
	public void unzip(File source, String folderName) {
		File root = new File(folderName);
		// mkdir creates only the last level; deeper folders for entries are created below as
		// needed.
		root.mkdir();
		ZipInputStream zis;
		try {
			zis = new ZipInputStream(new FileInputStream(source));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		ZipEntry entry;
		try {
			entry = zis.getNextEntry();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				zis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
		byte[] buffer = new byte[4096];
		int length = 0;
		while (entry != null) {
			String message = "working on: " + entry.getName();
			if (logInfo) {
				l.info(message);
			}
			if (appender != null) {
				appender.append(source.getName(), entry.getName());
			}
			String fileAbsPath = root.getAbsolutePath() + File.separator + entry.getName();
			// Entry names such as ../x can resolve outside root. Those entries are skipped, and
			// the stream moves on to the next one.
			if (!isInside(root, new File(fileAbsPath))) {
				l.error("Entry[" + entry.getName() + "] lies outside of folder[" + root + "], skipped");
				try {
					entry = zis.getNextEntry();
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				continue;
			}
			// Everything before the last separator is the entry's parent folder, which is created
			// before the file is written.
			String fileParentPath = fileAbsPath.substring(0, fileAbsPath.lastIndexOf(File.separator));
			File parentFolder = new File(fileParentPath);
			if (!parentFolder.isDirectory()) {
				parentFolder.mkdirs();
			}
			try {
				if (entry.isDirectory()) {
					new File(fileAbsPath).mkdirs();
				} else {
					try (FileOutputStream fos = new FileOutputStream(fileAbsPath)) {
						// Reading the ZipInputStream returns -1 at the end of the current entry,
						// not at the end of the archive.
						while ((length = zis.read(buffer)) != -1) {
							fos.write(buffer, 0, length);
						}
					}
				}
				entry = zis.getNextEntry();
			} catch (IOException e) {
				e.printStackTrace();
				// the entry cannot be advanced past, so stop instead of retrying it forever
				break;
			}
		}
		try {
			zis.closeEntry();
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths, so .. and links are resolved first. The separator added to the
	 * prefix keeps /out2 from counting as inside /out. A path that cannot be resolved counts as
	 * outside.
	 */
	private static boolean isInside(File root, File file) {
		try {
			String rootPath = root.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
			return filePath.equals(rootPath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void setMessageAppender(MessageAppender appender) {
		this.appender = appender;
	}
	
	public void turnOnInfoOutput(boolean on) {
		logInfo = on;
	}
	
	/**
	 * Called once per packed file with its name and entry name, and once per extracted entry with
	 * the archive name and entry name.
	 */
	public interface MessageAppender {
		
		public void append(String fileName, String entryName);
		
	}
	
}
