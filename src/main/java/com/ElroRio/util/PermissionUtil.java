package com.ElroRio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

public class PermissionUtil {

    public interface PermissionCallback {
        void onAllowed();

        void onDenied();
    }

    /**
     * The result arrives in the activity's onRequestPermissionsResult, below API 23 as well.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The compat call, so one code path works on every API level.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Calls onAllowed when the app may change system settings. Otherwise it opens the screen
     * where the user can allow it and calls onDenied.
     */
    public static void checkWriteSettings(Context context, PermissionCallback callback) {
        // Below API 23 the permission is granted at install, so it is allowed at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
            callback.onAllowed();
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        // Needed because context may be an application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Called at once, not after the user returns; callers must check again later.
        callback.onDenied();
    }
}
