/*
 * Keeps a JSON manifest of relative file name to MD5 in step with a directory tree by rescanning
 * it. Each second the DelayedExecutor's trigger rescans root and compares each file's digest with
 * the pending cache or the manifest. It records changes in cache as [1, md5] for an update or [0]
 * for a deletion, and returning true restarts the one-second quiet delay. Once scans find nothing
 * new for that long, updateJSON applies cache to the manifest, hands a FileChangedEvent to
 * listeners on a new thread and clears cache. Nothing runs until startMonitor is called.
 */
package pw.norbenix.sharedutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@Deprecated
public class DiskFileMonitor {
    public static DiskFileMonitor.Builder builder() {
        return new DiskFileMonitor.Builder();
    }

    private static final Logger l = LogManager.getLogger(DiskFileMonitor.class);
    /**
     * First element of each cache array: UPDATE entries carry the md5 as their second element, and
     * DELETE entries have none.
     */
    private static final byte UPDATE = 1;
    private static final byte DELETE = 0;
    private DelayedExecutor delayedExecutor;
    private File root;
    private JSONObject manifest;
    /**
     * Copy of manifest for one scan; resolveMd5 strips every name it finds, so the names left over
     * have vanished from disk.
     */
    private JSONObject tempManifest;
    private JSONObject cache;
    private List<String> ignoreList;
    private final List<FileChangedListener> listeners;
    private MD5Util md5Util;

    protected DiskFileMonitor(File root, JSONObject manifest, List<String> ignoreList) {
        // Throws NullPointerException when Utils.hasNull flags root or manifest.
        if (Utils.hasNull(root, manifest)) {
            throw new NullPointerException("Argument[root,manifest] must not be null");
        }
        if (!root.isDirectory()) {
            l.info(root.getAbsolutePath() + " is not a Directory, creating");
            // The second isDirectory covers the directory appearing between the check and mkdirs.
            if (!root.mkdirs() && !root.isDirectory()) {
                throw new IllegalStateException("Can't create directory: " + root.getAbsolutePath());
            }
        }
        if (ignoreList == null) {
            ignoreList = new ArrayList<>();
        }
        this.manifest = manifest;
        this.root = root;
        this.ignoreList = ignoreList;
        cache = new JSONObject();
        listeners = Collections.synchronizedList(new ArrayList<>());
        md5Util = new MD5Util();
        // Trigger: one full rescan per poll, collected in subCache, so only changes new since the
        // last poll count as a trigger.
        delayedExecutor = new DelayedExecutor(1000, this::updateJSON, () -> {
            JSONObject subCache = new JSONObject();
            tempManifest = (JSONObject) manifest.clone();
            resolveMd5(root, subCache);
            // Manifest names not seen on disk become deletions, unless cache already has them
            // pending as deletions.
            for (String name : tempManifest.keySet()) {
                JSONArray ary = cache.getJSONArray(name);
                if (ary != null && ary.getByte(0).equals(DELETE)) {
                    continue;
                }
                ary = new JSONArray();
                ary.fluentAdd(DELETE);
                subCache.put(name, ary);
            }
            synchronized (this) {
                if (subCache.size() > 0) {
                    // With fewer than 10 changes the names are logged comma separated, with the
                    // trailing comma trimmed; otherwise only the count is logged.
                    if (subCache.size() < 10) {
                        StringBuilder updates = new StringBuilder();
                        StringBuilder deletes = new StringBuilder();
                        for (Map.Entry<String, Object> entry : subCache.entrySet()) {
                            JSONArray ary = (JSONArray) entry.getValue();
                            String name = entry.getKey();
                            byte mod = ary.getByte(0);
                            if (mod == UPDATE) {
                                updates.append(name).append(',');
                            } else if (mod == DELETE) {
                                deletes.append(name).append(',');
                            }
                        }
                        if (updates.length() > 0) {
                            updates.deleteCharAt(updates.length() - 1);
                            l.info("Updating[" + updates.toString() + "]");
                        }
                        if (deletes.length() > 0) {
                            deletes.deleteCharAt(deletes.length() - 1);
                            l.info("Deleting[" + deletes.toString() + "]");
                        }
                    } else {
                        l.info("Modifying "+subCache.size()+" records");
                    }
                    // Returning true puts the executor back to WAITING, so updateJSON runs only
                    // after a second without new changes.
                    cache.putAll(subCache);
                    return true;
                }
            }
            return false;
        });

    }

    /**
     * Call it once; DelayedExecutor.start throws IllegalStateException on a second call.
     */
    public void startMonitor() {
        delayedExecutor.start();
    }

    public void addFileChangedListener(FileChangedListener listener) {
        listeners.add(listener);
    }

    public boolean removeFileChangedListener(FileChangedListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Recursive walk that hashes each non-ignored file and puts into sCache only results that
     * differ from what cache or manifest already holds.
     */
    private void resolveMd5(File root, JSONObject sCache) {
        File[] array = root.listFiles();
        if (array == null) {
            // deleted since the isDirectory() check: nothing left to scan
            return;
        }
        for (File f : array) {
            if (f.isDirectory()) {
                resolveMd5(f, sCache);
            } else {
                // The name is the absolute path with root's absolute path removed, passed through
                // FileUtils.formatPath.
                String name = FileUtils.formatPath(f.getAbsolutePath().replace(this.root.getAbsolutePath(), ""));
                // Removed before the ignore check, so an ignored file that still exists is not
                // reported as deleted.
                tempManifest.remove(name);
                // Each ignoreList entry is a regex that must match the whole name, as
                // String.matches requires.
                if (ignoreList.stream().anyMatch(name::matches)) {
                    continue;
                }
                String md5;
                try {
                    md5 = md5Util.md5Digest(f);
                } catch (IOException e) {
                    e.printStackTrace();
                    l.error("Exception!", e);
                    // An unreadable file is skipped for this scan and stays as recorded.
                    continue;
                }
                JSONArray ary = cache.getJSONArray(name);
                // No pending change, so the digest is compared with the manifest.
                if (ary == null) {
                    String recordedMd5 = getRecordedMd5(name);
                    if (md5.equals(recordedMd5)) {
                        continue;
                    }
                } else {
                    byte mod = ary.getByte(0);
                    // A file pending deletion that exists again is rewritten in place as an update
                    // with its current md5; it is not put in sCache, so this alone doesn't make
                    // the trigger return true.
                    if (mod == DELETE) {
                        ary.clear();
                        ary.fluentAdd(UPDATE).fluentAdd(md5);
                        continue;
                    } else {
                        String cachedMd5 = ary.getString(1);
                        if (md5.equals(cachedMd5)) {
                            continue;
                        }
                    }
                }
                // E.g. the manifest holds a.txt with md5 X, the disk now gives Y and cache has
                // nothing, so sCache gets a.txt -> [1, Y].
                sCache.put(name, new JSONArray().fluentAdd(UPDATE).fluentAdd(md5));
            }
        }
    }

    /**
     * Overridden by SynchronizedDiskFileMonitor to read under its lock.
     */
    protected String getRecordedMd5(String name) {
        return manifest.getString(name);
    }

    /**
     * Runs on the DelayedExecutor worker thread after the quiet delay.
     */
    protected void updateJSON() {
        FileChangedEvent event = new FileChangedEvent();
        // The event is filled only when a listener exists at this point.
        boolean hasFileChangedListener = listeners.size() > 0;
        for (Map.Entry<String, Object> change : cache.entrySet()) {
            String name = change.getKey();
            JSONArray ary = (JSONArray) change.getValue();
            byte mod = ary.getByte(0);
            if (mod == UPDATE) {
                String md5 = ary.getString(1);
                manifest.put(name, md5);
                if (hasFileChangedListener) {
                    event.addUpdatedFile(name, md5);
                }
            } else if (mod == DELETE) {
                if (hasFileChangedListener) {
                    event.addDeleteFile(name);
                }
                manifest.remove(name);
            }
        }
        if (hasFileChangedListener) {
            // Listeners run on a new thread so the worker is not held up; iterating a
            // synchronizedList requires holding its lock.
            new Thread(() -> {
                synchronized (listeners) {
                    for (FileChangedListener l : listeners) {
                        l.afterFileChanged(event);
                    }
                }
            }).start();
        }
        // Emptied after applying, so later scans compare against the updated manifest.
        cache.clear();
    }


    /**
     * A synchronized version
     */
    private static class SynchronizedDiskFileMonitor extends DiskFileMonitor {
        /**
         * Lock shared with outside code and taken around getRecordedMd5 and updateJSON, so code
         * holding the same Lock doesn't see the manifest mid-update.
         */
        private Lock lock;

        public SynchronizedDiskFileMonitor(File root, JSONObject json, Lock lock, List<String> ignoreList) {
            super(root, json, ignoreList);
            this.lock = lock;
        }

        @Override
        protected String getRecordedMd5(String name) {
            lock.lock();
            try {
                return super.getRecordedMd5(name);
            } finally {
                lock.unlock();
            }
        }

        @Override
        protected void updateJSON() {
            lock.lock();
            try {
                super.updateJSON();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public String toString() {
        return "DiskFileMonitor[" + root.getName() + "]";
    }

    public static class Builder {
        private File root;
        private JSONObject json;
        private List<String> ignoreList;
        private Lock lock;

        private Builder() {

        }

        /**
         * Creates a ReentrantLock when none was set, in which case no outside code shares it.
         */
        public DiskFileMonitor buildSynchronized() {
            if (lock == null) {
                lock = new ReentrantLock();
            }
            return new SynchronizedDiskFileMonitor(root, json, lock, ignoreList);
        }

        public DiskFileMonitor build() {
            if (lock == null) {
                lock = new ReentrantLock();
            }
            return new DiskFileMonitor(root, json, ignoreList);
        }

        public Builder setRoot(File root) {
            this.root = root;
            return this;
        }

        public Builder setJson(JSONObject json) {
            this.json = json;
            return this;
        }

        public Builder setIgnoreList(List<String> ignoreList) {
            this.ignoreList = ignoreList;
            return this;
        }

        public Builder setLock(Lock lock) {
            this.lock = lock;
            return this;
        }
    }

    /**
     * Built by updateJSON; each updated file is a [name, md5] pair.
     */
    public static class FileChangedEvent {
        private List<String> deletedFiles = new ArrayList<>();
        private List<String[]> updatedFiles = new ArrayList<>();

        FileChangedEvent() {

        }

        /**
         * Returns a new array on each call, so callers can't change the event's lists.
         */
        public String[] getDeletedFiles() {
            return deletedFiles.toArray(new String[0]);
        }

        public String[][] getUpdatedFiles() {
            return updatedFiles.toArray(new String[0][]);
        }

        void addDeleteFile(String name) {
            deletedFiles.add(name);
        }

        void addUpdatedFile(String name, String md5) {
            updatedFiles.add(new String[]{name, md5});
        }

        public boolean hasDeletedFiles() {
            return deletedFiles.size() > 0;
        }

        public boolean hasUpdatedFiles() {
            return updatedFiles.size() > 0;
        }
    }

    public interface FileChangedListener {
        void afterFileChanged(FileChangedEvent event);
    }
}
