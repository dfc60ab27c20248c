/*
 * Verifies that DiskFileMonitor compares a folder against a JSON manifest that maps relative paths
 * to MD5 digests. It must report every difference in a single event and rewrite the passed-in
 * manifest to match the disk. The folder holds a changed file, a new file in a subfolder and a
 * file the ignore pattern excludes. The manifest also names a file that no longer exists.
 */
package pw.norbenix.sharedutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskFileMonitorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void changesUpdateManifestAndComeInOneEvent() throws Exception {
        File root = tmp.getRoot();
        new File(root, "sub").mkdir();
        Files.write(new File(root, "a.txt").toPath(), "changed".getBytes());
        Files.write(new File(root, "sub/b.txt").toPath(), "new".getBytes());
        Files.write(new File(root, "skip.log").toPath(), "ignored".getBytes());
        MD5Util md5 = new MD5Util();
        JSONObject manifest = new JSONObject();
        // The stored digest is of "before" while the file holds "changed", so a.txt must come back
        // as updated.
        manifest.put("a.txt", md5.md5Digest("before"));
        manifest.put("gone.txt", md5.md5Digest("gone"));

        DiskFileMonitor monitor = DiskFileMonitor.builder().setRoot(root).setJson(manifest)
                .setIgnoreList(Collections.singletonList(".*\\.log")).buildSynchronized();
        BlockingQueue<DiskFileMonitor.FileChangedEvent> events = new ArrayBlockingQueue<>(10);
        monitor.addFileChangedListener(events::add);
        monitor.startMonitor();

        DiskFileMonitor.FileChangedEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        // Each updated entry is a pair of relative path and new digest, and each digest is checked
        // against the file on disk.
        assertArrayEquals(new String[]{"gone.txt"}, event.getDeletedFiles());
        assertEquals(2, event.getUpdatedFiles().length);
        for (String[] updated : event.getUpdatedFiles()) {
            assertEquals(md5.md5Digest(new File(root, updated[0])), updated[1]);
        }
        JSONObject expected = new JSONObject();
        expected.put("a.txt", md5.md5Digest("changed"));
        expected.put("sub/b.txt", md5.md5Digest("new"));
        // The same manifest object was handed to setJson, so this comparison shows the monitor
        // updated it in place: gone.txt is removed and skip.log is never added.
        assertEquals(expected, manifest);
    }
}
