/*
 * Shows a detail dialog for one Movie. initView writes an info block from the movie given to the
 * constructor, starts a poster download into the "anime" cache directory, and asks MovieApi for
 * the movie's detail. Two callbacks then finish the screen separately: onImageReady shows the
 * poster, and onMovieLoaded stores the returned movie and fills in the summary. Both callbacks are
 * started from initView, so the layout they search for views is already set.
 */
package com.ElroRio.extend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImageLoader;
import com.ElroRio.imageviewer.ImageViewer;
import com.obvatec.douban.MovieApi;
import com.obvatec.douban.data.Movie;

// 电影详情视图
public class AnimeDetailView extends CommonView implements ImageLoader.LoadCallback, MovieApi.MovieDetailCallback {
    /**
     * Holds the movie given to the constructor until onMovieLoaded replaces it; initView reads its
     * fields, so it must be non-null by then.
     */
    private Movie movie = null;

    public AnimeDetailView(Context context, Movie m) {
        super(context);
        movie = m;
    }

    @Override
    public void onImageReady(final ImageInfo info) {
        // Called when the poster has been loaded; it decodes the local file at full size and opens
        // the same image in the viewer on tap.
        ImageView image = (ImageView) findViewById(R.id.anime_detail_image);
        Bitmap imageBitmap = BitmapFactory.decodeFile(info.getLocalThumbPath());
        image.setImageBitmap(imageBitmap);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer gets the same ImageInfo that the loader filled in.
                ImageViewer viewer = new ImageViewer(context, info, null);
                viewer.show();
            }
        });
    }

    @Override
    public void onMovieLoaded(Movie m) {
        movie = m;
        TextView summary = (TextView) findViewById(R.id.anime_detail_summary);
        summary.setText(m.summary);
    }

    @Override
    protected View initView() {
        setContentView(R.layout.anime_detail);
        StringBuilder sb = new StringBuilder();
        sb.append("片名：").append(movie.title).append("\n")
                .append("原名：").append(movie.original_title).append("\n")
                .append("年代：").append(movie.year).append("\n")
                .append("声优：");
        // Joins cast names with commas and no trailing comma: casts A, B, C give "A,B,C", and an
        // empty cast list leaves the voice-actor line blank.
        for (int i = 0; i < movie.casts.size(); i++) {
            sb.append(movie.casts.get(i).name);
            if (i < movie.casts.size() - 1)
                sb.append(",");
        }
        TextView info = (TextView) findViewById(R.id.anime_detail_info);
        info.setText(sb.toString());
        ImageInfo poster = new ImageInfo(movie.images.large);
        // The local poster path is the "anime" cache directory plus the image's name, the same
        // path AnimeListView builds for its rows.
        poster.setLocalThumb(new StoragePathResolver(context).getCachePath("anime") + "/" + poster.getName());
        ImageLoader posterLoader = new ImageLoader(poster);
        posterLoader.setCallback(this);
        posterLoader.start();
        // The detail request starts after the info text is written, and only the summary is filled
        // from its answer.
        new MovieApi().fetchDetail(movie, this);
        return getView();
    }
}
