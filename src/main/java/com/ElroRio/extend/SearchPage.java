/*
 * Turns text typed into a SearchView into Pixiv lookups. onQueryTextChange rebuilds a list of
 * suggestion strings whose prefix marks the kind of lookup (artist id, illustration id,
 * illustration name), and the ListView built in initView shows them. Clicking a suggestion or
 * submitting the query opens the matching page: a PixivRankingPage for an artist, an ImageViewer
 * for one illustration, or an ImagesGridPage fed by a PixivSearchProvider for a name search. Each
 * lookup reads its value from the SearchView's current query, not from the suggestion text.
 */
package com.ElroRio.extend;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.pixiv.PixivIllust;
import com.ElroRio.pixiv.PixivRankingPage;
import com.ElroRio.pixiv.PixivImageProvider;
import com.ElroRio.pixiv.PixivInfoLoader;
import com.ElroRio.pixiv.PixivSearchProvider;
import com.ElroRio.imageviewer.ImageViewer;
import com.ElroRio.imageviewer.ImagesGridPage;

import java.util.ArrayList;
import java.util.List;

public class SearchPage extends CommonView implements SearchView.OnQueryTextListener {
    private SearchView searchView = null;

    private List<String> results = new ArrayList<>();
    private BaseAdapter adapter = null;

    public SearchPage(Context context, SearchView searchView) {
        super(context);
        this.searchView = searchView;
    }

    /**
     * True when the whole string parses as a Java long. "12345" and "-5" pass. "12a", " 1" and a
     * 20-digit number beyond the long range throw NumberFormatException, so they return false.
     */
    private boolean isNumeric(String str) {
        try {
            Long.valueOf(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    @Override
    protected View initView() {
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.DKGRAY);
        // The adapter reads the results list on every call, so onQueryTextChange only has to
        // change that list and call notifyDataSetChanged.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return results.size();
            }

            @Override
            public Object getItem(int i) {
                return results.get(i);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SearchResultHolder holder;
                if (convertView != null) {
                    holder = (SearchResultHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.search_result_item, parent, false);
                    holder = new SearchResultHolder(convertView);
                    convertView.setTag(holder);
                }
                holder.titleText.setText(results.get(position));
                return convertView;
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The three prefixes never overlap, so a click matches at most one branch even
                // though the branches are tested one after another.
                if (results.get(position).startsWith("P站画师id：")) {
                    PixivIllust dummyIllust = new PixivIllust();
                    // Only authorId matters for this lookup; userName is set to an empty string
                    // instead of being left null.
                    dummyIllust.userName = "";
                    dummyIllust.authorId = searchView.getQuery().toString();
                    PixivRankingPage page = new PixivRankingPage(context, dummyIllust);
                    page.show();
                }
                if (results.get(position).startsWith("P站插画id：")) {
                    PixivIllust detailIllust = new PixivIllust();
                    detailIllust.illustId = searchView.getQuery().toString();
                    // Only illustrationId is set on this illustration; the viewer is also given a
                    // PixivInfoLoader as its info loader.
                    ImageViewer viewer = new ImageViewer(context, detailIllust, new PixivImageProvider(context));
                    viewer.setInfoLoader(new PixivInfoLoader(context));
                    viewer.show();
                }
                if (results.get(position).startsWith("P站插画名：")) {
                    String illustName = searchView.getQuery().toString();
                    PixivSearchProvider provider = new PixivSearchProvider(illustName);
                    // A name search shows results in a grid at item scale 1.0, the same setup
                    // onQueryTextSubmit uses for non-numeric text.
                    ImagesGridPage page = new ImagesGridPage(context, null);
                    page.setDataProvider(provider);
                    page.setItemScale(1.0F);
                    page.show();
                }
            }
        });

        return listView;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Example: "12345" yields three suggestions (artist id, illustration id, illustration
        // name), "abc" yields only the name suggestion, and empty text leaves the list empty. The
        // adapter is created in initView, so this method must not run before initView.
        results.clear();
        if (!newText.isEmpty()) {
            if (isNumeric(newText)) {
                results.add("P站画师id：" + newText);
                results.add("P站插画id：" + newText);
            }
            results.add("P站插画名：" + newText);
        }
        adapter.notifyDataSetChanged();
        // Returning false leaves the SearchView to carry out its default handling of the change.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Only numeric text is an artist id; other text is searched by illustration name, as its
        // only suggestion does.
        if (!isNumeric(query)) {
            ImagesGridPage page = new ImagesGridPage(context, null);
            page.setDataProvider(new PixivSearchProvider(query));
            page.setItemScale(1.0F);
            page.show();
            return false;
        }
        // Numeric text opens the artist's ranking page. The page is built the same way as for the
        // artist-id suggestion, with the author id read from the SearchView.
        PixivIllust dummyIllust = new PixivIllust();
        dummyIllust.userName = "";
        dummyIllust.authorId = searchView.getQuery().toString();
        PixivRankingPage page = new PixivRankingPage(context, dummyIllust);
        page.show();
        // Returning false also lets the SearchView carry out its default submit action.
        return false;
    }

    /**
     * Caches the row's title view so a recycled row skips findViewById. The adapter uses only the
     * titleText field.
     */
    private class SearchResultHolder extends RecyclerView.ViewHolder {
        private TextView titleText = null;

        public SearchResultHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.search_result_item_title);
        }
    }
}
