/*
 * Shows the ThemeManager palette as a vertical staggered grid with three columns of cards. Each
 * card shows a 24dp bar in the theme's shadow colour above a 36dp bar in its primary colour.
 * Tapping a card applies that theme through a new ThemeManager, which updates the shared current
 * theme and notifies its registered listeners.
 */
package com.ElroRio.Core.manager;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ElroRio.Core.manager.ThemeManager.Theme;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.DisplayUtil;

import java.util.List;

public class ThemePickerView extends CommonView
{

    /**
     * Built once per view; adapter positions index straight into this list.
     */
    private List<Theme> themes = new ThemeManager().getThemes();


    public ThemePickerView(Context context)
    {
        super(context);
    }


    @Override
    protected View initView()
    {
        RecyclerView rv = new ThemeRecyclerView(context);
        rv.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        rv.setAdapter(new ThemeAdapter());
        return rv;
    }

    /**
     * The default behaviour lets this list scroll with an AppBarLayout when it is placed in a
     * CoordinatorLayout, without setting a layout behaviour on it.
     */
    @CoordinatorLayout.DefaultBehavior(AppBarLayout.ScrollingViewBehavior.class)
    class ThemeRecyclerView extends RecyclerView
    {

        public ThemeRecyclerView(Context context)
        {
            super(context);
        }
    }

    private class ThemeAdapter extends RecyclerView.Adapter
    {
        /**
         * parent and viewType are unused; every item is a CardView with a 2dp elevation.
         */
        public ThemeViewHolder createHolder(ViewGroup parent, int viewType)
        {
            CardView card = new CardView(context);
            card.setCardElevation(DisplayUtil.dpToPx(context, 2));
            card.setMaxCardElevation(DisplayUtil.dpToPx(context, 2));
            return new ThemeViewHolder(card);
        }

        public void bindHolder(ThemeViewHolder themeViewHolder, int itemPosition)
        {
            Theme t = ThemePickerView.this.themes.get(itemPosition);
            // parseColor throws if a colour string cannot be read.
            themeViewHolder.shadowBar.setBackgroundColor(Color.parseColor(t.shadowColor));
            themeViewHolder.primaryBar.setBackgroundColor(Color.parseColor(t.primaryColor));
        }


        @Override
        public int getItemCount()
        {
            return themes.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Every holder comes from createHolder, so the cast holds.
            bindHolder((ThemeViewHolder) holder, position);
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createHolder(parent, viewType);
        }
    }

    private class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * Each holder gets its own pair of bars, which bindHolder recolours when the holder is
         * reused.
         */
        public LinearLayout shadowBar  = new LinearLayout(context);
        public LinearLayout primaryBar = new LinearLayout(context);

        public ThemeViewHolder(View view)
        {
            super(view);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(Color.BLACK);
            content.addView(this.shadowBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(context, 24)));
            content.addView(this.primaryBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(context, 36)));
            ((ViewGroup) view).addView(content);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getLayoutPosition gives the card's current place in the grid, which matches its
            // index in themes.
            new ThemeManager().applyTheme(themes.get(getLayoutPosition()));

        }
    }
}
