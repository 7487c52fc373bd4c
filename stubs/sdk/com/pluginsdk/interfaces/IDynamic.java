// Stand-in for the plugin SDK interface com.pluginsdk.interfaces.IDynamic (implemented by a
// plugin's com.pluginsdk.imp.Dynamic class). Only the members the app calls.
package com.pluginsdk.interfaces;

import android.content.Context;
import android.view.View;

public interface IDynamic {
    View getResource(Context context);
}
