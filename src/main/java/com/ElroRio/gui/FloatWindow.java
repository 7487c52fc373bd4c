/*
 * Wraps one view as an overlay window: the constructor prepares layout parameters, show adds the
 * view to the window manager and hide removes it.
 */
package com.ElroRio.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.ElroRio.Core.AppCore;

public class FloatWindow {

    private View view = null;

    private WindowManager windowManager = null;
    private LayoutParams layoutParams = null;

    private Point lastPosition = null;
    private Point position = new Point();

    public FloatWindow(Context context, View v) {
        view = v;
        initLayoutParams(context);
    }

    private void initLayoutParams(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new LayoutParams();
        // From API 26 apps may only use the application overlay type for such windows; earlier
        // versions use the priority phone type.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PRIORITY_PHONE;
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;
        // The window takes no key focus, and touches outside it pass to the windows below.
        layoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
    }


    public void show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without overlay permission on API 23+, the settings screen opens from the app's
            // current activity with request code 1 and the view is not added; it appears only on a
            // later show after permission is granted.
            if (!Settings.canDrawOverlays(AppCore.getInstance().getActivity())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppCore.getInstance().getActivity().startActivityForResult(intent, 1);
            } else {
                windowManager.addView(view, layoutParams);
            }
        } else {
            windowManager.addView(view, layoutParams);
        }

    }

    public void setWindowAnimation(int id) {
        layoutParams.windowAnimations = id;
    }

    /**
     * Removing a view that is not attached throws, which is only printed, so hide before show or
     * twice only logs.
     */
    public void hide() {
        try {
            windowManager.removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
