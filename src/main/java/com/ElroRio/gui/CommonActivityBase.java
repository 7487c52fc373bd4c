/*
 * Gives activities a shared screen shell: onCreate drops the window title, inflates
 * activity_common and binds its toolbar as the action bar with a back arrow that finishes the
 * activity. The helpers add buttons to the toolbar's button pool, attach a view on the right,
 * recolour the toolbar or status bar, and set one title everywhere. setContentView(View) adds
 * views into the content area instead of replacing the layout. Each toolbar helper needs onCreate
 * to have run and onDestroy not yet to have cleared the toolbar.
 */
package com.ElroRio.gui;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ElroRio.animedb.R;

public class CommonActivityBase extends AppCompatActivity {
    private Toolbar toolbar = null;
    private LinearLayout rightContainer = null;
    private View currentContentView = null;
    /**
     * -1 means no menu resource, so onCreateOptionsMenu falls back to the default menu.
     */
    private int menuResId = -1;

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        //左上角返回按钮
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_more_vert_white_24dp));
    }

    public Button addTextButton(String title, View.OnClickListener listener) {
        // The wrapper, not the button, goes into the pool, while the inner button is returned so
        // the caller can change its text or listener later.
        LinearLayout base = (LinearLayout) ViewGroup.inflate(this, R.layout.title_button, null);
        Button b = base.findViewById(R.id.plugin_add);
        b.setOnClickListener(listener);
        b.setText(title);
        b.setTextColor(0xffffffff);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            b.setAllCaps(false);
        }
        LinearLayout pool = toolbar.findViewById(R.id.buttonpool);
        pool.addView(base, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return b;
    }


    /**
     * id is a drawable resource used as the icon; the inflated wrapper goes into the pool and its
     * inner ImageButton is returned.
     */
    public ImageButton addImageButton(int id, View.OnClickListener listener) {
        LinearLayout base = (LinearLayout) ViewGroup.inflate(this, R.layout.title_imagebutton, null);
        ImageButton b = base.findViewById(R.id.plugin_add);
        b.setOnClickListener(listener);
        b.setImageResource(id);
        LinearLayout pool = toolbar.findViewById(R.id.buttonpool);
        ImageButton bb = new ImageButton(this);
        bb.setImageResource(id);
        bb.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        bb.setBackgroundResource(R.drawable.selector_btn);
        pool.addView(base, params);
        return b;
    }

    /**
     * 以绝对添加的方式添加view到Titlebar
     */
    public void addView2ToolBar(View v) {
        LinearLayout pool = toolbar.findViewById(R.id.buttonpool);
        pool.addView(v);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(int color) {
        try {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            CoordinatorLayout layout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            // API 19 and 20 have no window status bar colour setter, so only the layout colour
            // shows; from API 21 the window colour is set too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                layout.setBackgroundColor(color);
                layout.setStatusBarBackgroundColor(color);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(color);
                layout.setBackgroundColor(color);
                layout.setStatusBarBackgroundColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setToolbarBackground(int color) {
        toolbar.setBackgroundColor(color);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
        setStatusBarColor(0xff000000);
    }

    /**
     * Each call builds a fresh container and appends it to the toolbar, so repeated calls stack
     * containers; weight 1 gives it the spare width and END gravity pushes v to its right edge.
     */
    public void joinViewRight(View v) {
        rightContainer = new LinearLayout(this);
        rightContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        rightContainer.setLayoutParams(lp);
        rightContainer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        rightContainer.setVerticalGravity(Gravity.CENTER_VERTICAL);
        toolbar.addView(rightContainer);

        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rightContainer.addView(v, vp);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so both title features are
        // dropped ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        initToolbar();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuResId != -1) {
            getMenuInflater().inflate(menuResId, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener drops the toolbar's reference to the anonymous listener that holds
        // this activity.
        toolbar.setNavigationOnClickListener(null);
        toolbar.setNavigationIcon(null);

        toolbar = null;
        currentContentView = null;
        rightContainer = null;

        super.onDestroy();
    }

    public void setContentView(View view) {
        ViewGroup viewPool = (ViewGroup) findViewById(R.id.content);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 puts the view first in the content group, so it is drawn beneath children
        // already there; each call adds another view rather than replacing earlier ones.
        viewPool.addView(view, 0, params);
    }

    @Override
    public void setTitle(CharSequence title) {
        try {
            // The custom title TextView, the toolbar, the action bar and the activity all get the
            // same text; if one step throws, the later ones are skipped and the error is only
            // printed.
            TextView tv = (TextView) toolbar.findViewById(R.id.title);
            tv.setText(title);
            toolbar.setTitle(title);
            getSupportActionBar().setTitle(title);
            super.setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
