// Stand-in for the plugin SDK interface com.pluginsdk.interfaces.IPlugin (plugin APKs implement it;
// the app loads them with DexClassLoader). Only the members the app calls.
package com.pluginsdk.interfaces;

import android.app.Activity;
import android.view.View;

public interface IPlugin {
    void setEnv(IEnv env);

    void init(Activity activity);

    View getView();
}
