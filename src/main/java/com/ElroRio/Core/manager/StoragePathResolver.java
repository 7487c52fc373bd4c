/*
 * Chooses and caches a writable base directory for the app's files and cache, then builds paths
 * under it. getBasePath resolves once per process: a path saved in preferences wins, then the
 * external storage root, then the parent of the app's external files dir, then fixed internal and
 * SD card candidates. Checking a candidate with isUsableDir also creates its files and cache
 * subfolders and a .nomedia marker, so probing writes to disk. trySetBasePath replaces both the
 * cached and the saved base.
 */
package com.ElroRio.Core.manager;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StoragePathResolver {
    /**
     * Tried in order only when neither the external storage root nor the external files parent is
     * usable.
     */
    private static final String[] EXTERNAL_STORAGE_PATHS = {
            "/storage/emulated/0",
            "/mnt/sdcard",
            "/storage/sdcard0",
            "sdcard"
    };
    /**
     * Tried only after every entry in EXTERNAL_STORAGE_PATHS fails.
     */
    private static final String[] SD_CARD_PATHS = {
            "/mnt/sdcard1",
            "/storage/sdcard1",
            "sdcard1",
            "/mnt/sdcard2",
            "/storage/sdcard2",
            "sdcard2"
    };

    /**
     * Static, so one resolution is shared by every instance; once resolved it stays set, even when
     * it is an empty string.
     */
    private static String basePath = null;
    private static String filesDirPath = null;
    private static String cacheDirPath = null;
    private static String savedBasePath = null;
    private Context context = null;

    public StoragePathResolver(Context context) {
        this.context = context;
    }

    /**
     * Returns the first usable candidate; it is empty if none is usable.
     */
    private String findFirstUsablePath(String[] paths) {
        // Stays empty when no candidate passes, which resolveBasePath tests before it tries
        // SD_CARD_PATHS.
        String usablePath = new String();
        for (int i = 0; i < paths.length; ++i) {
            if (isUsableDir(paths[i])) {
                usablePath = paths[i];
                break;
            }
        }
        return usablePath;
    }

    private boolean createNoMediaFile(String cachePath) {
        boolean exists = false;
        try {
            // The marker keeps media scanners from indexing cached files; an IOException is
            // swallowed and reported as false.
            String noMediaFilePath = cachePath + "/.nomedia";
            File noMediaFile = new File(noMediaFilePath);
            exists = noMediaFile.exists();
            if (!exists) {
                exists = noMediaFile.createNewFile();
            }
        }
        catch (IOException ex) {

        }
        return exists;
    }

    private String resolveBasePath() {
        String path = loadSavedPath();
        // A saved path is returned without checking that it is still usable.
        if (path != null && !path.isEmpty()) {
            return path;
        }
        File externalDir = Environment.getExternalStorageDirectory();
        // A usable external root is returned as is, with no app folder added under it.
        if (externalDir != null && (isUsableDir(externalDir.getPath()))) {
            path = externalDir.getPath();
        }
        else {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                // The parent of the external files dir is the package data folder, for example
                // /storage/emulated/0/Android/data/ followed by the package name.
                path = externalFilesDir.getParent();
                if (isUsableDir(path)) {
                    return path;
                }
            }

            path = findFirstUsablePath(EXTERNAL_STORAGE_PATHS);
            if (path == null || path.equals("")) {
                path = findFirstUsablePath(SD_CARD_PATHS);
            }
        }
        return path;
    }

    private boolean ensureDirExists(String dirPath) {
        File dir = new File(dirPath);
        boolean exists = dir.exists();
        if (!exists) {
            exists = dir.mkdirs();
        }
        return exists;
    }


    private String loadSavedPath() {
        return PreferencesHelper.getString(context, "apppath");
    }

    public String getBasePath() {
        if (basePath != null) {
            return basePath;
        }
        basePath = resolveBasePath();
        return basePath;
    }

    /**
     * Prefers an app-named folder under the given root, then the package data folder under it; the
     * chosen path is saved and cached, and a false result leaves both unchanged.
     */
    public boolean trySetBasePath(String path) {
        File dir = new File(path);
        String appFolderPath = dir.getPath() + "/民萌";
        String appDataPath = dir.getPath() + "/Android/data/" + context.getPackageName();
        boolean result = true;
        if (isUsableDir(appFolderPath)) {
            PreferencesHelper.putString(context, "apppath", appFolderPath);
            basePath = appFolderPath;
        }
        else if (isUsableDir(appDataPath)) {
            basePath = appDataPath;
            PreferencesHelper.putString(context, "apppath", basePath);
        }
        else {
            result = false;
        }
        return result;
    }

    public String getFallbackPath() {
        // Uses external storage when it is mounted or built in and the external files dir exists;
        // otherwise it uses the internal files dir.
        boolean useExternalDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable();
        File externalFilesDir = context.getExternalFilesDir(null);
        return useExternalDir && externalFilesDir != null ? externalFilesDir.getPath() : context.getFilesDir().getPath();
    }

    /**
     * More than a check: it creates the directory, its files and cache subfolders and
     * cache/.nomedia, and returns true only when all of these succeed and the base is writable.
     */
    public boolean isUsableDir(String path) {
        String stateResult = Environment.getExternalStorageState();
        boolean mediaMounted = stateResult.equals(Environment.MEDIA_MOUNTED);
        File basepath = new File(path);
        String filesDir = basepath.getPath() + File.separator + "files";
        String cacheDir = basepath.getPath() + File.separator + "cache";

        boolean result = basepath.exists() || basepath.mkdirs();
        if (result) {
            result = basepath.canWrite() && ensureDirExists(filesDir) && ensureDirExists(cacheDir)
            && createNoMediaFile(cacheDir);
        }
        return result;
    }

    public String getFilesDirPath() {
        // Rebuilt on each call from getBasePath, so a change made by trySetBasePath takes effect
        // at once.
        filesDirPath = getBasePath() + "/files";
        return filesDirPath;
    }

    public String getFilePath(String filename) {
        String fullPath = getFilesDirPath() + File.separator +filename;
        // ensureDirExists makes the full path itself a directory; an empty string means that could
        // not be done.
        return ensureDirExists(fullPath) ? fullPath : "";
    }

    public String getCacheDirPath() {
        cacheDirPath = getBasePath() + "/cache";
        return cacheDirPath;
    }

    public String getCachePath(String filename) {
        String fullPath = getCacheDirPath() + File.separator +filename;
        return ensureDirExists(fullPath) ? fullPath : "";
    }

    public String getYoumiCachePath() {
        File externalFilesDir = context.getExternalFilesDir(null);
        // Returns null when there is no external files dir; otherwise a hidden folder two levels
        // above it, in Android/data for the usual layout.
        return externalFilesDir != null && externalFilesDir.exists() ? externalFilesDir.getParentFile().getParent() + "/.youmicache" : null;
    }
}
