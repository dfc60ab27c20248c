/*
 * Stores files in a bucket through the Qiniu SDK, acting as the cloud implementation of the
 * asynchronous storage manager. The static block reads the bucket name and credentials once from a
 * classpath properties file. They are shared by the single lazily created instance, whose upload
 * and bucket managers carry out each operation.
 */
package pw.norbenix.sharedutils.storage;

import com.qiniu.common.QiniuException;
import com.qiniu.common.Zone;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.UploadManager;
import com.qiniu.util.Auth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import pw.norbenix.sharedutils.Utils;

public class QiNiuStorageManager extends AbstractAsynchronousStorageManager
{
	/**
	 * 日志.
	 */
	private static final Logger logger = LogManager.getLogger(QiNiuStorageManager.class);

	private static final Auth auth;
	private static final String bucketName;
	private static volatile QiNiuStorageManager instance;

	static
	{
		// If reading fails, the error is logged and the empty properties leave the bucket and keys
		// null.
		Properties prop = new Properties();
		InputStream is = QiNiuStorageManager.class.getClassLoader().getResourceAsStream("qiniu.cfg.properties");
		try
		{
			prop.load(new InputStreamReader(is, "UTF-8"));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			logger.error("Exception!", e);
		}
		bucketName = prop.getProperty("bucket");
		auth = Auth.create(prop.getProperty("accessKey"), prop.getProperty("secretKey"));
	}

	public static QiNiuStorageManager getManager()
	{
		if (instance == null)
		{
			synchronized (QiNiuStorageManager.class)
			{
				if (instance == null)
				{
					instance = new QiNiuStorageManager();
				}
			}
		}
		return instance;
	}

	private UploadManager uploadManager;
	private BucketManager bucketManager;

	/**
	 * 默认构造器
	 */
	private QiNiuStorageManager()
	{
		// Both managers share one configuration bound to the SDK's zone2 region.
		Configuration conf = new Configuration(Zone.zone2());
		bucketManager = new BucketManager(auth, conf);
		uploadManager = new UploadManager(conf);
	}

	@Override
	public void storage(File file, String relativeLocation) throws Exception
	{
		// The upload token is issued for this bucket and key, so each upload gets its own token.
		// Exceptions propagate to the base class, which counts the file as failed.
		uploadManager.put(file, relativeLocation, auth.uploadToken(bucketName, relativeLocation));
	}

	@Override
	public String urlPrefix()
	{
		return "http://storage-bucket.example/";
	}

	@Override
	public void copy(String from, String to)
	{
		try
		{
			// The final true forces an existing destination key to be overwritten. Failures are
			// not rethrown; only the server's response body is printed and logged.
			bucketManager.copy(bucketName, from, bucketName, to, true);
		}
		catch (QiniuException e)
		{
			String s = null;
			try
			{
				s = e.response.bodyString();
			}
			catch (QiniuException e1)
			{
				e1.printStackTrace();
			}
			System.err.println(s);
			logger.error(s);
		}
	}

	@Override
	public void move(String from, String to)
	{
		try
		{
			// Uses the same forced overwrite and swallowed errors as copy.
			bucketManager.move(bucketName, from, bucketName, to, true);
		}
		catch (QiniuException e)
		{
			String s = null;
			try
			{
				s = e.response.bodyString();
			}
			catch (QiniuException e1)
			{
				e1.printStackTrace();
			}
			System.err.println(s);
			logger.error(s);
		}
	}

	@Override
	public void delete(String name)
	{
		logger.debug("Deleting Resource[" + name + "]");
		try
		{
			// A failed delete is reported only through the printed and logged response body.
			bucketManager.delete(bucketName, name);
		}
		catch (QiniuException e)
		{
			String s = null;
			try
			{
				s = e.response.bodyString();
			}
			catch (QiniuException e1)
			{
				e1.printStackTrace();
			}
			System.err.println(s);
			logger.error(s);
		}
	}

	@Override
	public void download(String relativePath, File saveFile)
	{
		// Downloads through the public URL formed from urlPrefix and the key, handing that URL to
		// Utils.saveFile.
		Utils.saveFile(urlPrefix() + relativePath, saveFile);
	}
}
