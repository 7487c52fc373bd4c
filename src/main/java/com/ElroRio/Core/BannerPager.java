/*
 * Shows notification views in a ViewPager as a rotating banner. The constructor installs the
 * adapter, tracks the selected page and starts a timed trigger that advances the page. It also
 * registers as the NotificationCenter listener, so items added or removed there add or remove
 * their view in the views list, which the adapter serves as pages. NotificationCenter holds a
 * single static listener, so creating a second BannerPager takes the notifications away from the
 * first.
 */
package com.ElroRio.Core;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ElroRio.util.Logger;
import com.ElroRio.util.TimedTrigger;

import java.util.ArrayList;
import java.util.List;

public class BannerPager {
    private List<NotifyItem> items = new ArrayList<>();
    private List<View> views = new ArrayList<>();
    private ViewPager pager = null;
    private BannerAdapter adapter = null;
    private int currentPosition = 0;

    public BannerPager(final ViewPager viewPager) {
        pager = viewPager;
        adapter = new BannerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentPosition in step with swipes, so the next automatic scroll
                // continues from the page the user chose.
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        startAutoScroll();
        NotificationCenter.setListener(new NotificationCenter.NotificationListener() {
            @Override
            public void onItemAdded(NotifyItem item) {

                // For a new item the pager is made visible, the view is appended and the adapter
                // refreshed; the pager then jumps to the new last page so the newest notification
                // shows.
                setVisibility(View.VISIBLE);
                views.add(item.getView());
                adapter.notifyDataSetChanged();
                scrollToLast();
            }

            @Override
            public void onItemRemoved(NotifyItem item) {
                views.remove(item.getView());
                adapter.notifyDataSetChanged();
                Logger.verbose("remove_views.size()", views.size() + "");
            }
        });
    }

    private void startAutoScroll() {
        new TimedTrigger(7000L).setCallback(new TimedTrigger.Callback() {
            @Override
            public void onTrigger(TimedTrigger trigger) {
                scrollNext();
            }
        });
    }

    /**
     * Shows the page at currentPosition, then advances it; with three views the index runs 0, 1,
     * 2, reaches 3 and wraps back to 0. Nothing happens while views is empty.
     */
    private void scrollNext() {
        if (views.size() > 0) {
            if (currentPosition < views.size()) {
                pager.setCurrentItem(currentPosition);
                currentPosition++;
            } else {
                currentPosition = 0;
                pager.setCurrentItem(currentPosition);
            }
        }
    }

    public void scrollToLast() {
        pager.setCurrentItem(views.size() - 1);
    }

    public void setVisibility(int visibility) {
        pager.setVisibility(visibility);
    }

    class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                if (container != null && views.get(position) != null)
                    container.addView(views.get(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            ((ViewPager) container).removeView(view);
        }

        /**
         * POSITION_NONE makes the ViewPager drop and rebuild every page on notifyDataSetChanged,
         * which is what lets a removed view disappear from the banner; instantiateItem returns the
         * view itself, so isViewFromObject matches by identity.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
