/*
 * Started service that, on creation, shows a toast and a floating button through FloatWindow;
 * tapping the button removes that floating window.
 */
package com.ElroRio.gui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ElroRio.animedb.R;
import com.ElroRio.util.Logger;

public class FloatViewService extends Service {
    private static String serviceName = "com.ElroRio.test.FloatViewService";

    private void showFloatButton() {
        Button btn = new Button(this);
        btn.setText("测试");
        // The animation is set before show because the layout parameters are handed over when the
        // view is added.
        final FloatWindow floatWindow = new FloatWindow(this, btn);
        floatWindow.setWindowAnimation(R.style.popupwindow_anim);
        floatWindow.show();
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatWindow.hide();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.debug(this, "onCreate pid=" + Process.myPid());
        Toast.makeText(getApplicationContext(), "FloatViewService", Toast.LENGTH_SHORT).show();
        showFloatButton();
        super.onCreate();
    }
}
