/*
 * Themed activity that shows a three-column image grid backed by a SankakuProvider with rating 1,
 * under a fixed orange toolbar.
 */
package com.ElroRio.animepic;

import android.graphics.Color;
import android.os.Bundle;

import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.imageviewer.ImagesGridPage;

public class SankakuActivity extends ThemeActivity {

    /**
     * Runs after super.onCreate so that the fixed color rgb(255, 122, 36) replaces the theme color
     * applied there; it also wires the provider into the grid and makes the grid the content view.
     */
    private void initToolbar() {
        setToolbarBackground(Color.rgb(255, 122, 36));
        SankakuProvider sp = new SankakuProvider(this);
        sp.setRating(1);
        ImagesGridPage ig = new ImagesGridPage(this);
        ig.setDataProvider(sp);
        ig.setItemScale(1f);
        ig.setSpanCount(3);
        setContentView(ig.getView());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar();
    }
}
