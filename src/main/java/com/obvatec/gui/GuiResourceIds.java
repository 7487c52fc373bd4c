package com.obvatec.gui;

/**
 * Fixed int resource ids. They must match the generated resource values, or inflation loads the
 * wrong resource or none.
 */
public final class GuiResourceIds {
    public static final class GuiLayoutIds{
        public static final int default_title = 2130968642;
        public static final int select_dialog_item = 2130968741;
        public static final int title_button = 2130968762;
        public static final int title_imagebutton = 2130968763;
        public static final int dialog_tips = 2130968657;
        public static final int activity_main = 2130968606;
    }

    public static final class GuiMenuIds{
        public static final int main = 2131820546;
    }
}
