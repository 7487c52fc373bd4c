package com.ElroRio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class UiUtil {

    /**
     * One handler is shared by every call, and showToast posts through it.
     */
    private static final MainThreadHandler mainHandler = new MainThreadHandler();

    /**
     * Safe from any thread: the toast is posted to the main thread with the application context.
     */
    public static void showToast(Context context, final String msg) {
        // The application context lets the queued toast run without holding an activity that may
        // finish before it does.
        final Context app = context.getApplicationContext();
        mainHandler.enqueue(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showMessage(Context context, String title, String msg) {
        showMessageWithAction(context, title, msg, null);
    }

    /**
     * OK runs the listener, which may be null.
     */
    public static void showMessageWithAction(Context context, String title, String msg, DialogInterface.OnClickListener onOk) {
        // With a null listener, OK only closes the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton("确定", onOk).show();
    }

    /**
     * Cannot be cancelled: the only way out is OK, which runs the listener.
     */
    public static void showConfirmDialog(Context context, String title, String msg, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton("确定", onOk).show();
    }

    /**
     * OK runs the listener; Cancel just closes the dialog.
     */
    public static void showDismissableDialog(Context context, String title, String msg, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton("确定", onOk).setNegativeButton("取消", null).show();
    }

    /**
     * Returns an indeterminate progress dialog that is already shown.
     */
    public static ProgressDialog showProgressDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(msg);
        dialog.show();
        return dialog;
    }

    public static void dismissDialog(Context context, Dialog dialog) {
        // A finishing activity's dialog is left alone. A context that is not an activity always
        // goes on to dismiss.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        DialogUtil.dismissSafely(dialog);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focus == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has a null label and carries the text only.
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * file:// gives its path; content:// the MediaStore "_data" column, or null when it has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Any other scheme, or none, goes to the content resolver query.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String path = null;
        // Only the first row's first column is read. A null cursor or an empty result returns
        // null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
            // Closed whenever a cursor came back, whether or not it had a row.
            cursor.close();
        }
        return path;
    }
}
