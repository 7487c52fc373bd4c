package com.ElroRio.util;

import android.app.Dialog;

public class DialogUtil {

    /**
     * Closes the dialog if it is still shown; a dialog whose window is already gone is ignored.
     */
    public static void dismissSafely(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
