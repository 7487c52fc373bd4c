/*
 * Helpers for sizing, listing, deleting and opening files. computeSize and deleteRecursively walk
 * a directory tree depth-first and add up file lengths, and deleteCaches applies the latter to
 * three cache roots. computeSizeAsync runs computeSize on a new thread and posts the result back
 * through a MainThreadHandler. The listing helpers sort newest first with the inner comparator,
 * and the instance methods build view intents, switching to content URIs with read permission on
 * Android N and later.
 */
package com.ElroRio.Core.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.ElroRio.fileindex.FileBrowserActivity;
import com.ElroRio.util.FileUris;
import com.ElroRio.util.MainThreadHandler;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtils {
    // Deletes the cache directories and returns the number of bytes removed
    public static long deleteCaches(Context context) {
        long cacheSize = 0;
        cacheSize += deleteRecursively(new File(new StoragePathResolver(context).getCacheDirPath()));
        cacheSize += deleteRecursively(context.getCacheDir());
        cacheSize += deleteRecursively(context.getExternalCacheDir());
        return cacheSize;
    }

    /**
     * Returns 0 for null, missing or non-directory input; a directory holding a.txt of 10 bytes
     * and sub/b.txt of 5 bytes gives 15.
     */
    public static long computeSize(File directory) {
        long size = 0;
        if (directory != null) {
            if (directory.exists() && directory.isDirectory()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            size += computeSize(file);
                        }
                        else {
                            size += file.length();
                        }
                    }
                }
            }
        }
        return size;
    }

    /**
     * Copies the array into a new list, so the caller's array keeps its order; a null array
     * throws.
     */
    public static List<File> sortByModifiedDesc(File[] files) {
        List<File> fileList = new ArrayList<>();
        for (int i = 0; i < files.length; ++i) {
            fileList.add(files[i]);
        }
        // The comparator is a non-static inner class, so a throwaway FileUtils instance is needed
        // to create it.
        Collections.sort(fileList, (new FileUtils()).new ModifiedTimeComparator());
        return fileList;
    }

    /**
     * Returns at once; the callback runs later on the main thread and is skipped when null.
     */
    public static void computeSizeAsync(final File file, final FileSizeCallback callback) {
        final MainThreadHandler mainThreadHandler = new MainThreadHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long size = computeSize(file);
                mainThreadHandler.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSizeComputed(size);
                        }
                    }
                });
            }
        }).start();
    }

    public interface FileSizeCallback {
        public void onSizeComputed(long fileSize);
    }

    /**
     * Deletes files at every depth but leaves the directories themselves in place; the count is
     * the summed length of the files seen, read before each delete, whether or not that delete
     * succeeds.
     */
    public static int deleteRecursively(File directory) {
        int sizeDeleted = 0;
        if (directory != null) {
            if (directory.exists() && directory.isDirectory()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            sizeDeleted += deleteRecursively(file);
                        }
                        else {
                            sizeDeleted += file.length();
                            file.delete();
                        }
                    }
                }
            }
        }
        return sizeDeleted;
    }

    /**
     * Unlike sortByModifiedDesc, tolerates a null or missing directory and returns an empty list
     * for it and for an empty directory.
     */
    public static List<File> listSortedFiles(File directory) {
        List<File> result = new ArrayList<>();
        if (directory != null) {
            if (directory.exists()) {
                File[] files = directory.listFiles();
                if (files != null && files.length != 0) {
                    for (File file : files) {
                        result.add(file);
                    }
                    Collections.sort(result, (new FileUtils()).new ModifiedTimeComparator());
                }
            }
        }
        return result;
    }

    /**
     * Orders newest first.
     */
    private class ModifiedTimeComparator implements Comparator {
        public int compareModified(File lhs, File rhs) {
            return Long.compare(rhs.lastModified(), lhs.lastModified());
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareModified((File)lhs, (File)rhs);
        }
    }

    public void openDirectory(Context context, String path) {
        File file = new File(path);
        // For a file path, its parent directory is opened instead.
        File directoryFile = file.isDirectory() ? file : file.getParentFile();
        Intent intent = new Intent(context, FileBrowserActivity.class);
        intent.setDataAndType(Uri.fromFile(directoryFile), "*/*");
        context.startActivity(intent);
    }

    public void deleteFile(String path) {
        File file = new File(path);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public void openWithChooser(Context context, String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(path);
        // Any name containing a dot, such as photo.jpg, is taken as a file and replaced by its
        // parent directory before the intent is built.
        if (file.getName().contains(".")) {
            file = file.getParentFile();
        }
        intent.setDataAndType(Uri.fromFile(file), "*/*");
        // On N and later, a provider-issued content URI replaces the file URI when one is
        // available, and read permission is granted to the receiving app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileUris.getFileUriFromProvider(context, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (contentUri != null) {
                intent.setDataAndType(contentUri, "*/*");
            }

        }
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infoList = manager.queryIntentActivities(intent, 0);
        String title = "";
        for (int i = 0; i < infoList.size(); ++i) {
            String label = infoList.get(i).loadLabel(context.getPackageManager()).toString();
            if (label.contains("文件") || label.contains("File")) {
                title += label;
                title += "\r\n";
            }
        }
        title.toString();
        context.startActivity(intent);
    }

    public void openImage(Context context, String path) {
        File file = new File(path);
        String filePath = file.getPath();
        // The extension check is case-sensitive, so photo.JPG is rejected and the method returns
        // without opening anything.
        boolean isImage = filePath.endsWith(".jpg") || filePath.endsWith(".png") || filePath.endsWith(".jpeg") || filePath.endsWith(".gif");
        if (!file.isFile() || !isImage) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets a context that is not an Activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(file);
        // The provider URI set below can override this value on N and later.
        uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileUris.getFileUri(context, file) : uri;
        intent.setDataAndType(uri, "image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileUris.getFileUriFromProvider(context, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (contentUri != null) {
                intent.setDataAndType(contentUri, "image/*");
            }
        }
        context.startActivity(intent);
    }

    private FileFilter imageFilter = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            // Lowercases the name first, so unlike openImage it accepts IMAGE.PNG.
            String name = pathname.getName().toLowerCase();
            if (name.endsWith(".png") || name.endsWith(".jpg")) {
                return true;
            }
            return false;
        }
    };

}
