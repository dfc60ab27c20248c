/*
 * Copies files under a fixed local root directory, acting as the disk-backed implementation of the
 * asynchronous storage manager. Every relative location passes through resolve before the disk is
 * touched, and one lazily created instance is shared through getManager.
 */
package pw.norbenix.sharedutils.storage;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import pw.norbenix.sharedutils.FileUtils;

public class HardDriveStorageManager extends AbstractAsynchronousStorageManager
{
	/**
	 * 日志.
	 */
	private static final Logger logger = LogManager.getLogger(HardDriveStorageManager.class);
	/**
	 * 存储根目录.
	 */
	private static final File STORAGE_ROOT = new File("G:/stubStorage/");

	/**
	 * Volatile so that the double-checked locking in getManager publishes a fully constructed
	 * instance.
	 */
	private static volatile HardDriveStorageManager instance;

	public static HardDriveStorageManager getManager()
	{
		if (instance == null)
		{
			synchronized (HardDriveStorageManager.class)
			{
				if (instance == null)
				{
					instance = new HardDriveStorageManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 构造器
	 */
	private HardDriveStorageManager()
	{
	}

	private static File resolve(String relativeLocation)
	{
		File file = new File(STORAGE_ROOT, relativeLocation);
		try
		{
			String root = STORAGE_ROOT.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator keeps a sibling directory such as stubStorage2 from passing
			// the prefix test. For example, ../other canonicalises to a path outside the root and
			// is rejected.
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			if (!path.equals(root) && !path.startsWith(prefix))
			{
				throw new IllegalArgumentException("Location outside storage root: " + relativeLocation);
			}
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Invalid location: " + relativeLocation, e);
		}
		return file;
	}

	@Override
	protected void storage(File file, String relativeLocation)
	{
		try
		{
			FileUtils.recursivelyCopy(file, resolve(relativeLocation));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("Exception!", e);
			// Rethrown so that the base class counts this file as failed.
			throw e;
		}
	}

	@Override
	public String urlPrefix()
	{
		// Empty, so a prefix plus a path yields the bare relative location.
		return "";
	}

	@Override
	public void delete(String location)
	{
		logger.debug("Deleting Resource[" + location + "]");
		File file = resolve(location);
		if (!file.delete())
		{
			logger.error("Failed to delete File[" + file + "]");
		}
	}

	@Override
	public void copy(String from, String to)
	{
		File fromFile = resolve(from);
		File toFile = resolve(to);
		FileUtils.recursivelyCopy(fromFile, toFile);
	}

	@Override
	public void move(String from, String to)
	{
		// Directory parts are compared after backslashes are normalised. For example, a/x.txt to
		// a/y.txt compares a with a and renames, while x.txt to y.txt gets index 0 on both sides
		// and compares two empty strings.
		from = from.replaceAll("\\\\", "/");
		to = to.replaceAll("\\\\", "/");
		int idx1 = from.lastIndexOf('/');
		int idx2 = to.lastIndexOf('/');
		if (idx1 == -1)
		{
			idx1 = 0;
		}
		if (idx2 == -1)
		{
			idx2 = 0;
		}
		File fromFile = resolve(from);
		File toFile = resolve(to);
		// 同一目录下直接重命名，否则复制后删除源文件
		if (from.substring(0, idx1).equals(to.substring(0, idx2)))
		{
			if (!fromFile.renameTo(toFile))
			{
				logger.error("Failed to move File[" + from + "] to File[" + to + "]");
			}
		}
		else
		{
			// Across directories the source is copied and then removed through delete, which logs
			// rather than throws when removal fails.
			FileUtils.recursivelyCopy(fromFile, toFile);
			delete(from);
		}
	}

	@Override
	public void download(String relativePath, File saveFile)
	{
		FileUtils.recursivelyCopy(resolve(relativePath), saveFile);
	}
}
