/*
 * Shows an IqdbController as this screen's content, built with the launching intent's data URI
 * when there is one, and passes every activity result to the controller so a picked image reaches
 * it.
 */
package com.ElroRio.ImageSearch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class IQDBActivity extends Activity {

	IqdbController controller = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		controller.handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if (uri == null) {
			controller = new IqdbController(this);
		} else {
			controller = new IqdbController(this, uri);
		}
		setContentView(controller.getRootView());
	}

}
