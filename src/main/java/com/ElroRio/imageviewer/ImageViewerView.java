/*
 * Shows one image file on a SurfaceView by decoding it in tiles with BitmapRegionDecoder on a
 * worker thread. The tiles are drawn once, scaled to fit. initView adds the surface view to a
 * white container only after the container's first layout. When the surface is created, a thread
 * locks its canvas, draws every tile and posts the frame. Surface destruction and onDestroy both
 * join that thread before releasing the surface; onDestroy also recycles the decoder.
 */
package com.ElroRio.imageviewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.ElroRio.gui.CommonView;
import com.ElroRio.util.TimingLog;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class ImageViewerView extends CommonView {
    private String path;
    private TileSurfaceView tileView;

    public ImageViewerView(Context context,String path) {
        super(context);
        this.path=path;
    }

    @Override
    protected View initView() {
        tileView=new TileSurfaceView(context);
        tileView.setPath(path);
        final LinearLayout container=new LinearLayout(context);
        container.setBackgroundColor(Color.WHITE);
        // Deferred until the container has been laid out, so the surface view is added with known
        // dimensions.
        container.post(new Runnable() {
            @Override
            public void run() {
                Log.v("ImageViewer2","width="+container.getWidth());
                Log.v("ImageViewer2","height="+container.getHeight());
                container.addView(tileView);
            }
        });
        return container;
    }

    /**
     * The draw thread is waited for, then the surface is released and the decoder recycled before
     * the references are cleared, so their native resources are freed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The thread is null here if surfaceDestroyed already joined it.
            if (tileView.thread!=null)
                tileView.thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            tileView.getHolder().getSurface().release();
        }
        if (tileView.decoder!=null)
            tileView.decoder.recycle();
        tileView.decoder=null;
        tileView.holder=null;
        tileView=null;
    }

    private class TileSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

        private SurfaceHolder holder = null;
        private Paint paint = null;
        private Thread thread = null;
        private String path;
        private BitmapRegionDecoder decoder;
        /**
         * Shared by every region decode; inSampleSize keeps its default unless set below.
         */
        private BitmapFactory.Options options=new BitmapFactory.Options();

        public TileSurfaceView(Context context) {
            super(context);
            holder = this.getHolder();
            holder.addCallback(this);
        }

        // Decodes the image region by region and draws the tiles scaled to fit the view
        private void drawTiles(Canvas canvas) {
            TimingLog log=new TimingLog("图片查看器2.0","分块解码");
            try {
                // A new decoder is opened on each draw; on IOException the field keeps its
                // previous value, null on the first draw, and nothing is drawn.
                decoder=BitmapRegionDecoder.newInstance(path,true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            log.mark("解码器实例化完成");
            if (decoder!=null) {
                // Tiles per axis are one more than the number of whole view sizes that fit in the
                // image; a 4000x3000 image in a 1080x1920 view gives 4 columns and 2 rows.
                int num_width=1+decoder.getWidth()/getWidth();
                int num_height=1+decoder.getHeight()/getHeight();
                // Source tile size is the image size divided by the tile counts; in that example
                // 1000x1500, and integer division can leave a few right or bottom pixels outside
                // every tile.
                Rect sSrc=new Rect(0,0,decoder.getWidth()/num_width,decoder.getHeight()/num_height);
                float ratio_x=(float) decoder.getWidth()/decoder.getHeight();
                Rect sDst;
                // An image wider in aspect than the view is fitted to the view width, otherwise to
                // its height; 4000/3000 = 1.33 exceeds 1080/1920 = 0.56, so it fits 1080x810 and
                // each destination tile is 270x405.
                if (ratio_x>(float)getWidth()/getHeight())
                {
                    sDst=new Rect(0,0,getWidth()/num_width,(int)(getWidth()/ratio_x)/num_height);
                }
                else {
                    sDst=new Rect(0,0,(int)(getHeight()*ratio_x)/num_width,getHeight()/num_height);
                }

                // The smaller tile count minus one is rounded down to 8, 4 or 2; in the example
                // min(3, 1) = 1, so no sampling is set.
                int isampleSize=Math.min(num_width-1,num_height-1);
                if (isampleSize>=8)
                    options.inSampleSize=8;
                else if (isampleSize>=4)
                    options.inSampleSize=4;
                else if (isampleSize>=2)
                    options.inSampleSize=2;

                log.mark("布局方案计算完成");
                log.mark("ImageViewer.width="+getWidth());
                log.mark("ImageViewer.height="+getHeight());
                log.mark("Image.width="+decoder.getWidth());
                log.mark("Image.height="+decoder.getHeight());
                log.mark("1+W/w="+num_width);
                log.mark("1+H/h="+num_height);
                log.mark("options.inSampleSize = "+options.inSampleSize);
                // Row-major order; each tile's rectangles are shifted by its column and row index
                // times the tile size.
                for (int i=0;i<num_height;i++)
                    for (int j=0;j<num_width;j++)
                    {
                        Rect src=new Rect(sSrc);
                        Rect dst=new Rect(sDst);
                        src.offset(sSrc.width()*j,sSrc.height()*i);
                        dst.offset(sDst.width()*j,sDst.height()*i);
                        canvas.drawBitmap(decoder.decodeRegion(src,options),null,dst,paint);
                    }

                log.mark("解码显示完成");
                log.finish();
            }
        }

        public void setPath(String path) {
            this.path=path;
        }

        @Override
        public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
                                   int arg3) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder arg0) {
            // Bitmap filtering smooths the tiles as they are scaled into their destination
            // rectangles.
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // Each surface creation starts one thread, which draws a single frame and ends.
            thread = new Thread(this);
            thread.start();
        }

        /**
         * The draw thread is waited for, since the surface must not be drawn into after this returns.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            paint = null;
            thread=null;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                arg0.getSurface().release();
        }

        @Override
        public void run() {
            Canvas canvas = null;
            try {
                // lockCanvas can return null when the surface is not ready; then nothing is drawn.
                canvas = holder.lockCanvas();
                if(canvas!=null)
                {
                    drawTiles(canvas);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                // Unlocking in finally posts the canvas even when a tile fails to decode.
                if (canvas!=null)
                    holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
