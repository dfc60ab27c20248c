/*
 * Drives the Qiniu manager through upload, copy, move, copy, delete and download against the local
 * QiniuServer stub, which keeps its bucket files in the temporary folder. It then checks the
 * downloaded text and that the moved and deleted keys are gone.
 */
package pw.norbenix.sharedutils.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.QiniuServer;

public class QiNiuStorageManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uploadsCopiesMovesDeletesAndDownloads() throws Exception
	{
		Properties cfg = new Properties();
		cfg.load(getClass().getClassLoader().getResourceAsStream("qiniu.cfg.properties"));
		File bucket = new File(tmp.getRoot(), cfg.getProperty("bucket"));
		// Maps the download host storage-bucket.example to the configured bucket, so that download
		// requests are served from that bucket's directory.
		HttpServer server = QiniuServer.start(QiniuServer.PORT, tmp.getRoot(), "storage-bucket.example=" + bucket.getName());
		try
		{
			QiNiuStorageManager manager = QiNiuStorageManager.getManager();
			manager.asyncUpload(HardDriveStorageManagerTest.write(tmp.newFile(), "qiniu"), "dir/a.txt");
			manager.waitTillCompleted();
			manager.copy("dir/a.txt", "dir/b.txt");
			manager.move("dir/b.txt", "dir/c.txt");
			manager.copy("dir/c.txt", "d.txt");
			manager.delete("d.txt");
			File saved = new File(tmp.getRoot(), "saved.txt");
			// The uploaded text reaches dir/c.txt through the copy from a to b and the move from b
			// to c, so the download must read "qiniu".
			manager.download("dir/c.txt", saved);
			assertEquals("qiniu", HardDriveStorageManagerTest.read(saved));
			assertFalse(new File(bucket, "dir/b.txt").exists());
			assertFalse(new File(bucket, "d.txt").exists());
		}
		finally
		{
			// Stopping the server in finally frees its port even when an assertion fails.
			server.stop(0);
		}
	}
}
