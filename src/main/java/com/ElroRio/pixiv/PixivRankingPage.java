/*
 * Shows a staggered grid of pixiv illustrations: either a ranking list chosen by tabs, optionally
 * for one date, or the works of a single artist. initView sets the views up in a fixed order, then
 * loadContent picks the mode from the constructor that was used. Rankings go through IllustLoader
 * and arrive in onItemsLoaded; artist works go through PixivIllustor.loadProfile and arrive in
 * onProfileLoaded. Both append to the shared items list, which the adapter renders and the image
 * viewer pages through. Binding the last item pulls more ranking pages, and swipes and a timer
 * show or hide the tab strip on ranking pages only.
 */
package com.ElroRio.pixiv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ElroRio.Core.SystemUtil;
import com.ElroRio.Core.StatLogger;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.Core.manager.ThemeManager;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.gui.CommonView;
import com.ElroRio.gui.ErrorView;
import com.ElroRio.imageviewer.ImageViewer;
import com.ElroRio.pixiv.source.IllustSource;
import com.ElroRio.util.DisplayUtil;
import com.ElroRio.util.Logger;
import com.ElroRio.util.TimedTrigger;

import java.util.ArrayList;
import java.util.List;

public class PixivRankingPage extends CommonView implements
        TabLayout.OnTabSelectedListener, ThemeManager.ThemeListener,
        PixivIllustor.ProfileCallback, IllustLoader.Callback, IllustViewHolder.IllustClickListener {
    /**
     * Only the no-argument constructor sets this, so getInstance returns the last page built that
     * way, or null if none was.
     */
    private static PixivRankingPage instance = null;
    private ViewGroup headerContainer = null;
    private TabLayout tabLayout = null;
    private RankingAdapter adapter = null;
    private int spanCount = 2;
    private List<PixivIllust> items = new ArrayList<>();
    /**
     * Cache folder for thumbnails, set in initToolbar; appendItems prefixes each illust's file
     * name with it.
     */
    private String downloadDir = "";
    private View loadingView = null;
    private PixivIllustor artist = null;
    private PixivIllust illust = null;
    /**
     * Stays null on artist pages, which keeps bindHolder from requesting more pages.
     */
    private IllustSource source = null;
    /**
     * Last ranking page requested; onTabSelected resets it to 1 and bindHolder raises it up to 5.
     */
    private int page = 1;
    /**
     * Ranking date in the yyyyMMdd form produced by RankingDatePicker; it is null for other pages
     * and is passed as-is to IllustLoader.
     */
    private String date = null;

    public PixivRankingPage(Context context, PixivIllust toLoad) {
        super(context);
        illust = toLoad;
    }

    PixivRankingPage(Context context, String date) {
        super(context);
        this.date = date;
    }

    PixivRankingPage(Context context, PixivIllustor artist) {
        super(context);
        this.artist = artist;
    }

    public PixivRankingPage(Context context) {
        super(context);
        instance = this;
    }

    public static PixivRankingPage getInstance() {
        return instance;
    }

    private void loadRanking(int page, IllustSource source) {
        // Page 1 starts a fresh list, so the old items are removed; later pages append to what is
        // already shown.
        if (page == 1) {
            clearItems();
        }
        showLoading();
        // Kept so that bindHolder can request the following page from the same source.
        this.source = source;
        IllustLoader loader = new IllustLoader(source);
        // The result comes back through onItemsLoaded or onLoadFailed on this page.
        loader.load(page, date, this);
    }

    private void bindSwipeToggle(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float startY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // a long downward swipe shows the tabs, anything else hides them
                        if (event.getRawY() - startY > DisplayUtil.dpToPx(context, 180)) {
                            showTabs();
                        } else {
                            hideTabs();
                        }
                        startY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // If no ACTION_DOWN set the start, startY is still 0, so the first move
                        // point is taken as the start of the swipe.
                        if (startY == 0) {
                            startY = event.getRawY();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the RecyclerView, so scrolling still works
                // while the swipe is watched.
                return false;
            }
        });
    }

    /**
     * The click retries page 1 from the same source that failed; the error view is appended after
     * the header's other children.
     */
    private void showErrorView(final IllustSource from, String msg) {
        String errmsg = msg
                + "\n1.中国移动用户无法访问P站"
                + "\n2.网络不稳定"
                + "\n\n点击刷新";
        final View errorView = new ErrorView(context, "无法访问P站", errmsg)
                .getView();
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerContainer.removeView(errorView);
                loadRanking(1, from);
            }
        });
        headerContainer.addView(errorView, headerContainer.getChildCount(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void loadArtistWorks(String artistId) {
        clearItems();
        showLoading();
        // A new PixivIllustor fetches the profile and calls onProfileLoaded, which appends the
        // artist's illusts. No ranking source is set, so no further pages follow.
        new PixivIllustor().loadProfile(artistId, this);
    }

    private void appendItems(List<PixivIllust> arts) {
        items.addAll(arts);
        for (PixivIllust art : arts) {
            // Thumbnail paths point into the cache folder, so downloadDir must already be set by
            // initToolbar.
            art.setLocalThumb(downloadDir + "/" + art.fileName);
        }
    }

    private void showArtistDialog(PixivIllustor artist) {
        new IllustorInfoDialog(context, this, artist).show();
    }

    private void initToolbar() {
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        downloadDir = new StoragePathResolver(context)
                .getCachePath("pixiv");
        if (getActivity() instanceof ThemeActivity) {
            // Date-specific ranking pages get no overflow button; other pages use it to open the
            // artist or illust dialog.
            if (TextUtils.isEmpty(date)) {
                ((ThemeActivity) getActivity())
                        .addImageButton(R.drawable.ic_more_vert_white_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onMoreClicked();
                            }
                        });
            }
        }
        // headerContainer must be found before any loading starts, since showLoading and
        // showErrorView insert views into it.
        headerContainer = (ViewGroup) findViewById(R.id.pixiv_recyclerview_header);
    }

    private void showIllustDialog(PixivIllust illust) {
        // When the loaded artist made this illust, the dialog is built from the full artist
        // profile instead of the single illust.
        if (artist != null && illust.authorId.equals(artist.getUserId())) {
            showArtistDialog(artist);
        } else {
            new IllustorInfoDialog(context, this, illust)
                    .show();
        }
    }

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setFillViewport(true);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout
                .setTabTextColors(ColorStateList.valueOf(Color.WHITE));

        // 标签选中下划线颜色
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        // 设置Tab背景颜色
        tabLayout.setBackgroundColor(Color.parseColor(new ThemeManager().loadTheme(context).primaryColor));
        // Each tab's tag is the mode string that onTabSelected hands to ModeRankingSource.
        tabLayout.addTab(tabLayout.newTab().setTag("male").setText(R.string.pixiv_ranking_male));
        tabLayout.addTab(tabLayout.newTab().setTag("female").setText(R.string.pixiv_ranking_female));
        tabLayout.addTab(tabLayout.newTab().setTag("daily").setText(R.string.pixiv_ranking_daily));
        tabLayout.addTab(tabLayout.newTab().setTag("weekly").setText(R.string.pixiv_ranking_weekly));
        tabLayout.addTab(tabLayout.newTab().setTag("monthly").setText(R.string.pixiv_ranking_monthly));
        tabLayout.addTab(tabLayout.newTab().setTag("original").setText(R.string.pixiv_ranking_original));
        tabLayout.addTab(tabLayout.newTab().setTag("rookie").setText(R.string.pixiv_ranking_rookie));
        // The daily tab at index 2 is selected before this page is registered as the listener, so
        // this selection triggers no load; loadContent does the first load.
        tabLayout.getTabAt(2).select();
        // 为选项卡设置监听
        tabLayout.setOnTabSelectedListener(this);
        // 监听主题变化
        new ThemeManager().addListener(this);
    }

    private void setupList() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.pixiv_recyclerview);
        SpacingDecoration decoration = new SpacingDecoration(
                DisplayUtil.dpToPx(context, 1));
        adapter = new RankingAdapter();
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
                spanCount, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setHasFixedSize(true);
        bindSwipeToggle(recyclerView);
        Logger.verbose("NavigationBarHeight", SystemUtil
                .getNavigationBarHeight(context) + "");
    }

    private void loadContent() {
        // An illust passed in takes priority over an artist. With neither, or with an empty author
        // id, the page shows today's ranking.
        if (illust != null && !illust.authorId.isEmpty()) {
            setTitle(illust.userName + "[" + illust.authorId + "]");
            loadArtistWorks(illust.authorId);
        } else if (artist != null && !artist.getUserId().isEmpty()) {
            setTitle(artist.getUserName() + "[" + artist.getUserId() + "]");
            loadArtistWorks(artist.getUserId());
        } else {
            loadRanking(page, new TodayRankingSource());
        }
    }

    private void clearItems() {
        items.clear();
        refreshAdapter();
    }

    private View showLoading() {
        // Any previous loading view is removed first, so at most one is shown; the new one goes in
        // at index 1 of the header container.
        hideLoading();
        if (loadingView == null) {
            loadingView = LayoutInflater.from(context).inflate(
                    R.layout.loading, (ViewGroup) view, false);
            headerContainer.addView(loadingView, 1);
        }
        return loadingView;
    }

    private void hideLoading() {
        if (loadingView != null) {
            headerContainer.removeView(loadingView);
            loadingView = null;
        }
    }

    private void onMoreClicked() {
        if (artist != null) {
            showArtistDialog(artist);
        } else if (illust != null) {
            showIllustDialog(illust);
        }
    }

    private void autoHideTabs() {
        // Shows the tabs, then hides them after 3000 ms. The timer is stopped both after a normal
        // hide and after an exception, so it acts only once.
        showTabs();
        TimedTrigger trigger = new TimedTrigger();
        trigger.setCallback(new TimedTrigger.Callback() {
            @Override
            public void onTrigger(TimedTrigger timer) {
                try {
                    hideTabs();
                    timer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                    timer.stop();
                }
            }
        });
        trigger.scheduleDelayed(3000L);

    }

    private void hideTabs() {
        // Only plain ranking pages hide their tabs; pages built for an illust or an artist leave
        // the tabs alone.
        if (illust == null && artist == null
                && tabLayout.getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(context,
                    R.anim.rankings_close);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility changes only after the close animation ends, so the tabs stay
                    // visible while it plays.
                    tabLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // When the header container exists, the animation runs on it as a whole, which also
            // moves any loading or error view inside it.
            if (headerContainer != null) {
                headerContainer.startAnimation(animation);
            } else {
                tabLayout.startAnimation(animation);
            }
        }
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes effect only if called before setupList, which reads spanCount when it builds the
     * layout manager; initView sets it to 2.
     */
    public void setSpanCount(int count) {
        spanCount = count;
    }

    @Override
    public void onThemeChanged(ThemeManager.Theme theme) {
        if (tabLayout != null) {
            tabLayout.setBackgroundColor(Color.parseColor(theme.primaryColor));
        }
    }

    @Override
    public void onItemsLoaded(IllustSource parser, int page) {
        hideLoading();
        // Only the newly appended range is announced. For example, with 50 items shown and 50 more
        // loaded, positions 50 to 99 are inserted.
        int begin = items.size();
        appendItems(parser.getAll());
        int count = items.size() - begin;
        adapter.notifyItemRangeInserted(begin, count);
        // A list still empty after the load shows the error view with no extra reason, and it
        // offers a retry from this source.
        if (items.isEmpty()) {
            showErrorView(parser, "");
        } else {
            if (parser instanceof TodayRankingSource) {
                // Tabs auto-hide only after the first batch of today's ranking, not for later
                // pages or other modes.
                if (begin == 0) {
                    autoHideTabs();
                }
            }
        }
    }

    @Override
    public void onLoadFailed(IllustSource parser, int page, String reason) {
        hideLoading();
        showErrorView(parser, reason);
    }

    @Override
    public void onAuthorClick(PixivIllust illust) {
        showIllustDialog(illust);
    }

    @Override
    public void onProfileLoaded(PixivIllustor artist) {
        hideLoading();
        // Storing the artist makes this an artist page for showIllustDialog and onMoreClicked, and
        // stops tab toggling.
        this.artist = artist;
        int sizeOld = items.size();
        appendItems(artist.getIllusts());
        int sizeNew = items.size();
        setTitle(artist.getUserName() + "[" + artist.getUserId() + "] ["
                + items.size() + "]");
        // The counts taken before and after appending make sure only the new rows are inserted;
        // the title above shows the new total.
        adapter.notifyItemRangeInserted(sizeOld, sizeNew - sizeOld);
    }

    void reportStat(String category, String action) {
        StatLogger.reportPixiv(category, action);
    }

    @Override
    public View initView() {
        setContentView(R.layout.pixiv_catch);
        if (!TextUtils.isEmpty(date)) {
            setTitle(date + "插画排行榜");
        }
        initToolbar();
        // The order matters: the span count is set before setupList builds the grid, and
        // initToolbar runs before loading because it finds headerContainer and sets downloadDir.
        // setupTabs runs before loadContent so tabLayout exists when load results toggle the tabs.
        setSpanCount(2);
        setupList();
        setupTabs();
        loadContent();
        return view;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Switching modes restarts at page 1, and loadRanking clears the list for page 1.
        hideTabs();
        page = 1;
        // A tab whose text is "今日" uses today's ranking source; every other tab passes its tag as
        // the ranking mode.
        if ("今日".equals(tab.getText())) {
            loadRanking(page, new TodayRankingSource());
        } else {
            final ModeRankingSource source = new ModeRankingSource(
                    (String) tab.getTag());
            loadRanking(page, source);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    public void showTabs() {
        if (illust == null && artist == null
                && tabLayout.getVisibility() != View.VISIBLE) {
            // The tabs are made visible before the open animation starts so they are drawn while
            // it plays.
            tabLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context,
                    R.anim.rankings_open);
            if (headerContainer != null) {
                headerContainer.startAnimation(animation);
            } else {
                tabLayout.startAnimation(animation);
            }
        }
    }

    @Override
    public void onImageClick(PixivIllust pixivIllust) {
        PixivImageProvider provider = new PixivImageProvider(context);
        // The viewer gets the whole items list and starts at the clicked illust; the new provider
        // handles downloads started from the viewer.
        new ImageViewer(context, items, pixivIllust, provider).show();
    }

    private class RankingAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return items.size();
        }

        public IllustViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(
                    R.layout.pixiv_ranking_stagger_item, parent, false);
            IllustViewHolder viewHolder = new IllustViewHolder(context,
                    v);
            viewHolder.setListener(PixivRankingPage.this);
            return viewHolder;
        }

        /**
         * The adapter's overrides below route through these typed helpers, which pass the holder
         * on to the base implementation.
         */
        public void recycleHolder(IllustViewHolder holder) {
            super.onViewRecycled(holder);
        }

        public void bindHolder(IllustViewHolder holder, int pos) {
            // Start and end times are logged to measure how long each bind takes.
            long begin = System.currentTimeMillis();
            Logger.verbose(this, "position=" + pos + ",TimeMillis="
                    + begin);
            try {
                PixivIllust illust = items.get(pos);
                holder.bind(illust);
                // reaching the last item loads the next page, up to page 5; an artist's works
                // come in one profile load and have no source to page
                if (pos == items.size() - 1 && page < 5 && source != null) {
                    page += 1;
                    loadRanking(page, source);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.verbose(this, e.getMessage());
            }
            long end = System.currentTimeMillis();
            Logger.verbose(this, "position=" + pos + ",TimeMillis=" + end
                    + ",diff=" + (end - begin));
        }

        public void detachHolder(IllustViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((IllustViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            detachHolder((IllustViewHolder) holder);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleHolder((IllustViewHolder) holder);
        }

    }
}
