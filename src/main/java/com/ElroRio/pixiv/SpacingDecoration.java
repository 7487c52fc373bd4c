/*
 * Adds spacing around each grid item and doubles it on the outer edges: the first row's top, the
 * first column's left and the last column's right. This matches the two spacings that meet between
 * neighbours.
 */
package com.ElroRio.pixiv;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int spanCount = 1;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if(layoutManager instanceof StaggeredGridLayoutManager){
            spanCount = ((StaggeredGridLayoutManager)layoutManager).getSpanCount();
        }
        if(layoutManager instanceof GridLayoutManager){
            spanCount = ((GridLayoutManager)layoutManager).getSpanCount();
        }

        int position = parent.getChildAdapterPosition(view);
        // With spacing 4 and 2 spans, position 0 gets top 8, left 8 and right 4, and position 3
        // gets right 8.
        if(position>=0&&position<spanCount)outRect.top = spacing*2;
        if(position%spanCount==0)outRect.left=spacing*2;
        if(position%spanCount==spanCount-1)outRect.right =spacing*2;
    }
}
