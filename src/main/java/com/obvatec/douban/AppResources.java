/*
 * Copies the generated layout, menu and id constants into nested holder classes, so activities
 * reference them through AppResources rather than R.
 */
package com.obvatec.douban;

import com.ElroRio.animedb.R;

/**
 * 这个类用于存放代码中需要访问到资源
 */
public final class AppResources {

    public static final class ResLayout {
        public static final int activity_main = R.layout.activity_main;
    }

    public static final class ResMenu {
        public static final int main = R.menu.main;
    }

    public static final class ResId {
        public static final int action_settings = R.id.action_settings;
    }
}
