/*
 * Shows a konachan search screen with a tag box, a search button, a button that queues a batch
 * task, and a pull-to-refresh thumbnail list that loads further pages as the user scrolls to the
 * end. The view owns a KonachanProvider, and each search runs fetchPosts on a new thread. The
 * provider fills the posts list it shares with this view and calls addPostOnUiThread once per
 * thumbnail, which appends a row to listData. Tapping a row matches it to a post by index and
 * opens a dialog of that post's tags with download and wallpaper actions. A view created with a
 * tag searches for it as soon as initView runs.
 */
package com.ElroRio.animepic;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.ElroRio.Core.StatLogger;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.MainThreadHandler;
import com.ElroRio.util.UiUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KonachanView extends CommonView
{
    private Button searchButton = null;
    private Button autoStartButton = null;

    private EditText tagsInput = null;
    private boolean batchMode = false;
    private PullToRefreshListView listView = null;
    private SimpleAdapter adapter = null;
    /**
     * One map per thumbnail row, keyed by the names in the adapter's from array. Rows are appended
     * by addPostItem and cleared by resetSearch.
     */
    private List<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
    /**
     * Replaced by the provider's own list in setPosts, so it holds the accumulated posts of all
     * loaded pages.
     */
    private List<KonachanPost> posts = new ArrayList<KonachanPost>();
    /**
     * Last page requested; the scroll listener increments it and resetSearch sets it back to 1.
     */
    private int page = 1;
    private KonachanProvider provider = null;
    /**
     * Tag query sent with each load. A tag given to the constructor is searched on open, and the
     * search box replaces it only when non-empty.
     */
    private String tags = "";
    private MainThreadHandler handler = new MainThreadHandler();

    public KonachanView(Context context, String tag)
    {
        super(context);
        tags = tag;
    }

    private void setupViews()
    {
        // The provider is created first because setView installs its posts list here, and the
        // list's click handler reads that list.
        initProvider();
        bindSearchViews();
        initListView();
    }

    private void initProvider()
    {
        provider = new KonachanProvider(context);
        // Level 1 restricts searches to safe-rated posts.
        provider.setRatingFilter(1);
        provider.setView(this);
    }

    private void downloadPost(final KonachanPost post)
    {
        provider.downloadPost(post);
        TaskManager.openTaskList(context);
    }

    private void bindSearchViews()
    {
        tagsInput = (EditText) findViewById(R.id.konachan_et_tags);
        searchButton = (Button) findViewById(R.id.konachan_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetSearch();
                // An empty box keeps the previous tags, so pressing search again reloads the
                // current query from page 1.
                if (!tagsInput.getText().toString().equals(""))
                {
                    tags = tagsInput.getText().toString();
                }
                loadPage(page);

                // 统计搜索信息
                StatLogger.reportKonachan("搜索", tagsInput.getText().toString());
            }
        });

        autoStartButton = (Button) findViewById(R.id.konachan_btn_autostart);
        autoStartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startBatchDownload();
                StatLogger.reportKonachan("批量下载", tagsInput.getText().toString());
            }
        });
    }

    private void setAsWallpaper(final KonachanPost post)
    {
        provider.enqueueDownload(post, true);
        TaskManager.openTaskList(context);
    }

    private void initListView()
    {
        listView = (PullToRefreshListView) findViewById(R.id.konachan_listViewIllust);

        // Each key in from fills the view id at the same index in to; for example, ItemRank goes
        // to ranking_ItemNo.
        String[] from =
        {"ItemIllustIcon", "ItemRank", "ItemIllustName", "ItemIllustorName", "konachan_tags"};
        int[] to =
        {R.id.ItemIllustIcon, R.id.ranking_ItemNo, R.id.ranking_ItemIllustName, R.id.ranking_illustor_name,
                R.id.konachan_tags};
        adapter = new SimpleAdapter(context, listData, R.layout.konachan_illust_item, from, to);
        listView.setAdapter(adapter);
        adapter.setViewBinder(new SimpleAdapter.ViewBinder()
        {
            public boolean setViewValue(View view, Object data, String textRepresentation)
            {
                boolean handled = false;
                // Bitmaps for the thumbnail are set here. Returning false for anything else lets
                // SimpleAdapter bind text as usual.
                if ((view instanceof ImageView) && (data instanceof Bitmap))
                {
                    ImageView iv = (ImageView) view;
                    Bitmap bm = (Bitmap) data;
                    iv.setImageBitmap(bm);
                    handled = true;
                }
                return handled;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
            {
                // Tap positions are one greater than post indices, so position 1 opens post 0.
                // Rows and posts must be in the same order for the right post to open.
                showPostMenu(getPosts().get(index - 1));
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            boolean pending = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            boolean loading = false;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // More rows load only when the last row is visible and the list holds exactly
                // page*21 plus two rows, for example 23 rows on page 1 or 44 on page 2. The page
                // then increases, so the same count cannot trigger another load.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0)
                {
                    if(totalItemCount-2 == page * 21)
                    {
                        pending = true;
                    }
                }
                if (pending && !loading)
                {
                    // loadPage only starts a thread, so loading is cleared before the fetch ends.
                    // It is the page increment that stops repeat triggers.
                    loading = true;
                    page = page + 1;
                    loadPage(page);
                    pending = false;
                    loading = false;
                }
            }
        });

        // 列表加载动画
        Animation an = AnimationUtils.loadAnimation(context, R.anim.music_player_open);
        LayoutAnimationController controller = new LayoutAnimationController(an);
        // Each row's entrance animation starts 10 animation durations after the previous row's.
        controller.setDelay(10.0F);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        listView.setLayoutAnimation(controller);
    }

    private void resetSearch()
    {
        // Clears only the rows; the posts list is cleared by the provider when page 1 is fetched.
        listData.clear();
        page = 1;
        adapter.notifyDataSetChanged();
    }

    private void startBatchDownload()
    {
        // With batchMode set, the provider moves to https before the page task is added.
        if(batchMode)
        {
            provider.useHttps();
        }
        provider.addPageTask();
    }

    public List<KonachanPost> getPosts()
    {
        return posts;
    }

    protected void loadPage(final int page)
    {
        // fetchPosts blocks on the HTTP request, so each call runs it on a new thread. It uses the
        // page captured here, not the field, which the scroll listener may change in the meantime.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(batchMode)
                {
                    provider.useHttps();
                }
                provider.fetchPosts(tags, page);
            }
        }).start();
    }

    public void addPostItem(KonachanPost post)
    {
        // The thumbnail is decoded from the cached file at full size for each added row; if the
        // file cannot be decoded, the map holds null.
        Bitmap thumb = BitmapFactory.decodeFile(post.getLocalThumbPath());
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("ItemIllustIcon", thumb);
        // Rows are numbered from 1 by their position in listData, so the first row after a reset
        // shows 1.
        item.put("ItemRank", listData.size() + 1);
        item.put("ItemIllustName", "");
        item.put("ItemIllustorName", "");
        item.put("konachan_tags", "");

        listData.add(item);
        adapter.notifyDataSetChanged();
    }

    public void setPosts(List<KonachanPost> posts)
    {
        // Stores the provider's list itself, not a copy.
        this.posts = posts;
    }

    public void addPostOnUiThread(final KonachanPost post)
    {
        // Provider callbacks arrive from fetch and download code, so the row is added from a
        // runnable queued on handler rather than directly.
        handler.enqueue(new Runnable()
        {
            @Override
            public void run()
            {
                addPostItem(post);
            }
        });
    }

    public void showPostMenu(final KonachanPost post)
    {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setTitle("作品标签");

        // The tag list is everything after the third space-separated token of the post's decoded
        // name.
        List<String> tmp = post.getTagList();
        final String[] tagArray = new String[tmp.size()];
        tmp.toArray(tagArray);

        dlgBuilder.setItems(tagArray, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Opens a new screen searching for the chosen tag; its initView runs the search
                // automatically.
                KonachanView view = new KonachanView(context, tagArray[which]);
                view.show();
            }
        });
        dlgBuilder.setPositiveButton("下载", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                downloadPost(post);
                StatLogger.reportKonachan("下载", post.folder);
            }
        });
        dlgBuilder.setNeutralButton("查看saucenao", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only shows a placeholder message; the stat is still reported.
                UiUtil.showMessage(context, "'提示", "稍后实现");
                StatLogger.reportKonachan("查看saucenao", post.folder);
            }
        });
        dlgBuilder.setNegativeButton("设为墙纸", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Queues the post's download as a background request and opens the task list.
                setAsWallpaper(post);
                StatLogger.reportKonachan("设为壁纸", post.folder);
            }
        });

        AlertDialog dlgAlert = dlgBuilder.create();
        dlgAlert.show();
    }

    @Override
    public View initView()
    {
        // Inflation and setup happen once; later calls return the existing view.
        if (view == null)
        {
            view = View.inflate(context, R.layout.konachan_catch, null);
            setupViews();
            if (!tags.equals(""))
            {
                // The search is triggered through the button, so its listener loads page 1 with
                // the constructor tag, because the box is still empty. The batch button is then
                // hidden for this tag view.
                searchButton.performClick();
                ((ThemeActivity) getActivity()).setTitle(" " + tags);
                autoStartButton.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
