/*
 * RecyclerView item holder that shows one ImageInfo thumbnail in a staggered grid. bindImage
 * stores the image, sizes the cell from the column width and heightRatio, then on the next UI pass
 * either asks a PixivIllust for its preview or starts an ImageLoader. The ImageLoader's
 * onImageReady decodes the local thumbnail. onImageReady and shouldDecode compare against the
 * currently bound image, so results that arrive after the holder is recycled are dropped. A decode
 * OutOfMemoryError sets a flag shared by all holders, after which the scroll listener loads or
 * clears each image by its distance from the visible range.
 */
package com.ElroRio.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ElroRio.animedb.R;
import com.ElroRio.pixiv.PixivIllust;
import com.ElroRio.util.Logger;

public class ImageViewHolder extends RecyclerView.ViewHolder implements ImageLoader.LoadCallback, PixivIllust.PreviewCallback {

    public ImageView imageView;
    /**
     * Static, so one failure in any holder switches all of them to low-memory handling; nothing
     * shown resets it.
     */
    private static boolean memoryLow=false;
    /**
     * The column width, measured once from this holder's laid-out image view.
     */
    private int columnWidth=0;

    private ImageInfo image = null;
    /**
     * Makes the first bindImage call load even when the passed image equals the stored reference,
     * which starts as null.
     */
    private boolean bound =false;
    private Context context=null;
    /**
     * Cell height as a fraction of column width; the default of 1 gives square cells.
     */
    private float heightRatio=1;
    private OnImageClickListener listener=null;
    public ImageViewHolder(Context context, View itemView) {
        super(itemView);
        this.context=context;
        imageView = (ImageView) itemView.findViewById(R.id.image_grid_image);
        imageView.setImageBitmap(null);
        imageView.setAdjustViewBounds(false);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delivers whatever image is bound at click time, which is null before the first
                // bind.
                if (listener!=null)
                    listener.onImageClick(image);
            }
        });
    }

    private void showBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        Animation animation =  AnimationUtils.loadAnimation(context,
                android.support.design.R.anim.abc_fade_in);
        imageView.startAnimation(animation);
    }

    private void loadImage() {
        BitmapDrawable drawable= (BitmapDrawable) imageView.getDrawable();
        // A view emptied by clearImage or bindImage holds a null bitmap, which counts as not
        // loaded; only then is a fresh load started.
        if (drawable.getBitmap()==null)
        {
            ImageLoader loader=new ImageLoader(image);
            loader.setCallback(this);
            loader.start();
        }
    }

    private void clearImage() {
        imageView.setImageBitmap(null);
    }

    // When memory runs low, only images near the visible range are kept loaded
    private RecyclerView.OnScrollListener scrollListener=new RecyclerView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (memoryLow)
            {
                // The cast requires the RecyclerView to use a StaggeredGridLayoutManager; each
                // call returns one position per span, hence the min and max helpers.
                StaggeredGridLayoutManager manager= (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                int[] firstPosition=manager.findFirstVisibleItemPositions(null);
                int[] lastPosition=manager.findLastVisibleItemPositions(null);

                // Items within two positions of the visible range stay loaded; with spans showing
                // positions 10 to 20, positions 8 through 22 load and all others are cleared.
                if (getLayoutPosition()>=(findMinPosition(firstPosition)-2)&&getLayoutPosition()<=(findMaxPosition(lastPosition)+2))
                {
                    loadImage();
                    Logger.verbose(this,"显示图片"+getLayoutPosition());
                }
                else
                {
                    clearImage();
                    Logger.verbose(this,"销毁图片"+getLayoutPosition());
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
            else {
                super.onScrollStateChanged(recyclerView, newState);
            }
        }
    };


    /**
     * An empty array gives 0.
     */
    public int findMaxPosition(int[] positions) {
        int maxPos = 0;
        if (positions.length == 0) {
            return maxPos;
        }
        maxPos = positions[0];
        for (int pos : positions) {
            maxPos = Math.max(maxPos, pos);
        }
        return maxPos;
    }

    public void setHeightRatio(float ratio) {
        heightRatio=ratio;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }


    public interface OnImageClickListener
    {
        void onImageClick(ImageInfo image);
    }

    @Override
    public void onImageReady(ImageInfo image) {
        // Identity comparison, so a result for an image this holder no longer shows is ignored.
        if (this.image==image)
        {
            try {
                // Decodes the full file without sampling; on OutOfMemoryError the cell stays blank
                // and low-memory handling starts for every holder.
                Bitmap bitmap=BitmapFactory.decodeFile(image.getLocalThumbPath());
                showBitmap(bitmap);
            }
            catch (OutOfMemoryError e)
            {
                memoryLow=true;
            }
        }

    }

    @Override
    public boolean shouldDecode(ImageInfo image) {
        // Lets PixivIllust skip decoding for a holder that has moved on to another image.
        return this.image==image;
    }

    @Override
    public void onBitmapReady(ImageInfo image, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setListener(OnImageClickListener listener) {
        this.listener=listener;
    }

    public int findMinPosition(int[] positions) {
        if (positions.length == 0) {
            return 0;
        }

        int minPos = positions[0];

        for (int pos : positions) {
            minPos = Math.min(minPos, pos);
        }
        return minPos;
    }


    public void bindImage(final ImageInfo image)
    {
        // Rebinding the same image after the first bind does nothing, so a visible bitmap is not
        // reloaded.
        if (this.image!=image||!bound)
        {
            this.image=image;
            bound =true;
            // Blanks the cell at once so a recycled view does not show the previous item while
            // loading.
            imageView.setImageBitmap(null);
            applyLayout(this.image);
            // Runs after the current layout pass; the type check uses the image passed to this
            // call, while the loader reads the field at run time.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    if (image instanceof  PixivIllust)
                    {
                        PixivIllust illust= (PixivIllust) image;
                        illust.loadPreview(ImageViewHolder.this,false);
                    }
                    else {
                        // Applied again because columnWidth may have been measured by now.
                        applyLayout(ImageViewHolder.this.image);
                        ImageLoader loader=new ImageLoader(ImageViewHolder.this.image);
                        loader.setCallback(ImageViewHolder.this);
                        loader.start();
                    }
                }
            });
        }
    }

    public void applyLayout(final ImageInfo image)
    {
        // The column width is only known after the first layout pass
        if (columnWidth==0)
        {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    // If the view still has no width, applyLayout posts again, repeating until a
                    // nonzero width is read.
                    columnWidth=imageView.getWidth();
                    applyLayout(image);
                }
            });
        }
        // Stays 0 until columnWidth is known; a 360-pixel column with ratio 1.5 gives a height of
        // 540.
        int height= (int) (columnWidth *heightRatio);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // These params replace the view's current ones, so the image view's parent is expected to
        // be a LinearLayout.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,height);
        imageView.setLayoutParams(params);
    }


}
