/*
 * Base for screens shown inside CommonActivity: a subclass builds its view in initView, which
 * getView calls once and caches, and show hands this object to CommonActivity.launch. The host
 * activity then replaces the context and forwards result, key, resume and destroy callbacks to the
 * hooks here.
 */
package com.ElroRio.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.util.Logger;

public abstract class CommonView {
    protected Context context = null;

    protected View view = null;

    public CommonView(Context context) {
        Logger.info(this, "CommonView 构造");
        this.context = context;
    }

    public final Button findButtonById(int id) {
        // These lookups return null until a view exists, since they do not call getView.
        return view == null ? null : (Button) view.findViewById(id);
    }

    public final EditText findEditTextById(int id) {
        return view == null ? null : (EditText) view.findViewById(id);
    }

    public final View findViewById(int id) {
        return view == null ? null : view.findViewById(id);
    }

    /**
     * The context must be an Activity; before show that is the constructor's context, afterwards
     * the hosting CommonActivity.
     */
    public void finish() {
        ((Activity) context).finish();
        Logger.verbose("finish CommonView", toString());
    }

    public Activity getActivity() {
        return (Activity) context;
    }

    public View getView() {
        if (view == null)
            view = initView();
        return view;
    }

    protected View inflate(int id) {
        // Inflating with a null root discards the root element's layout attributes.
        return LayoutInflater.from(context).inflate(id, null);
    }

    protected abstract View initView();

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onDestroy() {
        view = null;
        context = null;
    }

    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        // false lets the host activity apply its default key handling.
        return false;
    }

    protected void onResume() {
    }

    public void setContentView(int id) {
        view = inflate(id);
    }

    public void setTitle(String title) {
        if (title != null) {
            Activity a = getActivity();
            if (a instanceof ThemeActivity) {
                ((ThemeActivity) a).setTitle(title);
            }
        }
    }

    public void show() {
        CommonActivity.launch(context, this);
    }
}
