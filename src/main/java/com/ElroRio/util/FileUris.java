package com.ElroRio.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * content:// URIs for the app's files through the FileProvider declared in the manifest, whose
 * authority is the package name + ".fileprovider" (paths in res/xml/file_paths.xml).
 */
public class FileUris {

    /**
     * Must match the authority declared in the manifest, or getUriForFile throws.
     */
    private static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * null when the file lies outside the provider's paths.
     */
    public static Uri getFileUriFromProvider(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, getAuthority(context), file);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A content URI from API 24 on, a file URI below.
     */
    public static Uri getFileUri(Context context, File file) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getFileUriFromProvider(context, file) : Uri.fromFile(file);
    }

    /**
     * A readable file path for the uri: the file's own path when it has one, else its content is
     * copied to copyTarget and that path is returned. Throws when neither is possible.
     */
    public static String resolveOrCopyPath(Context context, Uri uri, String copyTarget) throws IOException {
        if (uri == null) throw new IOException("uri is null");
        String path = null;
        try {
            // Any runtime failure of the lookup is ignored and the copy below is tried.
            path = UiUtil.getPathFromUri(context, uri);
        } catch (RuntimeException e) {
            // providers without a "_data" column: fall through to copying
        }
        // A path that exists but cannot be read, e.g. without storage permission, still falls
        // through to the copy.
        if (path != null && new File(path).canRead()) return path;
        if (copyTarget == null) throw new IOException("cannot resolve " + uri);
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        // Overwrites copyTarget; copy closes in.
        copy(in, copyTarget);
        return copyTarget;
    }

    /**
     * Writes all of in to the file at target, then closes both.
     */
    public static void copy(InputStream in, String target) throws IOException {
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file. If it cannot be opened, finally still
            // closes in.
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } finally {
            in.close();
            if (out != null) out.close();
        }
    }
}
