/*
 * Formats byte counts for display and checks files by path.
 */
package com.ElroRio.util;

import java.io.File;
import java.util.Locale;

public class FileUtil {

    /**
     * Human-readable size, e.g. 1536 gives "1.50 KB".
     */
    public static String formatFileSize(long bytes) {
        // Below 1024 the count is shown whole, with no decimals.
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int i = 0;
        // Divides by 1024 at each step and stops at TB, so 1048576 gives 1024.0, then 1.0 in MB.
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f %s", size, units[i]);
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * 0 when the file is missing.
     */
    public static long getFileLength(String path) {
        return new File(path).length();
    }
}
