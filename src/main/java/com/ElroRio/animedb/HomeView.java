/*
 * Builds the home screen from a four-tab TabLayout, a ViewPager whose pages live in the pageViews
 * list, and a banner pager that also initializes NotificationCenter. initView runs the steps in a
 * fixed order: tabs first, then the pager and its adapter, then addPages fills pageViews and
 * selects tab 1, then the notification pager. Tabs and pager drive each other: selecting a tab
 * moves the pager according to the tab's tag, and a page change selects the tab at the same index.
 * Pages 0, 2 and 3 start as null slots that the adapter fills the first time they are
 * instantiated. The tab strip and banner backgrounds follow the theme's primary color.
 */
package com.ElroRio.animedb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ElroRio.Core.BannerPager;
import com.ElroRio.Core.NotificationCenter;
import com.ElroRio.Core.manager.PreferencesHelper;
import com.ElroRio.Core.manager.ThemeManager;
import com.ElroRio.Option.OptionPage;
import com.ElroRio.animepic.FavoriteListView;
import com.ElroRio.animepic.KonachanView;
import com.ElroRio.extend.ExtendView;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.Logger;
import com.ElroRio.util.StartupTimer;

import java.util.ArrayList;
import java.util.List;

public class HomeView extends CommonView implements TabLayout.OnTabSelectedListener,
        ThemeManager.ThemeListener {
    /**
     * Set from context in initView, so context must be an Activity; it is used to reach views
     * outside this view's layout, such as coordinatorLayout.
     */
    private Activity activity = null;
    //UI controllers
    private ViewPager viewPager = null;
    private HomePagerAdapter pagerAdapter = null;
    private TabLayout tabLayout = null;
    //main page list
    private List<View> pageViews = new ArrayList<>();

    public HomeView(Context cxt) {
        super(cxt);
    }

    /**
     * Wraps the vp_notify pager in a BannerPager and initializes NotificationCenter with the
     * hosting activity; the BannerPager reference is not kept.
     */
    private void setupNotifyPager() {
        ViewPager vp = (ViewPager) findViewById(R.id.vp_notify);
        BannerPager bp = new BannerPager(vp);
        NotificationCenter.init(activity);
    }

    /**
     * Serves pages straight from pageViews, and each page object is the View itself, which is why
     * isViewFromObject compares by identity.
     */
    private class HomePagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            Logger.verbose(object, "POSITION_NONE");
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view from the container while the list keeps it, so a later
            // instantiateItem re-adds the same view instead of rebuilding it.
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position 1 has no build case and relies on addPages having stored a view there; the
            // other null slots are built here on first display.
            View page = pageViews.get(position);
            if (page == null) {
                // pages are created lazily the first time they are shown
                switch (position) {
                    case 0:
                        page = new ExtendView(context).getView();
                        break;
                    case 1:
                        break;
                    case 2:
                        FavoriteListView vc = new FavoriteListView(context);
                        page = vc.getView();
                        break;
                    case 3:
                        page = new OptionPage(context).getView();
                        break;
                    default:
                        break;
                }
                // Replaces the null placeholder at the same index so it still matches its tab;
                // remove followed by add keeps the list size unchanged.
                pageViews.remove(position);
                pageViews.add(position, page);
                container.addView(page);
            } else {
                String oneLayer=PreferencesHelper.getString(context, "quickstart");
                if ( oneLayer!= null&& oneLayer.equals("true")) {
                }

                container.addView(pageViews.get(position));
            }
            // Returns the view itself as the page key, matching the identity test in
            // isViewFromObject.
            return (pageViews.get(position));
        }
    }

    /**
     * Tabs are added in index order 0 to 3, each with a tag that onTabSelected maps back to a
     * pager index, so the order here and the tags there must agree. Registering with ThemeManager
     * at the end routes later theme changes to onThemeChanged.
     */
    public void setupTabs() {
        tabLayout = (android.support.design.widget.TabLayout) findViewById(R.id.home_tablayout);
        tabLayout.setFillViewport(true);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        //原始color
        int themeColor=Color.parseColor(new ThemeManager().loadTheme(context).primaryColor);
        tabLayout.setBackgroundColor(themeColor);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        tabLayout.setTabTextColors(ColorStateList.valueOf(Color.WHITE));
        TabLayout.Tab t = tabLayout.newTab();
        t.setTag("扩展功能").setText(R.string.home_tab_extend);
        tabLayout.addTab(t);
        t = tabLayout.newTab();
        t.setTag("民萌 pixiv").setText(R.string.home_tab_pixiv);
        tabLayout.addTab(t);
        t = tabLayout.newTab();
        t.setTag("主流图站").setText(R.string.home_tab_illust);
        tabLayout.addTab(t);
        t = tabLayout.newTab();
        t.setTag("民萌 option").setText(R.string.home_tab_support);
        tabLayout.addTab(t);
        // Set only after the tabs exist: adding the first tab selects it, and a callback at that
        // point would reach onTabSelected while viewPager is still null, since setupViewPager runs
        // after this method.
        tabLayout.setOnTabSelectedListener(this);

        ((CoordinatorLayout) activity.findViewById(R.id.coordinatorLayout)).setBackgroundColor(themeColor);
        new com.ElroRio.Core.manager.ThemeManager().addListener(this);
    }

    @Override
    public void onThemeChanged(ThemeManager.Theme theme) {
        // Repaints the tab strip and the banner pager with the new primary color; a failing
        // vp_notify lookup or cast only prints a stack trace.
        int newColor = Color.parseColor(theme.primaryColor);
        if (tabLayout!=null)tabLayout.setBackgroundColor(newColor);
        try {
            ((ViewPager) findViewById(R.id.vp_notify)).setBackgroundColor(newColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupNotify() {
        setupNotifyPager();
    }

    /**
     * Must run after setupTabs, because onPageSelected selects tabs on tabLayout, and before
     * addPages, which notifies the adapter created here.
     */
    protected void setupViewPager() {

        viewPager = (ViewPager) findViewById(R.id.vp);
        pagerAdapter = new HomePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onPageScrollStateChanged(int state) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                    // Once the pager is idle or settling, the current page is set back to full
                    // opacity so that a fade left halfway by onPageScrolled does not stay visible.
                    if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING) {
                        pageViews.get(viewPager.getCurrentItem()).setAlpha(1);
                    }
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Cross-fades the two visible pages. With position 0 and positionOffset 0.25,
                    // page 1 gets alpha 0.25 and page 0 gets 0.75. The bound check skips the last
                    // page, which has no right neighbour, and the null checks skip slots not built
                    // yet.
                    if (position + 1 < pageViews.size()) {
                        View next = pageViews.get(position + 1);
                        if (next != null) {
                            next.setAlpha(positionOffset);
                        }
                        View cur = pageViews.get(position);

                        if (cur != null) {
                            cur.setAlpha(1 - positionOffset);
                        }
                    }
                }

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip in step with swipes; selecting the tab calls onTabSelected,
                // which sets the same pager item again.
                tabLayout.getTabAt(position).select();
            }
        });

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Maps the tag set in setupTabs back to a pager index, with the four tags selecting items
        // 0 to 3 in the order the tabs were added.
        String tag = tab.getTag().toString();

        if (tag == "扩展功能") {
            viewPager.setCurrentItem(0);
        }
        if (tag == "民萌 pixiv") {
            viewPager.setCurrentItem(1);
        }
        if (tag == "主流图站") {
            viewPager.setCurrentItem(2);
        }
        if (tag == "民萌 option") {
            viewPager.setCurrentItem(3);
        }
        if (tag == "折叠") {
            // Each setSystemUiVisibility call replaces the previous flags, so on Ice Cream
            // Sandwich and later the fullscreen flag replaces the hide-navigation flag set just
            // before.
            CoordinatorLayout cdl = (CoordinatorLayout) activity.findViewById(R.id.coordinatorLayout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                cdl.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                cdl.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Adds one entry per tab, building only the page at index 1 now and leaving null slots for the
     * adapter to fill lazily. notifyDataSetChanged then tells the pager the count is 4, and
     * selecting tab 1 moves the pager to the prebuilt page through onTabSelected.
     */
    private void addPages() {
        StartupTimer timer;
        timer = new StartupTimer(ExtendView.class);
        pageViews.add(null);
        timer = new StartupTimer(com.ElroRio.pixiv.PixivRankingPage.class);
        pageViews.add(new com.ElroRio.pixiv.PixivRankingPage(context).getView());
        timer = new StartupTimer(KonachanView.class);

        pageViews.add(null);


        timer = new StartupTimer(OptionPage.class);
        pageViews.add(null);
        timer = new StartupTimer(HomeView.class);
        pagerAdapter.notifyDataSetChanged();
        tabLayout.getTabAt(1).select();
    }

    @Override
    protected View initView() {
        StartupTimer timer = new StartupTimer(getClass());
        activity = (Activity) context;
        setContentView(R.layout.home3);
        setupTabs();
        setupViewPager();
        addPages();
        setupNotify();
        timer = new StartupTimer(getClass());
        return getView();
    }


}
