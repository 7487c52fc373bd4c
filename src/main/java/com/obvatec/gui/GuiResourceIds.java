/*
 * Re-exports the app's layout and menu resource ids under holder classes for this package, so its
 * code reads them through GuiResourceIds rather than through the app's R class directly.
 */
package com.obvatec.gui;

import com.ElroRio.animedb.R;

/**
 * The app resources com.obvatec.gui uses.
 */
public final class GuiResourceIds {
    public static final class GuiLayoutIds{
        public static final int default_title = R.layout.default_title;
        public static final int select_dialog_item = R.layout.select_dialog_item;
        public static final int title_button = R.layout.title_button;
        public static final int title_imagebutton = R.layout.title_imagebutton;
        public static final int dialog_tips = R.layout.dialog_tips;
        public static final int activity_main = R.layout.activity_main;
    }

    public static final class GuiMenuIds{
        public static final int main = R.menu.main;
    }
}
