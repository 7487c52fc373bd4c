/*
 * Shows a paged grid of image thumbnails from an ImagesDataProvider and opens a viewer when one is
 * tapped. initView builds the toolbar, attaches the provider, sets up the RecyclerView and
 * requests page 1. The provider answers through onImagesLoaded, which appends to the items list
 * that the adapter, the scroll listener and the viewer all read. Scrolling to the last item
 * requests the next page, and the jump dialog clears the list and restarts at a chosen page. The
 * loading flag lets only one request run at a time. When an unlock item is given and not unlocked,
 * the grid is capped at 30 images and an unlock prompt is shown once.
 */
package com.ElroRio.imageviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ElroRio.Core.manager.Permission;
import com.ElroRio.Core.manager.PermissionUnlockDialog;
import com.ElroRio.Option.NetDiskSettingsDialog;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.boorupool.PoolNavigator;
import com.ElroRio.unit.ExtendButtonItem;
import com.ElroRio.unit.ExtendItem;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.DisplayUtil;
import com.ElroRio.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ImagesGridPage extends CommonView implements ImagesDataProvider.ListCallback, ImageViewHolder.OnImageClickListener {

    /**
     * Number of grid columns; the layout manager and the item decoration both read it, so
     * setSpanCount keeps them in step.
     */
    private int spanCount = 3;
    /**
     * Every image loaded so far, in display order; the adapter binds from it and the viewer is
     * given this same list.
     */
    private List<ImageInfo> items = new ArrayList<>();
    /**
     * Last page requested; it starts at 1 and is advanced before each next-page load.
     */
    private int page = 1;
    private GridAdapter adapter;
    /**
     * True while a provider request is in flight; it is set before each load and cleared by
     * onImagesLoaded or by a failing loadPage. Without it, every scroll event at the bottom would
     * start another request.
     */
    private boolean loading = false;
    /**
     * Height ratio handed to each holder when it is created; later changes don't reach holders
     * that already exist.
     */
    private float itemScale = 1.0f;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    private ImagesDataProvider dataProvider = null;
    /**
     * When non-null and not unlocked, the grid runs in the limited mode enforced by
     * checkPermission and onImagesLoaded.
     */
    private ExtendButtonItem unlockProvider = null;
    /**
     * Makes the unlock prompt appear at most once per page; after that, checks return false
     * without prompting.
     */
    private boolean unlockRequested = false;
    private GridLayoutManager layoutManager = null;
    private LinearLayout loadingView = null;

    public ImagesGridPage(Context context) {
        this(context, 2);
    }

    public ImagesGridPage(Context context, int spanCount) {
        super(context);
    }

    /**
     * Other ExtendItem kinds leave unlockProvider null, so checkPermission passes for them.
     */
    public ImagesGridPage(Context context, ExtendItem item) {
        this(context, 2);
        if (item instanceof ExtendButtonItem) {
            unlockProvider = (ExtendButtonItem) item;
        }
    }

    /**
     * Needs dataProvider to be set and the hosting activity to be a ThemeActivity, since both are
     * used without checks.
     */
    private void setupToolbar() {
        final ThemeActivity activity = (ThemeActivity) this.getActivity();
        activity.setTitle(dataProvider.getSourceName());
        final Button netDiskButton = new Button(context);
        netDiskButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        netDiskButton.setText("网盘设置");
        netDiskButton.setTextColor(Color.WHITE);
        netDiskButton.setBackgroundResource(R.drawable.selector_btn_alpha);
        netDiskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NetDiskSettingsDialog(context).show();
            }
        });
        activity.joinViewRight(netDiskButton);
        // Adds the Posts/Pools spinner only for sources that have pools.
        setupSpinner();
        activity.addImageButton(R.drawable.ic_skip_next_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                View dialogView = LayoutInflater.from(context).inflate(R.layout.imagegridview_dialog_turnto, null, false);
                final EditText pageInput = (EditText) dialogView.findViewById(R.id.imagesgridview_page);

                builder.setView(dialogView);
                builder.setPositiveButton("跳页",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A blank or non-numeric entry is ignored.
                                int p;
                                try {
                                    // Any integer, including 0 or a negative number, is passed to
                                    // jumpToPage unchanged.
                                    p = Integer.valueOf(pageInput.getText().toString());
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                jumpToPage(p);
                            }
                        });
                builder.setNegativeButton("取消", null);
                builder.create().show();
            }
        });
    }

    private void setupSpinner() {
        boolean needPools = false;
        // Only the source names konachan and yande get the spinner; any other name returns before
        // anything is built.
        if (dataProvider.getSourceName().equals("konachan") || dataProvider.getSourceName().equals("yande")) {
            needPools = true;
        }
        if (!needPools) {
            return;
        }

        // A single empty state set matches every state, so the spinner's background tint is white
        // in all states.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        Color.WHITE
                }
        );

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, new String[]{"Posts", "Pools"});
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        final AppCompatSpinner spinner = new AppCompatSpinner(context);
        spinner.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
        spinner.setAdapter(adapter);
        spinner.setSupportBackgroundTintList(colorStateList);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String info = adapter.getItem(position);
                // Choosing Pools opens the pool browser; the source yande is passed to it as
                // yandere.
                if (info.equals("Pools")) {
                    if (dataProvider.getSourceName().equals("konachan")) {
                        PoolNavigator.launch(context, "konachan");
                    }
                    if (dataProvider.getSourceName().equals("yande")) {
                        PoolNavigator.launch(context, "yandere");
                    }
                    // Resetting to Posts lets Pools be chosen again, since the spinner reports
                    // only changes of selection.
                    spinner.setSelection(0);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ThemeActivity activity = (ThemeActivity) this.getActivity();
        activity.addView2ToolBar(spinner);

    }

    /**
     * loadingView must already be found, so this has to run after initView looks it up. If access
     * is denied, the spinner is hidden and loading is cleared, so later loads still run.
     */
    private void loadPage(int page) {
        loadingView.setVisibility(View.VISIBLE);
        try {
            dataProvider.loadPage(page, ImagesGridPage.this);
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The viewer gets the grid's items list and the tapped item, so it can move through everything
     * loaded so far.
     */
    private void openViewer(ImageInfo item) {
        ImageViewer viewer = new ImageViewer(context, items, item, dataProvider);
        viewer.show();
    }

    private void setupRecycler() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        layoutManager = new GridLayoutManager(context, spanCount);

        RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each cell gets 1dp on every side. Two neighbours together leave a 2dp gap, so
                // the outer edges are doubled to 2dp to match.
                int margin = DisplayUtil.dpToPx(context, 1.0f);
                outRect.top = margin;
                outRect.left = margin;
                outRect.right = margin;
                outRect.bottom = margin;
                // With spanCount 3, position 0 gets a doubled top and left, 2 a doubled top and
                // right, and 3 a doubled left only. A view not bound to the adapter reports -1,
                // which matches none of the checks because -1 % 3 is -1 in Java.
                int pos = parent.getChildAdapterPosition(view);
                if (pos >= 0 && pos < spanCount) {
                    outRect.top = margin * 2;
                }
                if (pos % spanCount == 0) {
                    outRect.left = margin * 2;
                }
                if (pos % spanCount == spanCount - 1) {
                    outRect.right = margin * 2;
                }
            }
        };
        adapter = new GridAdapter();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (layoutManager != null) {
                    // Fires when the final loaded item becomes visible; loadNextPage's permission
                    // and loading checks decide whether a request actually starts.
                    if (layoutManager.findLastVisibleItemPosition() == items.size() - 1) {
                        loadNextPage();
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Starts over at the given page. The list is emptied and the adapter is told before the
     * request, so the results land at position 0.
     */
    private void jumpToPage(int page) {
        if (!checkPermission()) {
            return;
        }
        // A jump made while a load is running is dropped, not queued.
        if (!loading) {
            loading = true;
            items.clear();
            adapter.notifyDataSetChanged();
            this.page = page;
            loadPage(this.page);
        }
    }

    /**
     * Returns true when no unlock gating applies: there is no button item, it is already unlocked,
     * or there is no provider yet. Otherwise it returns false, and only the first such call shows
     * the unlock dialog built from the item's permission and name.
     */
    private boolean checkPermission() {
        if (!(unlockProvider instanceof ExtendButtonItem)) {
            Logger.verbose(this, "无需权限");
            return true;
        }
        ExtendButtonItem item = unlockProvider;
        if (item == null) {
            return true;
        }
        if (item.isUnlocked()) {
            return true;
        }
        if (dataProvider == null) {
            return true;
        }

        if (unlockRequested) {
            return false;
        } else {
            unlockRequested = true;
        }
        Permission.UnitPermission permission = item.getPermission();
        String msg = "检测到你当前的网络可以使用" + item.getName() + "！是否解锁？";
        new PermissionUnlockDialog(context).showUnlockPrompt(permission, msg);
        return false;
    }

    private void loadNextPage() {
        // Returns only when access is lacking and at least 30 items are loaded. Below 30, loading
        // goes on in limited mode so the capped grid can still fill up. Calling checkPermission
        // here can also raise the unlock prompt.
        if (!checkPermission() && items.size() >= 30) {
            return;
        }
        if (!loading) {
            loading = true;
            // The page advances before the request, so the title set in onImagesLoaded shows the
            // page just fetched.
            page++;
            loadPage(page);
        }
    }

    public void setItemScale(float scale) {
        this.itemScale = scale;
    }

    /**
     * Also updates the layout manager if it exists; before setupRecycler runs, only the field
     * changes, and it is used when the manager is created.
     */
    public void setSpanCount(int count) {
        this.spanCount = count;
        if (layoutManager != null) {
            layoutManager.setSpanCount(count);
        }
    }

    public void setDataProvider(ImagesDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Override
    public void onImagesLoaded(List<ImageInfo> images) {
        loading = false;
        // insertPos is where the new images start; newSize is the item count shown in the title.
        int insertPos = items.size();
        int newSize = items.size() + images.size();
        // Limited mode keeps at most 30 items in total. For example, with 20 loaded and 24
        // arriving, newSize 44 is cut to 30 and subList(0, 10) adds 10 items; once 30 are held,
        // nothing more is added and an empty range is reported.
        if (checkPermission()) {
            this.items.addAll(images);
        } else {
            // without permission only a limited number of items is shown
            int DEMO_SIZE = 30;
            if (insertPos < DEMO_SIZE && newSize > 0) {
                newSize = Math.min(DEMO_SIZE, newSize);
                this.items.addAll(images.subList(0, newSize - insertPos));
            }
        }
        // Reports only the rows actually added, which in limited mode can be fewer than
        // images.size().
        adapter.notifyItemRangeInserted(insertPos, items.size() - insertPos);
        // The title is the source name, the page number and the item count, for example "yande 3
        // 90".
        setTitle(dataProvider.getSourceName() + " " + page + " " + newSize);
        loadingView.setVisibility(View.GONE);
        Logger.verbose(this, "getImages size=" + images.size());
    }

    @Override
    public void onImageClick(ImageInfo info) {
        openViewer(info);
    }

    @Override
    public View initView() {
        // Order matters: setupToolbar and attach need dataProvider, so setDataProvider must come
        // first. loadPage needs loadingView, and the scroll listener needs the adapter and
        // layoutManager from setupRecycler.
        this.setContentView(R.layout.illust_explorer);
        setupToolbar();

        dataProvider.attach(context);

        loadingView = (LinearLayout) findViewById(R.id.sankaku_loading);
        setupRecycler();
        // The first page counts as a running load, so the first layout's scroll event doesn't
        // load page 2 alongside it.
        loading = true;
        loadPage(1);

        return this.getView();
    }

    private class GridAdapter extends RecyclerView.Adapter {
        public GridAdapter() {
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Logger.verbose(this, "onCreateViewHolder");
            View view = LayoutInflater.from(context).inflate(R.layout.image_grid_item, parent, false);
            // Each holder takes the current scale type and item scale, and reports taps back to
            // this page's onImageClick.
            ImageViewHolder holder = new ImageViewHolder(context, view);
            holder.setScaleType(scaleType);
            holder.setHeightRatio(itemScale);
            holder.setListener(ImagesGridPage.this);
            return holder;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Logger.verbose(this, "onBindViewHolder" + position);
            ImageViewHolder item = (ImageViewHolder) holder;
            item.bindImage(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
