/*
 * Shows one illustration card in a RecyclerView: bind fills the text views, sizes the image view
 * from the illustration's aspect ratio and posts a preview load, whose results come back through
 * onBitmapReady, onImageReady and shouldDecode. Every callback checks by reference that its
 * illustration is still bound, so results that reach a recycled holder are dropped. The static
 * imageWidth (cached in preferences under "pixiv_imagewidth") and outOfMemory are shared by all
 * holders.
 */
package com.ElroRio.pixiv;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ElroRio.Core.manager.PreferencesHelper;
import com.ElroRio.animedb.R;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImageLoader;
import com.ElroRio.util.Logger;

public class IllustViewHolder extends RecyclerView.ViewHolder implements ImageLoader.LoadCallback,PixivIllust.PreviewCallback {

    interface IllustClickListener{
        void onAuthorClick(PixivIllust illust);
        void onImageClick(PixivIllust illust);
    }

    /**
     * Set when a decode throws OutOfMemoryError; nothing in this class resets it, so the scroll
     * listener's windowing stays on for the rest of the process.
     */
    private static boolean outOfMemory = false;

    /**
     * Image view width in pixels; zero means unknown and makes resizeImage look it up.
     */
    private static int imageWidth = 0;
    private ImageView imageView = null;
    private TextView rankText = null;
    private TextView titleText = null;
    public TextView authorText = null;
    public TextView pageCountText = null;
    private TextView sizeText = null;
    private View authorView = null;
    private PixivIllust illust = null;
    private IllustClickListener listener = null;
    private Context context = null;
    private Animation fadeAnimation = null;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if(!outOfMemory){
                super.onScrollStateChanged(recyclerView, newState);
            }else{
                // after running out of memory, only keep images close to the visible range
                StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                int[] first = lm.findFirstVisibleItemPositions(null);
                int[] last = lm.findLastVisibleItemPositions(null);
                // Keeps two extra positions on each side: with first visible positions {4,5} and
                // last {9,10}, positions 2 to 12 reload their image and all others are cleared.
                if(getLayoutPosition() >= minPosition(first) - 2 && getLayoutPosition() <= maxPosition(last) + 2){
                    loadPreview();
                    Logger.verbose(this,"显示图片"+getLayoutPosition());
                }else{
                    clearImage();
                    Logger.verbose(this,"销毁图片"+getLayoutPosition());
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        }
    };
    IllustViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        imageView = itemView.findViewById(R.id.ItemIllustIcon);
        rankText= itemView.findViewById(R.id.ranking_ItemNo);
        titleText= itemView.findViewById(R.id.ranking_ItemIllustName);
        authorText = itemView.findViewById(R.id.ranking_illustor_name);
        pageCountText= itemView.findViewById(R.id.ranking_illust_page_count);
        sizeText = itemView.findViewById(R.id.illust_size);
        authorView = itemView.findViewById(R.id.pixiv_illustor);
        // loadPreview casts the drawable to BitmapDrawable and tests its bitmap, so images are
        // emptied through setImageBitmap(null), here and in clearImage.
        imageView.setImageBitmap(null);
        authorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onAuthorClick(illust);
                }
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onImageClick(illust);
                }
            }
        });
        fadeAnimation = AnimationUtils.loadAnimation(context,R.anim.abc_fade_in);
    }

    public static int getImageWidth(){
        return imageWidth;
    }

    private void showBitmap(Bitmap b){
        // Undoes bind's setWillNotDraw(true) so the view draws again once a bitmap arrives.
        imageView.setWillNotDraw(false);
        imageView.setImageBitmap(b);
    }

    /**
     * Loads only when no bitmap is shown; the result returns through this holder's callbacks.
     */
    private void loadPreview(){
        BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
        if(bd.getBitmap()==null){
            ImageLoader loader = new ImageLoader(illust);
            loader.setCallback(this);
            loader.start();
        }
    }

    private void clearImage(){
        imageView.setImageBitmap(null);
    }

    /**
     * Largest position, or 0 for an empty array.
     */
    public int maxPosition(int[] positions){
        int max=0;
        if(positions.length!=0){
            max=positions[0];
                for (int n:positions) {
                    max=Math.max(max,n);
                }
        }
        return max;
    }

    @Override
    public void onImageReady(ImageInfo illust) {
        if(this.illust == illust){
            try {
                if(illust instanceof PixivIllust){
                    // Decodes the thumbnail from disk; an OutOfMemoryError leaves the image empty
                    // and turns on low memory mode for every holder.
                    Bitmap bm = BitmapFactory.decodeFile(((PixivIllust) illust).getLocalThumbPath());
                    showBitmap(bm);
                }
            }catch (OutOfMemoryError e){
                outOfMemory = true;
            }
        }
    }

    @Override
    public void onBitmapReady(ImageInfo illust, Bitmap b) {
        if(this.illust == illust){
            try {
                // A null bitmap falls back to the thumbnail on disk; that decode is inside the try,
                // so an OutOfMemoryError from it switches on the low memory mode.
                if(b == null && illust instanceof PixivIllust){
                    b = BitmapFactory.decodeFile(((PixivIllust) illust).getLocalThumbPath());
                }
                showBitmap(b);
            }catch (OutOfMemoryError e){
                outOfMemory = true;
            }
        }
    }

    /**
     * Rebinding the same object does nothing and keeps the shown image. The posted runnable reads
     * the illust field when it runs, so it loads whatever was bound last; setWillNotDraw(true)
     * hides the recycled view's old bitmap until showBitmap.
     */
    public void bind(PixivIllust p){
        Logger.verbose(this,"bind illust "+ p.getPreviewUrl());
        if(illust!=p){
            illust=p;
            titleText.setText(illust.title);
            authorText.setText(illust.userName);
            rankText.setText(illust.index);
            pageCountText.setText("" + illust.pageCount);
            sizeText.setText(illust.height + "x" + illust.width);
            resizeImage(illust);
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    Logger.verbose(this,"previewImg is ready!");
                    illust.loadPreview(IllustViewHolder.this,false);
                }
            });
            imageView.setWillNotDraw(true);
        }
    }


    public void setListener(IllustClickListener l){
        listener =l;
    }
    /**
     * Smallest position, or 0 for an empty array.
     */
    public int minPosition(int[] positions){
        int min=0;
        if(positions.length!=0){
            min=positions[0];
            for (int n:positions) {
                min=Math.min(min,n);
            }
        }
        return min;
    }
    /**
     * Width comes from the static field, then from preferences, then from measurement. While it is
     * zero the height set below is 0, and the posted measurement saves the width and calls this
     * again for the real height.
     */
    public void resizeImage(PixivIllust illust){
        Logger.verbose(this,"resizeImageView");
        if(imageWidth == 0){
            imageWidth = PreferencesHelper.getInt(context,"pixiv_imagewidth",0);
        }
        if(imageWidth == 0){
            // measure the real width once laid out and remember it
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageWidth = imageView.getWidth();
                    PreferencesHelper.putInt(context,"pixiv_imagewidth",imageWidth);
                    resizeImage(illust);
                }
            });
        }
        int h = computeHeight(illust);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
        imageView.setLayoutParams(l);
    }

    /**
     * View width times the illustration's height-to-width ratio, capped at twice the width: with
     * width 500, a 1200x800 illustration gives 750, and a 3000x1000 one is capped at 1000. A null
     * illustration yields MATCH_PARENT.
     */
    public int computeHeight(PixivIllust ill) {
        if(ill == null)return RelativeLayout.LayoutParams.MATCH_PARENT;
        float w = getImageWidth();
        float r = ((float) ill.height) / ill.width;
        float h;
        if (r > 2f) {
            h = w * 2;
        } else h = r * w;

        return (int) h;
    }

    @Override
    public boolean shouldDecode(ImageInfo illust) {
        if(this.illust == illust){
            Logger.verbose(this,"需要异步解码图片");
            return true;
        }
        return false;
    }
}
