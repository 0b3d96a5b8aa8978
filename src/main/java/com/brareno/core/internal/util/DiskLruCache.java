/*
 * Stores each entry as one file, named by the key's hash, in a folder with no journal or index.
 * get touches the file's modified time so it counts as recently used. edit hands out an Editor
 * that writes to a .tmp sibling, and commit renames that into place and then trims the folder by
 * modified time. Whether the cache counts as open depends only on whether the folder still exists.
 */
package com.brareno.core.internal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A disk cache of one file per key in a folder. When a commit takes the folder past maxSize, the least
 * recently used files go first.
 */
public class DiskLruCache {

    /**
     * Only hash names the file; key is carried for callers and not read by this class.
     */
    public static class Key {
        final String hash;
        public final String key;

        public Key(String hash, String key) {
            this.hash = hash;
            this.key = key;
        }
    }

    public static class Snapshot {
        private final File file;

        Snapshot(File file) {
            this.file = file;
        }

        /**
         * Each call opens a fresh stream, which the caller must close.
         */
        public FileInputStream getInputStream() throws IOException {
            return new FileInputStream(file);
        }
    }

    public class Editor {
        private final File file;
        private final File tmp;

        Editor(File file) {
            this.file = file;
            // Writes go to the .tmp file first, so the real name only appears once commit renames
            // it.
            this.tmp = new File(file.getPath() + ".tmp");
        }

        public OutputStream newOutputStream() throws IOException {
            return new FileOutputStream(tmp);
        }

        public void commit() throws IOException {
            // When the rename fails, the commit throws, no trim runs and the .tmp file stays
            // behind.
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot commit " + file);
            }
            trimToSize();
        }
    }

    private final File directory;
    private final long maxSize;

    private DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /**
     * appVersion and valueCount are kept for the callers' sake: each key holds one value.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        // An existing folder is used as is, and files already in it count toward maxSize at the
        // next trim.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        return new DiskLruCache(directory, maxSize);
    }

    /** The cache is closed once its folder is gone (the app's data was cleared). */
    public boolean isClosed() {
        return !directory.isDirectory();
    }

    public Snapshot get(Key key) {
        File file = new File(directory, key.hash);
        if (!file.isFile()) {
            return null;
        }
        // Touching the file makes it the newest for trimToSize's ordering.
        file.setLastModified(System.currentTimeMillis());
        return new Snapshot(file);
    }

    public Editor edit(Key key) {
        // There is no lock, so two editors for one key write the same .tmp file.
        return new Editor(new File(directory, key.hash));
    }

    private void trimToSize() {
        File[] files = directory.listFiles();
        // Newest first, so older files are the ones that push the total past maxSize. Example:
        // with maxSize 10 and files of 6, 3 and 4 bytes from newest to oldest, the first two (9)
        // stay and the third (13) is deleted.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long size = 0;
        for (File file : files) {
            size += file.length();
            // The total keeps counting deleted files, so once it passes maxSize every older file
            // goes too, and a newest file larger than maxSize is deleted itself.
            if (size > maxSize) {
                file.delete();
            }
        }
    }
}
