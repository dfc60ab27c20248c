/*
 * Tests FileMonitor, which watches a folder tree, keeps a map from relative path to MD5 digest and
 * notifies a listener of created, modified and deleted files. The tests change files after start
 * and poll with await until the listener or the map shows the change, so waiting is bounded rather
 * than fixed. They also cover an entry that cannot be read and a monitor that has been stopped.
 */
package pw.norbenix.sharedutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileMonitorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls up to 100 times, 100 ms apart, for about ten seconds in all. It then checks once more,
     * so a condition that is still false fails the test. StoppableContextListenerTest reuses it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void createdModifiedAndDeletedFilesReachRecordsAndListenerOnce() throws Exception {
        File root = tmp.getRoot();
        // old.txt exists before the monitor starts, while the records map is empty, so the
        // expected list at the end has it reported as created.
        Files.write(new File(root, "old.txt").toPath(), "old".getBytes());
        new File(root, "sub").mkdir();
        Map<String, String> records = new ConcurrentHashMap<>();
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        FileMonitor monitor = FileMonitor.builder().records(records).root(root.toPath()).build();
        monitor.addListener(new FileMonitor.StateChangeListener() {
            public void modified(List<File> files) {
                files.forEach(f -> heard.add("modified " + f.getName()));
            }

            public void created(List<File> files) {
                files.forEach(f -> heard.add("created " + f.getName()));
            }

            public void deleted(List<File> files) {
                files.forEach(f -> heard.add("deleted " + f.getName()));
            }
        });
        monitor.start();
        MD5Util md5 = new MD5Util();

        Files.write(new File(root, "sub/new.txt").toPath(), "hello".getBytes());
        await(() -> heard.contains("created new.txt"));
        // Keys use forward slashes relative to the root, so the file in sub is recorded as
        // "sub/new.txt".
        assertEquals(md5.md5Digest("hello"), records.get("sub/new.txt"));

        Files.write(new File(root, "old.txt").toPath(), "changed".getBytes());
        await(() -> heard.contains("modified old.txt"));
        assertEquals(md5.md5Digest("changed"), records.get("old.txt"));

        new File(root, "old.txt").delete();
        await(() -> heard.contains("deleted old.txt"));
        monitor.stop();
        // Only the new file remains after the delete, so a deleted file is removed from the map
        // rather than kept with its old digest.
        assertEquals(Collections.singleton("sub/new.txt"), records.keySet());
        // The exact list shows each change was heard once and in order; a duplicate notice would
        // make the list longer.
        assertEquals(Arrays.asList("created old.txt", "created new.txt", "modified old.txt", "deleted old.txt"), heard);
    }

    @Test
    public void unreadableEntryIsSkippedAndTheOthersRecorded() throws Exception {
        File root = tmp.getRoot();
        Map<String, String> records = new ConcurrentHashMap<>();
        FileMonitor monitor = FileMonitor.builder().records(records).root(root.toPath()).build();
        monitor.start();
        File target = new File(root, "missing.txt");
        // The link points at a file that does not exist, so reading through it fails. The monitor
        // must skip it, keep recording the five plain files and not create the target.
        Files.createSymbolicLink(new File(root, "link").toPath(), target.toPath());
        for (int i = 0; i < 5; i++) {
            Files.write(new File(root, i + ".txt").toPath(), "x".getBytes());
        }
        await(() -> records.size() == 5);
        monitor.stop();
        assertFalse(target.exists());
        assertFalse(records.containsKey("link"));
    }

    @Test
    public void stoppedMonitorRecordsNothingMore() throws Exception {
        Map<String, String> records = new ConcurrentHashMap<>();
        FileMonitor monitor = FileMonitor.builder().records(records).root(tmp.getRoot().toPath()).build();
        monitor.start();
        Thread.sleep(500);
        monitor.stop();
        Files.write(new File(tmp.getRoot(), "late.txt").toPath(), "late".getBytes());
        // The 2.5 s wait gives any scan still running time to record late.txt, so an empty map
        // shows that none did.
        Thread.sleep(2500);
        assertTrue(records.isEmpty());
    }
}
