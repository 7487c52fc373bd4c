/*
 * Shows a horizontal strip of colour swatches taken from the image file at imagePath. The file is
 * decoded when the view is built, and six colours are pulled from it with the support Palette
 * library. Each colour becomes an equal-width block 200 pixels tall. If building the palette
 * fails, the strip is empty.
 */
package com.ElroRio.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ElroRio.gui.CommonView;

import java.util.ArrayList;
import java.util.List;

public class PaletteBarView extends CommonView {
    private String imagePath = null;

    public PaletteBarView(Context context, String imagePath) {
        super(context);
        this.imagePath = imagePath;
    }

    private List<Integer> extractPalette(Bitmap bitmap) {
        android.support.v7.graphics.Palette palette = null;
        List<Integer> paletteColors = new ArrayList<>();
        try {
            // Any exception here, or a null result, gives an empty list, so initView adds no
            // swatches.
            palette = new android.support.v7.graphics.Palette.Builder(bitmap).generate();
            if (palette == null) {
                return paletteColors;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return paletteColors;
        }

        // The order is dark muted, muted and light muted, then the three vibrant colours; a swatch
        // the image lacks appears as white.
        paletteColors.add(palette.getDarkMutedColor(Color.WHITE));
        paletteColors.add(palette.getMutedColor(Color.WHITE));
        paletteColors.add(palette.getLightMutedColor(Color.WHITE));
        paletteColors.add(palette.getDarkVibrantColor(Color.WHITE));
        paletteColors.add(palette.getVibrantColor(Color.WHITE));
        paletteColors.add(palette.getLightVibrantColor(Color.WHITE));
        return paletteColors;
    }

    @Override
    protected View initView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        List<Integer> paletteColors = extractPalette(BitmapFactory.decodeFile(imagePath));
        for (Integer color : paletteColors) {
            TextView tv = new TextView(context);
            tv.setBackgroundColor(color);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 200);
            // Weight 1 on every block shares the row's spare width equally among the six.
            lp.weight = 1;
            layout.addView(tv, lp);
        }

        return layout;
    }
}
