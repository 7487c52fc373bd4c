/*
 * Trims the cache directory. cleanCache collects every file under the resolver's cache path into
 * cacheFiles and sorts them newest first by modification time. trimCache then deletes files past a
 * size budget or older than an age cutoff, both read from preferences with the field values as
 * defaults. cacheFiles is only appended to and never cleared; CoreService uses a new instance for
 * each pass.
 */
package com.ElroRio.Core;

import android.content.Context;

import com.ElroRio.Core.manager.PreferencesHelper;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.util.Logger;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CacheCleaner {

    private List<File> cacheFiles = new LinkedList<>();

    private long maxCacheBytes = 100 * 1024 * 1024; // 默认不超过100MB
    private long targetCacheBytes = maxCacheBytes / 2; // 目标大小，默认清理掉一半

    private long maxAgeMillis = 3 * 24 * 60 * 60 * 1000; // 3天

    private Comparator<File> modifiedComparator = new Comparator<File>() {
        @Override
        public int compare(File file, File file2) {
            if (file.lastModified() < file2.lastModified()) {
                return -1;
            } else if (file.lastModified() == file2.lastModified()) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    /**
     * Walks from newest to oldest, adding each file's length while the running total is below the
     * target. A file counted this way is still deleted if it is older than the cutoff, and once
     * the total reaches the target every remaining file is deleted. With a 50 MB target and files
     * of 30, 30 and 10 MB, the first two are counted (total 60 MB) and the third is deleted.
     * cleanCache ignores the returned total.
     */
    private long trimCache(Context context) {
        long size = 0;
        long cutoff = getCutoffTime(context); // 截止时间，早于此时间的文件被删除
        long targetCacheBytes = this.getSavedSize(context); // 目标缓存大小量
        for (int i = 0; i < cacheFiles.size(); i++) {
            File cachefile = cacheFiles.get(i);
            long flen = cachefile.length();
            if (size < targetCacheBytes) { // 若缓存量超过目标大小，则直接删除
                size += flen;
                if (cachefile.lastModified() < cutoff) {
                    cachefile.delete();
                }
            } else {
                cacheFiles.get(i).delete();
            }
        }
        return size;
    }

    public long getSavedSize(Context context) {
        return PreferencesHelper.getLong(context, "CacheManager.savesize",
                targetCacheBytes);
    }

    public String cacheName(String url) {
        if (!url.endsWith("4mm")) {
            return url + "4mm";
        }
        return url;
    }

    public void collectFiles(File path) {
        File[] files = path.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                collectFiles(files[i]);
            } else {
                cacheFiles.add(files[i]);
            }
        }
    }

    /**
     * The stored value is subtracted directly from the current time in milliseconds; the default
     * is 259,200,000 ms, which is three days.
     */
    public long getCutoffTime(Context context) {
        return System.currentTimeMillis()
                - PreferencesHelper.getLong(context,
                "CacheManager.savehours", maxAgeMillis);
    }

    public File cacheFile(String url) {
        return new File(url + "4mm");
    }

    // 自动清理缓存
    public void cleanCache(Context context) {
        long begin = System.currentTimeMillis();
        Logger.verbose(this, String.valueOf(begin));
        StoragePathResolver resolver = new StoragePathResolver(context);
        collectFiles(new File(resolver.getCacheDirPath()));
        Collections.sort(cacheFiles, Collections.reverseOrder(modifiedComparator)); // 按时间排序，新文件在前
        trimCache(context); // 修整缓存文件
        Logger.verbose(this, String.valueOf(System.currentTimeMillis() - begin));
    }


}
