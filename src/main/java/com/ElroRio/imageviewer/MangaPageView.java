/*
 * Builds a vertical RecyclerView with one image row per PixivIllust item. Each row shows a
 * thumbnail from a local file path; if the file is missing, the preview is downloaded to that path
 * first and then shown. Images take the list's width, and their height follows the bitmap's aspect
 * ratio, capped at twice the width. buildView must be called to attach the layout manager, adapter
 * and spacing before the view is shown.
 */
package com.ElroRio.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ElroRio.animedb.R;
import com.ElroRio.pixiv.PixivIllust;
import com.ElroRio.pixiv.api.ImageDownloader;
import com.ElroRio.util.DisplayUtil;
import com.ElroRio.util.Logger;
import com.ElroRio.util.UiUtil;

import java.io.File;
import java.util.List;

public class MangaPageView {
    private Context context = null;
    private RecyclerView recyclerView = null;
    private List<PixivIllust> items = null;

    public MangaPageView(Context context, List<PixivIllust> items) {
        this.context = context;
        this.items = items;
        this.recyclerView = new RecyclerView(context);
    }

    public View buildView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new MangaAdapter());
        // The list gets fixed 1080 by 1080 pixel layout params, and each row's width is then taken
        // from the list's measured width.
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(1080, 1080));
        // Posted so the size is logged later, once layout has had a chance to run.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                Logger.verbose(this, "" + recyclerView.getWidth());
                Logger.verbose(this, "" + recyclerView.getHeight());
            }
        });
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the first row gets the 52dp top gap. Every row gets 4dp on the left, right
                // and bottom, so rows end up 4dp apart.
                if (parent.getChildAdapterPosition(view) == 0) {
                    //第一个位置，扩充顶部空间
                    outRect.top = DisplayUtil.dpToPx(context, 52.0f);
                }
                //将margin设置到View上
                outRect.left = DisplayUtil.dpToPx(context, 4.0f);
                outRect.right = outRect.left;
                outRect.bottom = outRect.left;
            }
        });
        return recyclerView;
    }

    private class MangaAdapter extends RecyclerView.Adapter {

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.imageviewer_manga_item, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder item = (ItemHolder) holder;
            // A failure while binding one row is logged, so the other rows still bind.
            try {
                item.bindItem(items.get(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Both the run() path and onImageReady lead to showBitmap, so a holder can be handed to a
     * downloader or notified by an image loader.
     */
    private class ItemHolder extends RecyclerView.ViewHolder implements ImageLoader.LoadCallback, Runnable {
        private ImageView image;
        private PixivIllust item = null;


        public ItemHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.imageviewer_manga_item_image);
        }

        private void loadThumbnail(ImageView image, PixivIllust item) {
            if (image == null) {
                return;
            }
            // Clears the previous bitmap first so a reused row doesn't show another item's image
            // while this one loads.
            image.setImageBitmap(null);
            String path = item.getLocalThumbPath();
            File thumb = new File(path);
            // A cached file is shown at once. Otherwise the preview URL is downloaded to the same
            // path, and this holder is handed over to carry on.
            if (thumb != null && thumb.exists()) {
                Logger.verbose(this, "thumb.exists()" + path);
                showBitmap(image, item);

            } else {
                ImageDownloader downloader = new ImageDownloader();
                downloader.downloadThen(item.getPreviewUrl(), path, this);
            }
        }

        private void showBitmap(final ImageView view, PixivIllust item) {

            // The bitmap is looked up in BitmapCache by the thumbnail path; a null result leaves
            // the row blank.
            final Bitmap bitmap = BitmapCache.loadBitmap(item.getLocalThumbPath());
            if (bitmap != null) {
                int width = recyclerView.getWidth();
                // For a 1080-wide list, a 600x900 bitmap gives a height of 1620, while 600x1500
                // gives 2700 and is capped at 2160.
                int height = width * bitmap.getHeight() / bitmap.getWidth();
                if (height > width * 2) {
                    height = width * 2;
                }
                view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                // Setting the bitmap is posted so it runs after the new layout params take effect;
                // if it throws, a toast tells the user the image is too large.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.verbose(this, "" + view.getWidth());
                            Logger.verbose(this, "" + view.getHeight());
                            view.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                            UiUtil.showToast(context, "图片过大");
                        }
                    }
                });

            }
        }


        @Override
        public void onImageReady(ImageInfo info) {
            // Compares references, so a notice for an item this holder no longer shows is ignored.
            if (info == item) {
                try {
                    showBitmap(image, item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Stores the item first so that onImageReady and run() refer to it.
         */
        public void bindItem(PixivIllust item) {
            this.item = item;
            loadThumbnail(image, item);
        }

        @Override
        public void run() {
            try {
                showBitmap(image, item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
