/*
 * Application start-up: after the base class starts, it installs the crash handler with the
 * application context and creates a StartupTimer for this class.
 */
package com.ElroRio.animedb;

import com.ElroRio.util.StartupTimer;
import com.baidu.frontia.FrontiaApplication;

public class CrashApplication extends FrontiaApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        new StartupTimer(this.getClass());
    }
}
