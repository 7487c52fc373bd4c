/*
 * Lists search results for a tag in a RecyclerView. initView builds the list with an empty adapter
 * and starts MovieApi.search, and onMoviesLoaded swaps in the results and redraws. AnimeAdapter
 * binds each row by writing the movie's text and starting a poster download whose callback is the
 * row's holder. Tapping a row opens AnimeDetailView for the movie at that position. The adapter,
 * the holders and the search callback all read the movies field, which is replaced as a whole
 * rather than edited.
 */
package com.ElroRio.extend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImageLoader;
import com.obvatec.douban.MovieApi;
import com.obvatec.douban.data.Movie;

import java.util.ArrayList;
import java.util.List;

public class AnimeListView extends CommonView implements MovieApi.MovieListCallback {
    private String tag = null;
    /**
     * Starts empty, so the adapter reports zero rows until results arrive.
     */
    private List<Movie> movies = new ArrayList<Movie>();
    /**
     * Assigned in initView before the search is sent, so it is set by the time onMoviesLoaded uses
     * it.
     */
    private RecyclerView.Adapter<AnimeViewHolder> adapter = null;

    public AnimeListView(Context context, String tag) {
        super(context);
        this.tag = tag;
    }

    @Override
    public void onMoviesLoaded(List<Movie> movies) {
        // An empty result keeps the current list and skips the redraw.
        if (movies.size() != 0) {
            this.movies = movies;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected View initView() {
        RecyclerView rv = new RecyclerView(context);
        rv.setLayoutManager(new LinearLayoutManager(context));
        adapter = new AnimeAdapter();
        rv.setAdapter(adapter);
        new MovieApi().search(tag, this);
        return rv;
    }

    private class AnimeAdapter extends RecyclerView.Adapter<AnimeViewHolder> {

        @Override
        public AnimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.anime_item, parent, false);
            return new AnimeViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(AnimeViewHolder holder, int position) {
            Movie movie = movies.get(position);
            StringBuilder sb = new StringBuilder();
            // Row text has four lines: the title, the original title in parentheses, the
            // comma-joined cast, and the year.
            sb.append(movie.title).append("\n")
                    .append("(").append(movie.original_title).append(")").append("\n");
            for (int i = 0; i < movie.casts.size(); i++) {
                sb.append(movie.casts.get(i).name);
                if (i < movie.casts.size() - 1)
                    sb.append(",");
            }
            sb.append("\n").append(movie.year);
            holder.infoView.setText(sb.toString());
            ImageInfo poster = new ImageInfo(movie.images.large);
            poster.setLocalThumb(new StoragePathResolver(context).getCachePath("anime") + "/" + poster.getName());
            ImageLoader posterLoader = new ImageLoader(poster);
            // The holder is the callback; on a recycled row a slow load for an older position is
            // dropped, since it no longer matches the holder's image.
            holder.image = poster;
            posterLoader.setCallback(holder);
            posterLoader.start();
        }

        @Override
        public int getItemCount() {
            return movies.size();
        }
    }

    private class AnimeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ImageLoader.LoadCallback {
        private ImageView poster = null;
        private TextView infoView = null;
        private ImageInfo image = null;

        public AnimeViewHolder(View itemView) {
            super(itemView);
            poster = (ImageView) itemView.findViewById(R.id.anime_image);
            infoView = (TextView) itemView.findViewById(R.id.anime_info);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onImageReady(final ImageInfo info) {
            // Compares by reference with the ImageInfo stored at the last bind, not by URL.
            if (info != image) return;
            Bitmap imageBitmap = BitmapFactory.decodeFile(info.getLocalThumbPath());
            poster.setImageBitmap(imageBitmap);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition gives the row's current position, which picks the movie from the
            // current list.
            new AnimeDetailView(context, movies.get(getLayoutPosition())).show();
        }
    }
}
