/*
 * Holds the app's colour theme in static state shared by every ThemeManager instance. loadTheme
 * reads a saved primary colour from preferences and falls back to a default, while applyTheme
 * checks a chosen theme, saves its colour and notifies each registered ThemeListener. getThemes
 * supplies a fixed palette of 19 choices, and Theme derives its shadow colour from the primary and
 * parses colours with fallbacks.
 */
package com.ElroRio.Core.manager;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.ElroRio.Core.AppCore;
import com.ElroRio.module.BaseModule;
import com.ElroRio.util.ColorUtil;
import com.ElroRio.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ThemeManager extends BaseModule
{

    /**
     * Static, so a listener added through one instance is notified when another instance, such as
     * the one ThemePickerView creates on click, applies a theme.
     */
    private static List<ThemeListener> listeners = new ArrayList<>();

    /**
     * Null until loadTheme or applyTheme runs.
     */
    private static Theme currentTheme = null;

    public ThemeManager()
    {
        setId("thememanager");
        setName("主题管理器");
        init();
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public int getPriority()
    {
        return 0;
    }

    private Theme createDefaultTheme()
    {
        return new Theme("#009688");
    }

    public Theme loadTheme(Context ctx)
    {
        // The default is set first so that an empty or unparsable saved value still leaves a
        // usable theme.
        if (currentTheme == null) currentTheme = createDefaultTheme();
        String theme = PreferencesHelper.getString(ctx, "ThemeManager.theme");
        Logger.verbose(this, "读取主题配置：" + theme);
        if (TextUtils.isEmpty(theme))
        {
            Logger.verbose(this, "使用默认主题：" + currentTheme.primaryColor);
        }
        else
        {
            try
            {
                // The Theme constructor parses the colour, so an unparsable saved value throws
                // here and the previous currentTheme is kept.
                currentTheme = new Theme(theme);
                Logger.verbose(this, "使用配置主题：" + currentTheme.primaryColor);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return currentTheme;

    }

    public List<Theme> getThemes()
    {
        List<Theme> themes = new ArrayList<>();
        themes.add(new Theme("#e51c23"));
        themes.add(new Theme("#e91e63"));
        themes.add(new Theme("#9c27b0"));
        themes.add(new Theme("#673ab7"));
        themes.add(new Theme("#3f51b5"));
        themes.add(new Theme("#5677fc"));
        themes.add(new Theme("#03a9f4"));
        themes.add(new Theme("#00bcd4"));
        themes.add(new Theme("#009688"));
        themes.add(new Theme("#259b24"));
        themes.add(new Theme("#8bc34a"));
        themes.add(new Theme("#cddc39"));
        themes.add(new Theme("#ffc107"));
        themes.add(new Theme("#ff9800"));
        themes.add(new Theme("#ff5722"));
        themes.add(new Theme("#795548"));
        themes.add(new Theme("#9e9e9e"));
        themes.add(new Theme("#607d8b"));
        themes.add(new Theme("#303030"));
        return themes;
    }

    public void addListener(ThemeListener l)
    {
        listeners.add(l);
    }


    public void applyTheme(Theme theme)
    {
        try
        {
            // Parsed only to check it; on failure the default theme is applied and nothing is
            // saved.
            Color.parseColor(theme.primaryColor);
            currentTheme = theme;
            PreferencesHelper.putString(AppCore.getInstance().getContext(), "ThemeManager.theme", theme.primaryColor);
        }
        catch (Exception e)
        {
            currentTheme = createDefaultTheme();
        }
        // Listeners are told even when the default was substituted, so they always receive
        // currentTheme rather than the theme passed in.
        for (ThemeListener l : listeners)
        {
            l.onThemeChanged(currentTheme);
        }
    }

    public void removeListener(ThemeListener l)
    {
        listeners.remove(l);
    }

    public interface ThemeListener
    {

        void onThemeChanged(Theme t);
    }

    /**
     * Inner, not static, so it needs a ThemeManager instance; createDefaultTheme inside it refers
     * to that outer instance.
     */
    public class Theme
    {
        public String primaryColor = "#8463a9";

        public String shadowColor = "#CF8463a9";

        public String lightTextColor = "#FFFFFFFF";

        public String darkTextColor = "#FF444444";

        public String label = "";

        public Theme(String color)
        {
            primaryColor = color;
            // An empty or null colour becomes the default primary colour before it is parsed.
            if (TextUtils.isEmpty(primaryColor))
            {
                primaryColor = "#009688";
            }
            // The shadow is the primary blended with 0x20000000 via ColorUtil, written with
            // Integer.toHexString, which drops leading zeros.
            shadowColor = "#" + Integer.toHexString(ColorUtil.blendColors(Color.parseColor(primaryColor), 0x20000000));
        }

        /**
         * Falls back from the stored colour to the default primary colour and finally to white.
         */
        public int getPrimaryColorInt()
        {
            int c = Color.WHITE;
            try
            {
                c = Color.parseColor(primaryColor);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                    c = Color.parseColor(createDefaultTheme().primaryColor);
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
            }
            return c;
        }

        public int getShadowColorInt()
        {
            int c = Color.WHITE;
            try
            {
                c = Color.parseColor(shadowColor);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                    c = Color.parseColor(createDefaultTheme().shadowColor);
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
            }
            return c;
        }
    }
}
