/*
 * Hosts one CommonView per activity instance. launch parks the view in a static slot and starts
 * this activity, and onCreate takes it out, points the view's context at this activity and
 * installs its view as content. Result, key, resume and destroy callbacks then go to the view
 * until onDestroy releases it.
 */
package com.ElroRio.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.util.Logger;

public class CommonActivity extends ThemeActivity {
    /**
     * Holds a view only between launch and the next onCreate, so a second launch before that
     * overwrites the first.
     */
    private static CommonView pendingView = null;
    private CommonView currentView = null;

    public static void launch(Context context, CommonView view) {
        pendingView = view;
        Intent i = new Intent(context, CommonActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentView != null)
            currentView.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing the slot means a recreated instance finds null here and shows no view content.
        currentView = pendingView;
        pendingView = null;
        if (currentView != null) {
            currentView.context = this;
            Logger.debug(currentView, "setContentView");
            View v = currentView.getView();
            ViewParent p = v.getParent();
            // A View may have only one parent, so a view still attached to an earlier host is
            // detached before being added again.
            if (p != null) {
                ((ViewGroup) p).removeView(v);
                Logger.debug(currentView, "ViewParent:" + v.getParent());
            }
            setContentView(currentView.getView());
        }
    }

    @Override
    protected void onDestroy() {
        Logger.verbose(this, "onDestroy");
        if (currentView != null)
            currentView.onDestroy();
        currentView = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (currentView != null) {
            // A true result means the view consumed the key and default activity handling is
            // skipped.
            if (!currentView.onKeyDown(keyCode, event)) {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onResume() {
        if (currentView != null)
            currentView.onResume();
        super.onResume();
    }
}
