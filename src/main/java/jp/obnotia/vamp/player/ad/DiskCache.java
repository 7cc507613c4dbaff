package jp.obnotia.vamp.player.ad;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A size-bounded file cache. Each key stores valueCount files, laid out the way
 * {@link PlayerUtils#getCachePath(String, String)} reads them: the part of the key before the
 * first '-' is a subdirectory and the part after the last '_' the extension, so value 0 of
 * "v-abc_mp4" is "&lt;directory&gt;/v/abc.0.mp4". A value is written to a ".tmp" file and becomes
 * visible only on commit. When the total size passes maxSize, the least recently used entries are
 * deleted.
 */
public class DiskCache {

    private final File directory;
    private final int valueCount;
    private final long maxSize;

    /**
     * Keys with an edit in progress. A second edit of the same key gets null until the first one
     * commits or aborts.
     */
    private final Set<String> editing = new HashSet<>();

    private DiskCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in the directory, creating it if needed.
     * @param directory Directory of the cache
     * @param appVersion Version of the app (entries are kept across versions)
     * @param valueCount Number of values per key
     * @param maxSize Maximum total size in bytes
     * @return The cache
     * @throws IOException if the directory can't be created
     */
    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create cache directory " + directory);
        }
        return new DiskCache(directory, valueCount, maxSize);
    }

    /**
     * @return The directory of the cache
     */
    public File getDirectory() {
        return directory;
    }

    /**
     * Looks up the committed value 0 of the key and marks the entry as recently used.
     * @param key Key for the cache
     * @return The cached file, or null when the key is not cached
     */
    public synchronized File get(String key) {
        File file = valueFile(key, 0);
        if (!file.isFile()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    /**
     * Starts an edit of the key.
     * @param key Key for the cache
     * @return An editor, or null when another edit of the key is in progress
     */
    public synchronized CacheEditor edit(String key) {
        if (editing.contains(key)) {
            return null;
        }
        editing.add(key);
        return new CacheEditor(key);
    }

    /**
     * Deletes least recently used entries until the cache fits in maxSize.
     * @throws IOException if a file can't be deleted
     */
    public synchronized void flush() throws IOException {
        trimToSize(maxSize);
    }

    /**
     * Deletes left-over temporary files and trims the cache to maxSize.
     * @throws IOException if a file can't be deleted
     */
    public synchronized void cleanup() throws IOException {
        for (File file : listFiles(directory)) {
            if (file.getName().endsWith(".tmp") && !isBeingEdited(file) && !file.delete()) {
                throw new IOException("Unable to delete " + file);
            }
        }
        trimToSize(maxSize);
    }

    private boolean isBeingEdited(File tmpFile) {
        for (String key : editing) {
            for (int i = 0; i < valueCount; i++) {
                if (tmpFile.equals(tmpFile(key, i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void trimToSize(long limit) throws IOException {
        List<File> files = new ArrayList<>();
        long size = 0;
        for (File file : listFiles(directory)) {
            if (!file.getName().endsWith(".tmp")) {
                files.add(file);
                size += file.length();
            }
        }
        // Oldest first.
        File[] sorted = files.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        for (File file : sorted) {
            if (size <= limit) {
                break;
            }
            long length = file.length();
            if (!file.delete()) {
                throw new IOException("Unable to delete " + file);
            }
            size -= length;
        }
    }

    private static List<File> listFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    result.addAll(listFiles(child));
                } else {
                    result.add(child);
                }
            }
        }
        return result;
    }

    /**
     * The file of value index for the key, as PlayerUtils.getCachePath lays it out.
     */
    private File valueFile(String key, int index) {
        String dir = "";
        String name = key;
        int namespaceEnd = key.indexOf("-");
        if (namespaceEnd != -1) {
            dir = key.substring(0, namespaceEnd) + File.separator;
            name = key.substring(namespaceEnd + 1);
        }
        String suffix = "";
        int suffixStart = key.lastIndexOf("_");
        if (suffixStart != -1) {
            suffix = "." + key.substring(suffixStart + 1);
            name = name.substring(0, name.length() - suffix.length());
        }
        return new File(directory, dir + name + "." + index + suffix);
    }

    private File tmpFile(String key, int index) {
        return new File(valueFile(key, index).getPath() + ".tmp");
    }

    /**
     * Writes the values of one entry. Nothing is visible to get until commit.
     */
    public class CacheEditor {

        private final String key;

        private CacheEditor(String key) {
            this.key = key;
        }

        /**
         * @param index Index of the value
         * @return A stream writing the value
         * @throws IOException if the file can't be created
         */
        public OutputStream newOutputStream(int index) throws IOException {
            File tmp = tmpFile(key, index);
            File parent = tmp.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new FileNotFoundException("Unable to create " + parent);
            }
            return new FileOutputStream(tmp);
        }

        /**
         * Publishes the written values, replacing the old ones, and trims the cache.
         * @throws IOException if a value can't be moved into place
         */
        public void commit() throws IOException {
            synchronized (DiskCache.this) {
                try {
                    for (int i = 0; i < valueCount; i++) {
                        File tmp = tmpFile(key, i);
                        if (tmp.exists()) {
                            File value = valueFile(key, i);
                            value.delete();
                            if (!tmp.renameTo(value)) {
                                throw new IOException("Unable to commit " + value);
                            }
                        }
                    }
                } finally {
                    editing.remove(key);
                }
                trimToSize(maxSize);
            }
        }

        /**
         * Drops the written values and keeps the old ones.
         * @throws IOException if a temporary file can't be deleted
         */
        public void abort() throws IOException {
            synchronized (DiskCache.this) {
                try {
                    for (int i = 0; i < valueCount; i++) {
                        File tmp = tmpFile(key, i);
                        if (tmp.exists() && !tmp.delete()) {
                            throw new IOException("Unable to delete " + tmp);
                        }
                    }
                } finally {
                    editing.remove(key);
                }
            }
        }
    }
}
