package com.ElroRio.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ElroRio.Core.SystemUtil;
import com.ElroRio.Core.StatLogger;
import com.ElroRio.Core.manager.FileUtils;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.downloader.DownloadListener;
import com.ElroRio.gui.CommonView;
import com.ElroRio.pixiv.PixivIllust;
import com.ElroRio.util.BitmapUtil;
import com.ElroRio.util.ImageViewUtil;
import com.ElroRio.util.Logger;
import com.ElroRio.util.UiUtil;
import com.baidu.api.PCSManager;
import com.baidu.api.PCSOauthManager;
import com.baidu.frontia.api.FrontiaSocialShareContent;
import com.obvatec.share.ShareHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageViewer extends CommonView implements ViewPager.OnPageChangeListener, View.OnClickListener,
        ImageInfoLoader.Callback {
    private TextView countText = null;
    private TextView descText = null;
    private Button shareButton;
    private Button originButton;
    private ViewPager viewPager = null;
    private List<View> pageViews = new ArrayList<>();
    private FrontiaSocialShareContent shareContent = new FrontiaSocialShareContent();
    private ImagesDataProvider dataProvider = null;
    private List<ImageInfo> images = new ArrayList<>();
    private Map<ImageInfo, DownloadTask> downloadTasks = new HashMap<>();
    private List<Button> actionButtons = new ArrayList<>();
    private ImageInfo currentImage = null;
    private ImageInfoLoader infoLoader = null;
    private ProgressBar progressBar;
    private ImageView currentPageView;
    private NavigationController navigator;

    public ImageViewer(Context context, ImageInfo image,
                       ImagesDataProvider dataProvider) {
        super(context);
        images = new ArrayList<>();
        images.add(image);
        currentImage = image;
        this.dataProvider = dataProvider;
    }

    public ImageViewer(Context context,
                       List<? extends ImageInfo> images,
                       ImageInfo currentImage,
                       ImagesDataProvider dataProvider) {
        super(context);
        this.images = new ArrayList<>();
        this.images.addAll(images);
        this.currentImage = currentImage;
        this.dataProvider = dataProvider;
    }

    public ImageViewer(Context context, File image) {
        super(context);
        if (image != null) {
            File root = image.getParentFile();
            // listFiles returns null if the parent can't be listed; the loop below assumes an
            // array.
            File[] images = root.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // The match ignores case, so ".JPG" and similar names are listed too.
                    return filename.toLowerCase().endsWith(".jpg")
                            || filename.toLowerCase().endsWith(".png")
                            || filename.toLowerCase().endsWith(".jpeg");
                }
            });
            for (File f : FileUtils.sortByModifiedDesc(images)) {
                ImageInfo info = new ImageInfo(f.getAbsolutePath());
                info.setSavePath(f.getAbsolutePath());
                info.setLocalThumb(f.getAbsolutePath());
                this.images.add(info);
                // If the given file is not among the matches, currentImage stays null.
                if (f.equals(image))
                    currentImage = info;
            }
        }
    }

    private void downloadOriginal() {
        if (dataProvider == null) {
            UiUtil.showToast(context.getApplicationContext(), "暂不支持查看原图");
            return;
        }
        // At most one original download per image; the map also lets onDestroy detach every
        // started task.
        if (downloadTasks.containsKey(currentImage)) {
            UiUtil.showToast(context, "任务已启动，稍安勿躁");
        } else {
            final ImageInfo image = currentImage;
            final ImageView target = currentPageView;
            final DownloadTask task = dataProvider
                    .createDownloader(currentImage);
            downloadTasks.put(currentImage, task);
            task.setProgressListener(new DownloadListener.ProgressListener() {
                @Override
                public void onComplete() {
                    try {
                        // This reloads the page and image that started the download, even if
                        // another page is shown by the time it finishes.
                        loadImage(target, image);
                        progressBar.setProgress(0);

                        String localPath = image.getSavePath();
                        // The remote path is built from the source name and image name, so images
                        // with the same name from one source map to the same cloud path.
                        String remote = "/apps/AnimeMusic/"
                                + dataProvider.getSourceName() + "/"
                                + image.getName();

                        PCSOauthManager oauth = new PCSOauthManager(context);
                        // The cloud upload happens only when cloud authorization already exists;
                        // otherwise the file just stays local.
                        if (oauth.hasOauth()) {
                            PCSManager m = new PCSManager(context);
                            m.cloudMatchUpload(localPath, remote, image);
                        }
                        task.clearProgressListener();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onProgress(int current) {
                    progressBar.setProgress(current);
                }

                @Override
                public void onLength(int length) {
                    progressBar.setMax(length);
                }
            });
        }
    }

    private void addActionButton(Button btn) {
        actionButtons.add(btn);
    }

    private void loadImage(final ImageView view, final ImageInfo image) {
        if (view != null) {
            final String localPath = image.getLocalThumbPath();
            // getSavePath must be non-null here, or the File constructor throws.
            final File savePathFile = new File(image.getSavePath());
            final File thumbFile = new File(localPath);
            // Prefer the saved original, then the local thumbnail, else load remotely.
            if (savePathFile != null && savePathFile.exists()) {
                // Decoding is posted so it runs after layout, when getWidth and getHeight give the
                // real target size for scaling.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.verbose(this,
                                    "SavePath img.exists()"
                                            + savePathFile.getAbsolutePath());
                            Bitmap bitmap = BitmapUtil
                                    .decodeScaledBitmap(savePathFile
                                                    .getAbsolutePath(), view.getWidth(),
                                            view.getHeight());
                            view.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            UiUtil.showToast(context, "图片过大");
                        } catch (OutOfMemoryError e) {
                            UiUtil.showToast(context, "图片过大,解码失败！");
                        }
                    }
                });
            } else if (thumbFile != null && thumbFile.exists()) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.verbose(this, "onThumbUpdate img.exists()" + localPath);
                            Bitmap bitmap = BitmapUtil.decodeScaledBitmap(localPath,
                                    view.getWidth(), view.getHeight());
                            view.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            UiUtil.showToast(context, "图片过大");
                        } catch (OutOfMemoryError e) {
                            UiUtil.showToast(context, "图片过大,解码失败！");
                        }
                    }
                });
            } else {
                ImageLoader loader = new ImageLoader(image);
                loader.setCallback(new ImageLoader.LoadCallback() {
                    @Override
                    public void onImageReady(ImageInfo img) {
                        try {
                            Logger.verbose(this, "onImageUpdate " + img.getName());
                            // The remote path expects the loader to have stored the fetched image
                            // at the local thumb path.
                            Bitmap bitmap = BitmapCache.loadBitmap(img.
                                    getLocalThumbPath());
                            view.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                loader.start();
            }
        }
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.vp_images);
        viewPager.setVisibility(View.VISIBLE);
        for (int i = 0; i < images.size(); ++i) {
            ImageView imageView = new ImageView(context);
            pageViews.add(imageView);
        }
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(this);
        // indexOf returns -1 when currentImage is not in the list; the pager treats that as a
        // position below zero.
        int currentPos = images.indexOf(currentImage);
        viewPager.setCurrentItem(currentPos);
        // The pager reports no selection for the page it opens on, so that page is the first
        // target for the original-image download.
        currentPageView = (ImageView) pageViews.get(viewPager.getCurrentItem());
    }

    private void addButtonToBar(Button btn) {
        LinearLayout bar = (LinearLayout) findViewById(R.id.imageviewer_btns);
        btn.setBackgroundResource(R.drawable.selector_btn);
        btn.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        btn.setTextSize(14);
        bar.addView(btn);
    }

    private void initActionButtons() {
        Button btnWallpaper = new Button(context);
        btnWallpaper.setTextSize(14);
        btnWallpaper.setTextColor(Color.WHITE);
        btnWallpaper.setText("设置壁纸");
        btnWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrShare(currentImage, true);
                // The viewer closes right after starting the download; the listener still runs
                // after that.
                finish();
            }
        });
        addActionButton(btnWallpaper);
        Button btnDownload = new Button(context);
        btnDownload.setTextSize(14);
        btnDownload.setTextColor(Color.WHITE);
        btnDownload.setText("下载");
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrShare(currentImage, false);
                finish();
            }
        });
        addActionButton(btnDownload);
        for (int i = 0; i < actionButtons.size(); ++i) {
            Button btn = actionButtons.get(i);
            addButtonToBar(btn);
        }
    }

    private void updateCountText() {
        if (viewPager != null && countText != null) {
            int currentP = viewPager.getCurrentItem() + 1;
            countText.setText(currentP + "/" + images.size());
            if (currentImage instanceof PixivIllust) {
                PixivIllust illust = (PixivIllust) currentImage;
                descText.setText(illust.title + "\n");
                descText.append(illust.illustId + "  " + illust.pageCount);
            }
        }
    }

    @Override
    public void onItemReady(ImageInfo item) {
        try {
            if (item != null && !TextUtils.isEmpty(item.getPreviewUrl())) {
                // Swapping the size token in the preview URL asks for a smaller preview; URLs
                // without "600x600" are left as they are.
                item.setPreviewUrl(item.getPreviewUrl().replace("600x600", "240x480"));
                currentImage = item;
                updateCountText();
                // Swap the first entry for the freshly loaded item.
                images.remove(0);
                images.add(currentImage);
                // The adapter counts pageViews, not images, so the page count is unchanged here;
                // only the content is rebuilt.
                viewPager.getAdapter().notifyDataSetChanged();
                if (item instanceof PixivIllust) {
                    PixivIllust illust = (PixivIllust) item;
                    descText.append("\n" + "画师名：" + illust.userName);
                    descText.append("\n" + "画师ID：" + illust.authorId);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * setWallpaper true sets the wallpaper once the download completes; false only saves and
     * uploads.
     */
    protected void saveOrShare(final ImageInfo image, final boolean setWallpaper) {
        if (dataProvider == null) {
            UiUtil.showToast(context, "不可以！");
        } else {
            final DownloadTask imageDownloader = dataProvider
                    .createDownloader(image);
            // The viewer finishes right after this, and onDestroy clears context and dataProvider,
            // so the listener keeps the application context and the source name it needs.
            final Context appContext = context.getApplicationContext();
            final String sourceName = dataProvider.getSourceName();
            if (imageDownloader != null) {
                imageDownloader.setProgressListener(new DownloadListener.ProgressListener() {
                    @Override
                    public void onComplete() {
                        String localPath = image.getSavePath();
                        String remote = "/apps/AnimeMusic/"
                                + sourceName + "/"
                                + image.getName();
                        PCSOauthManager oauth = new PCSOauthManager(appContext);
                        if (oauth.hasOauth()) {
                            PCSManager m = new PCSManager(appContext);
                            m.cloudMatchUpload(localPath, remote, image);
                        }
                        File imageFile = new File(localPath);
                        // The wallpaper is set only if the download produced a regular file at
                        // the save path.
                        if (setWallpaper && imageFile != null && imageFile.isFile()) {
                            SystemUtil.setWallpaper(appContext,
                                    localPath);
                        }
                        // The listener is removed after completion so it runs once per task.
                        imageDownloader.clearProgressListener();
                    }

                    @Override
                    public void onProgress(int current) {
                    }

                    @Override
                    public void onLength(int length) {

                    }
                });
            }
        }
    }

    public void setInfoLoader(ImageInfoLoader loader) {
        this.infoLoader = loader;
    }

    @Override
    protected View initView() {
        setContentView(R.layout.imageviewer);
        ((ThemeActivity)getActivity()).prepareImageViewer();
        shareButton = (Button) findViewById(R.id.share_show);
        shareButton.setOnClickListener(this);
        originButton = (Button) findViewById(R.id.imageviewer_show_origin);
        originButton.setOnClickListener(this);
        initActionButtons();
        progressBar = (ProgressBar) findViewById(R.id.imageviewer_pb);
        countText = (TextView) findViewById(R.id.imageviewer_count);
        descText = (TextView) findViewById(R.id.imageviewer_desc);
        // The pager is only built when there is at least one image; updateCountText and the page
        // handlers check viewPager for null.
        if (images != null && images.size() > 0) {
            setupViewPager();
        }
        updateCountText();
        navigator = new NavigationController();

        if (infoLoader != null) {
            // The loader calls back into onItemReady, which replaces this placeholder description.
            infoLoader.loadImage(currentImage, this);
            if (currentImage instanceof PixivIllust) {
                PixivIllust p = (PixivIllust) currentImage;
                descText.setText("正在获取插画信息 ID：" + p.illustId);
            }
        }


        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_show:
                File thumb = new File(currentImage.getLocalThumbPath());
                File image = new File(currentImage.getSavePath());
                // The thumbnail is shared whenever the saved original is missing.
                if (thumb != null && !image.exists()) {
                    image = thumb;
                }
                StoragePathResolver resolver = new StoragePathResolver(context);
                String dir = resolver.getCachePath("share");
                ShareHelper helper = new ShareHelper(image, dir);
                helper.showShareDialog(v.getContext());
                // Local-file viewers have no data provider, so an empty source name is reported.
                StatLogger.reportShare(dataProvider != null ? dataProvider.getSourceName() : "",
                        currentImage.getPreviewUrl());
                break;
            case R.id.imageviewer_show_origin:
                downloadOriginal();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Each cleanup block has its own catch, so a null field in one block doesn't skip the
        // blocks after it.
        try {
            for (DownloadTask task : downloadTasks.values()) {
                // Detaching the delegate keeps downloads still running from calling back into this
                // destroyed viewer.
                task.setDelegate(null);
            }
            downloadTasks.clear();
            downloadTasks = null;
        } catch (NullPointerException e) {

        }
        try {
            descText = null;
            countText = null;
            shareButton.setOnClickListener(null);
            shareButton = null;
            originButton.setOnClickListener(null);
            originButton = null;
        } catch (NullPointerException e) {

        }
        try {
            if (viewPager != null) {
                viewPager.removeOnPageChangeListener(this);
                viewPager.setAdapter(null);
                viewPager = null;
            }
        } catch (NullPointerException e) {

        }
        try {
            pageViews.clear();
            pageViews = null;
        } catch (NullPointerException e) {

        }
        try {
            ImageViewUtil.recycleImageView(currentPageView);
            currentPageView = null;
        } catch (NullPointerException e) {

        }
        try {
            navigator = null;
            progressBar = null;
            currentImage = null;
            images.clear();
            images = null;
            dataProvider = null;
        } catch (NullPointerException e) {

        }
        try {
            for (Button b : actionButtons)
                b.setOnClickListener(null);
            actionButtons.clear();
            actionButtons = null;
        } catch (NullPointerException e) {
        }

        shareContent = null;
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only ImageView pages become the target for the original-image download; a manga page
        // view leaves currentPageView at the previous page.
        if (pageViews.get(position) instanceof ImageView) {
            currentPageView = (ImageView) pageViews.get(position);
        }
        currentImage = images.get(position);
        updateCountText();
        Logger.verbose(this, currentImage.getName());
        if (navigator != null) {
            navigator.updateNavigation(currentImage);
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            Logger.verbose(object, "POSITION_NONE");
            // Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged,
            // which is what lets onItemReady swap the first image and have it redrawn.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof ImageView) {
                ImageView img = (ImageView) object;
                // The bitmap is cleared before removal so an off-screen page doesn't hold its
                // decoded image.
                img.setImageBitmap(null);
                container.removeView(img);
                System.gc();
            } else if (object != null && object instanceof View) {
                container.removeView((View) object);
            }
            Logger.verbose(this, "destroyItem pos=" + position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logger.verbose(this, "instantiateItem pos=" + position);

            ImageInfo info = images.get(position);
            // Multi-page illustrations get their own page view instead of a single image.
            if (info instanceof PixivIllust) {
                PixivIllust illust = (PixivIllust) info;
                if (illust.pageCount > 1) {
                    List<PixivIllust> pageIllust = illust.expandPages(null);
                    MangaPageView view = new MangaPageView(
                            context, pageIllust);
                    View raw = view.buildView();
                    // The adapter hands out ImageViews up front; a multi-page illustration
                    // replaces its slot with the manga page view, so pageViews can hold
                    // non-ImageView entries from here on.
                    pageViews.remove(position);
                    pageViews.add(position, raw);
                    container.addView(raw);
                    return raw;
                }
            }

            // This cast fails if the slot was earlier replaced by a manga page view, which can
            // happen when the item at this position has changed since.
            ImageView view = (ImageView) pageViews.get(position);
            if (view == null) {
                view = new ImageView(context);
                pageViews.remove(position);
                pageViews.add(position, view);
            }
            loadImage(view, info);
            container.addView(view);
            return view;
        }

    }

    private class NavigationController {
        /**
         * These lookups run when the controller is created, so it must be built after
         * setContentView.
         */
        private View upButton = findViewById(R.id.nav_up);
        private View downButton = findViewById(R.id.nav_down);
        private View leftButton = findViewById(R.id.nav_left);
        private View rightButton = findViewById(R.id.nav_right);

        /**
         * Up/down buttons only show for multi-page illustrations; other image types leave them as
         * they were.
         */
        private void showUpDown() {
            upButton.setVisibility(View.VISIBLE);
            downButton.setVisibility(View.VISIBLE);
        }

        void hideUpDown() {
            upButton.setVisibility(View.INVISIBLE);
            downButton.setVisibility(View.INVISIBLE);
        }

        void updateNavigation(ImageInfo item) {
            showLeftRight();
            // Left and right arrows are hidden at the first and last item, matched by reference
            // rather than equals.
            if (images.size() > 0
                    && images.get(0) == item) {
                hideLeft();
            }
            if (images.size() > 0
                    && images.get(images.size() - 1) == item) {
                hideRight();
            }
            if (item instanceof PixivIllust) {
                PixivIllust p = (PixivIllust) item;
                if (p.pageCount > 1) {
                    showUpDown();
                } else {
                    hideUpDown();
                }
            }
        }

        void hideLeft() {
            leftButton.setVisibility(View.INVISIBLE);
        }

        void showLeftRight() {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
        }

        void hideRight() {
            rightButton.setVisibility(View.INVISIBLE);
        }

    }

}
