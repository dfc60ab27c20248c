/*
 * Keeps a map of relative path to MD5 in step with a directory tree using the JDK WatchService.
 * start() hashes every existing file and registers every directory, since each key watches only
 * one directory. A watch thread then turns file events into a pending cache via modCache. The
 * DelayedExecutor's trigger fires whenever that cache changed since its last poll, so a second
 * after events stop the executor rehashes created and modified files, drops deleted ones and calls
 * listeners. stop() closes the watch service and then stops the executor; stopAll, also run by a
 * shutdown hook, stops every started monitor.
 */
package pw.norbenix.sharedutils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

public class FileMonitor implements Stoppable {
    private static final Logger l = LogManager.getLogger(FileMonitor.class);
    /**
     * Every started monitor; only stopAll removes them.
     */
    private static final Set<FileMonitor> pool = Collections.synchronizedSet(new HashSet<>());

    public static void stopAll() {
        synchronized (pool) {
            Iterator<FileMonitor> itr = pool.iterator();
            while (itr.hasNext()) {
                FileMonitor monitor = itr.next();
                monitor.stop();
                itr.remove();
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The caller's map, filled and cleared in place: start() clears it and the executor writes
     * into it.
     */
    private Map<String, String> records;
    /**
     * Pending event per file path, merged by modCache and guarded by cLock.
     */
    private Map<Path, WatchEvent.Kind> cache;
    private DelayedExecutor delayedExecutor;
    private Path root;
    /**
     * Maps each WatchKey to the directory it watches, since event contexts are relative to that
     * directory.
     */
    private Map<WatchKey, Path> map;
    private WatchService watchService;
    private final List<StateChangeListener> listeners;
    private volatile boolean running;
    /**
     * True while the watch thread is blocked in take() or has exited; stop() waits for it.
     */
    private volatile boolean waiting;
    /**
     * Set by modCache and read and reset by the trigger, both under cLock.
     */
    private volatile boolean cacheUpdated;
    private Lock cLock;
    private ServletContext servletContext;
    private String toString;

    /**
     * Synchronized on this, which stop() waits on; its wait() releases the monitor so this can
     * run.
     */
    private synchronized void toggleWaiting() {
        waiting = !waiting;
    }

    private void register(Path path) throws IOException {
        l.debug("Registering Directory[" + path + "]");
        // A directory already registered keeps its key; start() reaches root both directly and
        // through walkFileTree.
        if (!map.containsValue(path)) {
            map.put(path.register(watchService, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE), path);
        }
    }

    /**
     * Merges a new event with a pending one: CREATE then DELETE cancel out, CREATE then MODIFY
     * stays CREATE, and anything else is replaced by the new kind. E.g. DELETE then CREATE leaves
     * CREATE, and MODIFY then DELETE leaves DELETE.
     */
    private void modCache(Path path, WatchEvent.Kind kind) {
        cLock.lock();
        try {
            WatchEvent.Kind pre = cache.get(path);
            if (pre == ENTRY_CREATE && kind == ENTRY_DELETE) {
                cache.remove(path);
            } else if (pre != ENTRY_CREATE) {
                cache.put(path, kind);
            }
            // Set even when the entry was removed, so the executor still runs and may find an
            // empty cache.
            cacheUpdated = true;
        } finally {
            cLock.unlock();
        }
    }

    private FileMonitor(Map records, Path root) {
        this.records = records;
        cache = new HashMap<>();
        this.root = root.toAbsolutePath();
        map = new HashMap<>();
        cLock = new ReentrantLock();
        listeners = new ArrayList<>();
        try {
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            e.printStackTrace();
            l.error("Exception!", e);
        }
        initExecutor();
    }

    private void initExecutor() {
        // Reused on every run; only the executor's worker thread uses it.
        byte[] buffer = new byte[4096];
        MD5Util md5Util = new MD5Util();
        // Executor: applies the pending cache to records, then calls listeners on the worker
        // thread.
        delayedExecutor = new DelayedExecutor(1000, () -> {
            boolean hasListener = hasListener();
            List<File> modifiedFiles = null;
            List<File> createdFiles = null;
            List<File> deletedFiles = null;
            // The lists exist only when listeners exist; later code checks hasListener before
            // touching them.
            if (hasListener) {
                modifiedFiles = new ArrayList<>();
                createdFiles = new ArrayList<>();
                deletedFiles = new ArrayList<>();
            }
            cLock.lock();
            try {
                for (Map.Entry<Path, WatchEvent.Kind> entry : cache.entrySet()) {
                    Path path = entry.getKey();
                    // Record keys are paths relative to root passed through FileUtils.formatPath,
                    // the same as in start().
                    String strRelativePath = FileUtils.formatPath(root.relativize(path).toString());
                    WatchEvent.Kind kind = entry.getValue();
                    File f = path.toAbsolutePath().toFile();

                    if (kind == ENTRY_CREATE || kind == ENTRY_MODIFY) {
                        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                            records.put(strRelativePath, md5Util.md5Digest(buffer, () -> raf.read(buffer)));
                        } catch (IOException e) {
                            // this one can't be read (gone, or a dangling link): the others still count
                            e.printStackTrace();
                            l.error("Exception!", e);
                            continue;
                        }
                        if (hasListener) {
                            if (kind == ENTRY_MODIFY) {
                                modifiedFiles.add(f);
                            } else {
                                createdFiles.add(f);
                            }
                        }
                    }
                    if (kind == ENTRY_DELETE) {
                        records.remove(strRelativePath);
                        if (hasListener) {
                            deletedFiles.add(f);
                        }
                    }
                }
            } finally {
                // Cleared even if a record update throws, so failed entries are dropped rather
                // than retried.
                cache.clear();
                cLock.unlock();
            }
            // Listeners are called outside cLock, so modCache can keep filling the cache
            // meanwhile; each listener gets only the non-empty lists.
            if (hasListener) {
                synchronized (listeners) {
                    for (StateChangeListener l : listeners) {
                        if (modifiedFiles.size() > 0) {
                            l.modified(modifiedFiles);
                        }
                        if (createdFiles.size() > 0) {
                            l.created(createdFiles);
                        }
                        if (deletedFiles.size() > 0) {
                            l.deleted(deletedFiles);
                        }
                    }
                }
            }
            JSONObject json = new JSONObject();
            json.putAll(records);
            l.debug(json);
        }, () -> {
            cLock.lock();
            try {
                if(!cacheUpdated){
                    return false;
                }
                cacheUpdated = false;
                return true;
            }
            finally {
                cLock.unlock();
            }
        });
    }

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(FileMonitor::stopAll));
    }

    private boolean started = false;

    /**
     * Calls after the first return at once. A failed walk logs and rethrows the IOException before
     * the watch thread starts.
     */
    public void start() throws IOException {
        if (started) {
            l.info("Already started");
            return;
        }
        started = true;
        l.info("Registering entries and initializing records");
        // Clears the caller's map so records start from a full rescan.
        records.clear();
        MD5Util md5Util = new MD5Util();
        try {
            File f = root.toFile();
            if (!f.isDirectory() && !f.mkdirs() && !f.isDirectory()) {
                throw new IllegalStateException("Can't create Directory[" + root + "]");
            }
            register(root);
            // Registers each directory and hashes each file, keyed like the executor's records.
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    register(dir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                    String relativePath = FileUtils.formatPath(root.relativize(path).toString());
                    records.put(relativePath, md5Util.md5Digest(path.toFile()));
                    return FileVisitResult.CONTINUE;
                }
            });
            // Listeners added before start get every existing file as created.
            if(hasListener()){
                Collection<String> paths = records.keySet();
                List<File>files = new ArrayList<>();
                paths.forEach(p->files.add(root.resolve(p).toFile()));
                for (StateChangeListener l:listeners){
                    l.created(files);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            l.error("Exception!", e);
            throw e;
        }
        JSONObject formatter = new JSONObject();
        formatter.putAll(records);
        l.info("Initial content: " + formatter.toJSONString());
        l.info("Register complete");
        running = true;
        // Watch thread: blocks on take(), then resolves each event's path against its key's
        // directory.
        new Thread(() -> {
            l.info("Start Monitor");
            waiting = false;
            while (running) {
                // waiting flips to true before take() and back to false after it, so stop() can
                // tell when no batch is being handled.
                toggleWaiting();
                l.info("Monitoring files");
                WatchKey key;
                try {
                    key = watchService.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    l.error("Exception!", e);
                    return;
                } catch (ClosedWatchServiceException e) {
                    return;
                }
                toggleWaiting();
                Path dir = map.get(key);
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind kind = event.kind();
                    // Overflow events carry no path and are dropped.
                    if (kind == OVERFLOW) {
                        continue;
                    }
                    WatchEvent<Path> we = (WatchEvent<Path>) event;
                    Path name = we.context();
                    Path path = dir.resolve(name);
                    String strPath = path.toString();

                    // New directories are registered so their files are watched, and other
                    // directory events are skipped. A deleted directory no longer tests as a
                    // directory, so its delete goes to modCache like a file's.
                    if (Files.isDirectory(path, NOFOLLOW_LINKS)) {
                        if (kind == ENTRY_CREATE) {
                            l.debug("Directory[" + strPath + "] created");
                            try {
                                map.put(path.register(watchService, ENTRY_DELETE, ENTRY_CREATE, ENTRY_MODIFY), path);
                            } catch (IOException e) {
                                e.printStackTrace();
                                l.error("Exception!", e);
                            }
                        }
                        continue;
                    }
                    l.debug("File[" + strPath + "] State[" + kind + "]");
                    modCache(path, kind);
                }
                // reset() returning false means the key is no longer valid, e.g. its directory is
                // gone, so its mapping is dropped.
                if (!key.reset()) {
                    map.remove(key);
                }
            }
            waiting = true;
        }).start();
        delayedExecutor.start();
        pool.add(this);
        // servletContext is read here, so setServletContext only counts when called before
        // start().
        StoppableContextListener listener = StoppableContextListener.getListener(servletContext);
        if(listener!=null){
            listener.addStoppable(this);
        }
        l.info(this + " started");
    }

    /**
     * Waits until the watch thread is idle, polling every 100 ms. Closing the service then makes
     * take() throw ClosedWatchServiceException, and the thread exits. delayedExecutor.stop() then
     * waits for any pending batch to run.
     */
    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        while (!waiting) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                l.error("Exception!", e);
            }
        }
        try {
            watchService.close();
        } catch (IOException e) {
            e.printStackTrace();
            l.error("Exception!", e);
        }
        delayedExecutor.stop();
        l.info(this + " stopped");
    }
    public void addListener(StateChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Takes the list's lock, the same one addListener and the executor use.
     */
    public boolean hasListener(){
        synchronized (listeners){
            return listeners.size()>0;
        }
    }

    public FileMonitor setServletContext(ServletContext servletContext){
        this.servletContext=servletContext;
        return this;
    }

    @Override
    public String toString() {
        if (toString == null) {
            toString = "FileMonitor[" + root + "]";
        }
        return toString;
    }

    public static class Builder {
        private Map<String, String> records;
        private Path root;

        private Builder() {

        }

        public FileMonitor build() {
            if (records == null || root == null) {
                throw new NullPointerException("Property records or root is not set");
            }
            return new FileMonitor(records, root);
        }

        /**
         * The map given here is the one the monitor fills, not a copy.
         */
        public Builder records(Map records) {
            this.records = records;
            return this;
        }

        public Builder root(String root) {
            this.root = Paths.get(root);
            return this;
        }

        public Builder root(Path root) {
            this.root = root;
            return this;
        }
    }

    /**
     * Called on the executor's worker thread after each quiet second, and from start() with
     * created for the initial files.
     */
    public interface StateChangeListener {
        void modified(List<File> files);

        void created(List<File> files);

        void deleted(List<File> files);
    }
}
