/*
 * Shows a non-cancelable two-button alert for a locked permission and, on the positive button,
 * opens PermissionUnlockPage for it. The context is held weakly, so the prompt is skipped once the
 * context is gone or once the Activity is finishing.
 */
package com.ElroRio.Core.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.ElroRio.util.Logger;

import java.lang.ref.WeakReference;

public class PermissionUnlockDialog implements DialogInterface.OnClickListener {

    /**
     * Weak, so a pending dialog does not keep a closed screen alive.
     */
    private WeakReference<Context> contextRef = null;
    private Permission.UnitPermission permission = null;

    public PermissionUnlockDialog(Context context) {
        contextRef = new WeakReference<Context>(context);
    }
    public void showUnlockPrompt(Permission.UnitPermission permission, String message) {
        Context context = contextRef.get();
        if (context != null) {
            if (context instanceof Activity) {
                if (((Activity)context).isFinishing()) {
                    Logger.verbose(this, "Activity isFinishing");
                    return;
                }
            }
            // Stored for onClick, which runs later when the user presses a button.
            this.permission = permission;
            AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
            AlertDialog alert = builder.setTitle("keep out(立入禁止)").setMessage(message)
                    .setPositiveButton ("解锁", this)
                    .setNegativeButton ("返回", this)
                    .setCancelable (false)
                    .create ();
            alert.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only the positive button acts; the negative button just closes the dialog.
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                // Reads the weak reference again, so the page can receive null if the context was
                // collected in the meantime.
                new PermissionUnlockPage(contextRef.get(), permission).show();
                break;
        }
    }
}
