package pw.norbenix.sharedutils.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import pw.norbenix.sharedutils.DelayedExecutor;

/**
 * Collects files and stores them in batches on a DelayedExecutor with a 500 ms delay. Subclasses
 * supply storage and the other operations.
 */
public abstract class AbstractAsynchronousStorageManager
{
	/**
	 * 日志.
	 */
	private static final Logger logger = LogManager.getLogger(AbstractAsynchronousStorageManager.class);

	/**
	 * 延时执行器.
	 */
	private DelayedExecutor delayedExecutor;

	/**
	 * 上传队列.
	 */
	private ArrayList<File> uploadQueue;

	/**
	 * 文件存储Map.
	 */
	private Map<File, String> fileStorageMap;

	/**
	 * 默认构造器.
	 */
	public AbstractAsynchronousStorageManager()
	{
		delayedExecutor = new DelayedExecutor(500L, () -> {
			// what asyncUpload queues meanwhile waits for the next run
			ArrayList<File> queue;
			synchronized (this)
			{
				// The queue is copied and cleared under the same lock asyncUpload takes. Files
				// added during a run then wait for the next one and are neither lost nor stored
				// twice.
				queue = new ArrayList<>(uploadQueue);
				uploadQueue.clear();
			}
			int total = queue.size();
			int uploaded = 0;
			logger.info("Storing, " + total + " files");
			for (File file : queue)
			{
				String relativePath = null;
				try
				{
					relativePath = fileStorageMap.get(file);
					// Without an explicit location only the file name is used, e.g. /tmp/a/b.png
					// is stored as "b.png".
					relativePath = relativePath == null ? file.getName() : relativePath;
					logger.debug("Storing File[" + relativePath + "]");
					storage(file, relativePath);
					uploaded++;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					logger.error("Exception!", e);
					logger.debug("Failed to store File[" + relativePath + "]");
				}
			}
			logger.info(total + " Total, " + uploaded + " stored, " + (total - uploaded) + " failed");
		});
		// These fields must be set before start(), since the executor's task reads both.
		uploadQueue = new ArrayList<>();
		fileStorageMap = Collections.synchronizedMap(new HashMap<>());
		delayedExecutor.start();
	}

	/**
	 * 异步上传一个文件.
	 * <p>
	 * 上传的目的地默认为{@link File#getName()}获得的路径
	 * 若想要自己指定路径，请使用{@link #asyncUpload(File, String)}方法
	 * </p>
	 *
	 * @param file 要上传的文件.
	 */
	public synchronized void asyncUpload(File file)
	{
		uploadQueue.add(file);
		delayedExecutor.trigger();
	}

	/**
	 * 异步上传一个文件.
	 *
	 * @param file             要上传的文件.
	 * @param relativeLocation 要上传的文件的指定目的地.
	 */
	public synchronized void asyncUpload(File file, String relativeLocation)
	{
		// The location is recorded before queueing so the batch finds it. Entries are never
		// removed, and a later call for the same file overwrites the location.
		fileStorageMap.put(file, relativeLocation);
		asyncUpload(file);
	}

	/**
	 * 等待异步上传完成才会返回.
	 */
	public void waitTillCompleted()
	{
		delayedExecutor.waitTillVacant();
	}

	/**
	 * 存储文件到指定位置.
	 *
	 * @param file             要处理的文件.
	 * @param relativeLocation 相对位置.
	 */
	protected abstract void storage(File file, String relativeLocation) throws Exception;

	/**
	 * 获得url前缀.
	 */
	public abstract String urlPrefix();

	/**
	 * 删除指定资源.
	 *
	 * @param location 资源的相对位置.
	 */
	public abstract void delete(String location);

	/**
	 * 复制文件.
	 *
	 * @param from 源路径
	 * @param to   目的路径
	 */
	public abstract void copy(String from, String to);

	/**
	 * 移动文件.
	 *
	 * @param from 源路径
	 * @param to   目的路径
	 */
	public abstract void move(String from, String to);

	/**
	 * 下载文件.
	 * 
	 * @param relativePath 相对路径
	 * @param saveFile     保存文件的文件对象
	 */
	public abstract void download(String relativePath, File saveFile);
}
