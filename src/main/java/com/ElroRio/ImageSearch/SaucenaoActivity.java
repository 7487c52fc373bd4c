/*
 * Shows a SauceNaoPanel as this screen's content, built with the launching intent's data URI when
 * present, and passes each activity result to that panel before the default handling runs.
 */
package com.ElroRio.ImageSearch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class SaucenaoActivity extends Activity {
	SauceNaoPanel controller = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		controller.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if (uri == null) {
			controller = new SauceNaoPanel(this);
		} else {
			controller = new SauceNaoPanel(this, uri);
		}
		setContentView(controller.getRootView());
	}

}
