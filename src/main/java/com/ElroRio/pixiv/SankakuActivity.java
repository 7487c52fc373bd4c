package com.ElroRio.Pixiv;

import android.graphics.Color;
import android.os.Bundle;

import com.ElroRio.animedb.BaseActivity;
import com.ElroRio.imageviewer.ImageGridView;

public class SankakuActivity extends BaseActivity {
	private void setupViewer() {
		setThemeColor(Color.rgb(255, 122, 36));
		SankakuSource source = new SankakuSource(this);
		source.setPage(1);
		ImageGridView viewer = new ImageGridView(this);
		viewer.setSource(source);
		viewer.setRatio(1.0f);
		viewer.setColumns(3);
		setContentView(viewer.getView());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViewer();
	}
}
