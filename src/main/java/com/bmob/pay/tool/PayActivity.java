/*
 * Acts as a blank bridge to an external payment activity. Callers register a PayCallback under an
 * order number in a static map that all instances share. onCreate forwards the incoming bundle
 * extra to a fixed component in another package using request code 77. If the launch throws, the
 * order number is read from the bundle's JSON data and that callback receives failure -3.
 * onActivityResult finds the callback through the returned order extra, maps result 0 to success
 * and -2, -3 or any other code to failures, then finishes.
 */
package com.bmob.pay.tool;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
* 支付调起处理类
*
*/
public class PayActivity extends Activity {
	/**
	 * Keyed by order number and created on first registration; registering the same order again
	 * replaces the earlier callback.
	 */
	private static Map callbacks;

	public static void registerCallback(PayCallback paycallback, String s) {
		if (callbacks == null)
			callbacks = new HashMap();
		callbacks.put(s, paycallback);
	}

	@Override
	protected void onActivityResult(int i, int j, Intent intent) {
		if (intent != null && i == 77) {
			if (callbacks != null) {
				String out_trade_no = intent.getStringExtra("order");
				// A result with no order number, or one not registered, returns here before
				// finish() is reached.
				if (TextUtils.isEmpty(out_trade_no)
						|| !callbacks.containsKey(out_trade_no))
					return;
				if (j == 0)
					((PayCallback) callbacks.get(out_trade_no)).onSuccess();
				else if (j == -2)
					((PayCallback) callbacks.get(out_trade_no)).onFailure(j,
							"user cancle the operation");
				else if (j == -3)
					((PayCallback) callbacks.get(out_trade_no)).onFailure(j,
							"bmob pay plugin is no exits!");
				else
					((PayCallback) callbacks.get(out_trade_no)).onFailure(j,
							"sdk has error,please contact bmob developer");
			}
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// An empty View gives the activity blank content while the external activity is open.
		setContentView(new View(this));
		ComponentName componentname = new ComponentName(
				"com.bmob.app.sport","com.bmob.app.sport.wxapi.BmobActivity");
		Intent intent = new Intent();
		Bundle bundle1 = getIntent().getBundleExtra("bmob");
		intent.putExtra("bmob", bundle1);
		try {
			intent.setComponent(componentname);
			startActivityForResult(intent, 77);
		} catch (Exception exception) {
			try {
				// No result intent will arrive after a failed launch, so the order number is taken
				// from the JSON string stored under "data".
				JSONObject jsonobject = new JSONObject(bundle1.getString("data"));
				String orderNo = jsonobject.optString("out_trade_no", "");
				if (!orderNo.equals("") && callbacks != null
						&& callbacks.containsKey(orderNo)) {
					((PayCallback) callbacks.get(orderNo)).onFailure(-3,
							"bmob pay plugin is no exits!");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, (new StringBuilder("发生错误")).append(e.toString()).toString(), 0).show();
			}
			finish();
		}
	}
}
