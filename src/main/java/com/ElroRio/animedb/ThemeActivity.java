/*
 * Base activity that paints its toolbar and status bar from the current ThemeManager theme when
 * created and repaints whenever the theme changes. It registers as a listener in onCreate and
 * removes itself in onDestroy, so a destroyed activity stops receiving theme updates.
 */
package com.ElroRio.animedb;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.ElroRio.Core.manager.ThemeManager;
import com.ElroRio.gui.CommonActivityBase;

public class ThemeActivity extends CommonActivityBase implements ThemeManager.ThemeListener {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void applyTheme(ThemeManager.Theme theme) {
        setTitle("民萌");
        getToolbar().setBackgroundColor(Color.parseColor(theme.primaryColor));
        setToolbarBackground(Color.parseColor(theme.primaryColor));
        setStatusBarColor(Color.parseColor(theme.shadowColor));
    }

    /**
     * Full-screen setup for the image viewer: no toolbar, black status bar.
     */
    public void prepareImageViewer() {
        hideToolbar();
    }

    @Override
    public void onThemeChanged(ThemeManager.Theme theme) {
        this.applyTheme(theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme(new ThemeManager().loadTheme(this));
        new ThemeManager().addListener(this);
    }

    @Override
    protected void onDestroy() {
        ThemeManager themeManager = new ThemeManager();
        themeManager.removeListener(this);
        super.onDestroy();
    }
}
