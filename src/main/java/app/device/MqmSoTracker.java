/*
 * Keeps static state about a shared library file last recorded as loaded and decides whether it
 * must be loaded again. setPath snapshots the path, size, modification time and canonical path.
 * needsReload later re-reads the file, compares it with that snapshot and returns true at the
 * first invalid condition or difference. Every outcome writes a readable reason into status, and
 * sizeTooSmall marks the undersized case for callers.
 */
package app.device;

import java.io.File;
import java.io.IOException;

public class MqmSoTracker {

    public static String path;
    public static String status = "not checked";
    /**
     * These values are written only by setPath. A value of -1 or null means nothing was recorded,
     * which disables the matching comparison in needsReload.
     */
    public static long loadedSize = -1L;
    public static long loadedModified = -1L;
    public static String loadedCanonicalPath;
    /**
     * Reset at each needsReload call and set only below minValidSize, so callers can tell that
     * case apart from the other reload reasons.
     */
    public static boolean sizeTooSmall;
    private static final long minValidSize = 5242880L;

    /**
     * Checks run in a fixed order and stop at the first hit: empty path, missing file, non-file,
     * undersized file, then size, modification time and canonical path against the snapshot.
     * Example: if 6000000 bytes were recorded and the file now has 6100000, it returns true with a
     * size-changed status.
     */
    public static boolean needsReload() {
        // 如果 mqm so 路径为空 或者 文件变化了 就需要重新加载
        sizeTooSmall = false;
        if (path == null || path.length() == 0) {
            status = "mqm so path is empty";
            return true;
        }

        File file = new File(path);
        if (!file.exists()) {
            status = "mqm so missing, path=" + path;
            return true;
        }
        if (!file.isFile()) {
            status = "mqm so path is not file, path=" + path;
            return true;
        }

        // 小于 5M
        long currentSize = file.length();
        if (currentSize < minValidSize) {
            status = "mqm so too small, size=" + currentSize + ", path=" + path;
            sizeTooSmall = true;
            return true;
        }

        // 获取修改时间
        long modified = file.lastModified();
        // 获取规范路径
        String canonicalPath;
        // Falls back to the absolute path exactly as setPath does, so the two stored values stay
        // comparable.
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }

        // 已加载过 且 加载过的和当前的文件大小不一致
        if (loadedSize >= minValidSize && loadedSize != currentSize) {
            status = "mqm so replaced, size changed, loadedSize=" + loadedSize + ", currentSize=" + currentSize + ", path=" + path;
            return true;
        }
        // If either timestamp is 0 or -1 (unknown or unrecorded), this comparison is skipped
        // rather than forcing a reload.
        if (loadedModified > 0L && modified > 0L && loadedModified != modified) {
            status = "mqm so replaced, modified changed, loadedModified=" + loadedModified + ", currentModified=" + modified + ", path=" + path;
            return true;
        }
        if (loadedCanonicalPath != null && canonicalPath != null && !loadedCanonicalPath.equals(canonicalPath)) {
            status = "mqm so replaced, canonical path changed, loadedPath=" + loadedCanonicalPath + ", currentPath=" + canonicalPath;
            return true;
        }
        status = "ok, size=" + currentSize + ", modified=" + modified + ", path=" + path;
        return false;
    }

    /**
     * For a null or empty path the snapshot becomes -1, -1 and null, so all of needsReload's
     * comparisons stand down. For a missing file, File.length and lastModified give 0.
     */
    public static void setPath(String soPath) {
        path = soPath;
        File file = soPath == null || soPath.length() == 0 ? null : new File(soPath);
        // 存下当前 mqm so 的大小和修改日期和path  下次 检测的 时候以便判断
        long size = file == null ? -1L : file.length();
        long modified = file == null ? -1L : file.lastModified();
        loadedSize = size;
        loadedModified = modified;
        String canonicalPath = null;
        if (file != null) {
            try {
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                canonicalPath = file.getAbsolutePath();
            }
        }
        loadedCanonicalPath = canonicalPath;
        if (soPath == null || soPath.length() == 0) {
            status = "mqm so path is empty";
            return;
        }
        status = "set path, size=" + size + ", modified=" + modified + ", canonicalPath=" + loadedCanonicalPath + ", path=" + soPath;
    }
}
