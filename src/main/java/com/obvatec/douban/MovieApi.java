/*
 * Builds movie search and detail requests and turns their JSON replies into Movie objects for the
 * caller's callback. search and fetchDetail pass a URL and a response handler to HttpRequest. The
 * handler parses the body through parseMovieList or Movie.parse and forwards the result. Error
 * replies end in empty handlers, so no callback runs for them.
 */
package com.obvatec.douban;

import com.obvatec.http.HttpRequest;
import com.obvatec.http.HttpResponse;
import com.obvatec.douban.data.Movie;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieApi {

    /**
     * 解析从豆瓣获取的电影列表的JSON
     */
    public List<Movie> parseMovieList(HttpResponse response) {
        // Never null: a parse error returns the movies collected before it, possibly none.
        List<Movie> movies = new ArrayList<Movie>();

        try {
            JSONObject json = new JSONObject(response.getBody());
            int count = json.getInt("total");
            JSONArray subjects = json.getJSONArray("subjects");

            // Each entry in the subjects array becomes one Movie through JsonBinder.
            for (int i = 0; i < subjects.length(); i++) {
                JSONObject item = subjects.getJSONObject(i);
                movies.add(Movie.parse(item));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return movies;
    }

    /**
     * 从豆瓣电影API获取电影详细信息
     *
     * @param movie
     * @param callback 回调函数
     */
    public void fetchDetail(final Movie movie, final MovieDetailCallback callback) {
        // The given movie only supplies its id; the reply is parsed into a new Movie.
        String url = "https://api.douban.com/v2/movie/subject/" + movie.id;

        new HttpRequest(url, new HttpRequest.HttpCallback() {
            @Override
            public void OnError(String message) {

            }

            @Override
            public void OnResponse(HttpResponse response) {
                try {
                    // Any parse or callback exception is swallowed here, and callback is then
                    // never called.
                    Movie detailedMovie = Movie.parse(new JSONObject(response.getBody()));
                    callback.onMovieLoaded(detailedMovie);
                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * 从豆瓣搜索电影
     *
     * @param query    关键词
     * @param callback 返回的数据
     */
    public void search(String query, final MovieListCallback callback) {
        String escapedQuery = null;
        String url = null;
        try {
            // UTF-8 form encoding keeps the query a single URL parameter; for example, a space
            // becomes '+'.
            escapedQuery = URLEncoder.encode(query, "utf-8");
            url = "https://api.douban.com/v2/movie/search?q=" + escapedQuery;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        new HttpRequest(url, new HttpRequest.HttpCallback() {
            @Override
            public void OnError(String message) {
            }

            @Override
            public void OnResponse(HttpResponse response) {
                List<Movie> movies = parseMovieList(response);
                callback.onMoviesLoaded(movies);
            }
        });

    }

    /**
     * Receives the parsed search results.
     */
    public static interface MovieListCallback {
        public void onMoviesLoaded(List<Movie> movies);

    }

    public static interface MovieDetailCallback {
        public void onMovieLoaded(Movie movie);
    }

}
