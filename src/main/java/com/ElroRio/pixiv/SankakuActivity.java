/*
 * Shows a three-column image grid fed by a SankakuProvider set to rating 1, under an orange
 * toolbar; setupViewer builds it once in onCreate and hands the grid page's view to
 * setContentView.
 */
package com.ElroRio.pixiv;

import android.graphics.Color;
import android.os.Bundle;

import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.animepic.SankakuProvider;
import com.ElroRio.imageviewer.ImagesGridPage;

public class SankakuActivity extends ThemeActivity {
	private void setupViewer() {
		setToolbarBackground(Color.rgb(255, 122, 36));
		SankakuProvider source = new SankakuProvider(this);
		source.setRating(1);
		ImagesGridPage viewer = new ImagesGridPage(this);
		viewer.setDataProvider(source);
		viewer.setItemScale(1.0f);
		viewer.setSpanCount(3);
		setContentView(viewer.getView());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViewer();
	}
}
