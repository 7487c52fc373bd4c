/*
 * Payment-result screen that runs the parent's onCreate, then switches to the translucent style
 * and shows the pay_result layout.
 */
package com.ElroRio.animedb.wxapi;

import android.os.Bundle;

import com.ElroRio.animedb.R;
import com.obvatec.pay.PayEntryActivity;

public class WXPayEntryActivity extends PayEntryActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.translucent);
		setContentView(R.layout.pay_result);

	}

}
