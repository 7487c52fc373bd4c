/*
 * Starts PoolListActivity with the provider name as an intent extra, and turns that extra back
 * into a matching PoolProvider when the activity is created.
 */
package com.ElroRio.boorupool;

import android.content.Context;
import android.content.Intent;

public class PoolNavigator {
  static PoolProvider createProvider(Context context,Intent intent) {
    String name = intent.getStringExtra("provider");
    PoolProvider res=null;
    // Only "yandere" and "konachan" create a provider; any other name returns null, which
    // PoolListActivity answers with a dialog.
    switch (name) {
      case "yandere": res = new YandePoolProvider(context);break;
      case "konachan": res = new KonachanPoolProvider(context);break;
    }
    return res;
  }

  public static void launch(Context context,String providerName) {
    Intent intent = new Intent(context,PoolListActivity.class);
    intent.putExtra("provider",providerName);
    context.startActivity(intent);
  }
}
