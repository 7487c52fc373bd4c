package com.obvatec.douban;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obvatec.douban.data.Movie;

import java.util.List;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.ResLayout.activity_main);

		// The search result is currently discarded by this empty callback.
		new MovieApi().search("心理测量者", new MovieApi.MovieListCallback() {
			@Override
			public void onMoviesLoaded(List<Movie> mMovies) {
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(AppResources.ResMenu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without action; other items go to the default handling.
		if (id == AppResources.ResId.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
