/*
 * Plays the fixed file testvideo.mp4 from the app's base storage path on a SurfaceView, sized to
 * fit the screen. onCreate builds the MediaPlayer, registers this activity for all its callbacks
 * and sets the source. surfaceCreated attaches the display and starts one asynchronous prepare,
 * and onPrepared resizes the surface and starts playback. Completion closes the activity,
 * onDestroy releases the player, and the other callbacks only log.
 */
package com.ElroRio.mediaplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.ElroRio.animedb.R;
import com.ElroRio.Core.manager.StoragePathResolver;

import java.io.IOException;

public class VideoSurfaceDemo extends Activity implements  MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

    /**
     * Read in onCreate and used by onPrepared to scale the video to the screen.
     */
    private Display currentDisplay;
    private SurfaceView video_surface;
    private SurfaceHolder video_holder;
    private MediaPlayer mediaPlayer;
    private int videoWidth, videoHeight;
    /**
     * Ensures prepareAsync is called at most once, since a surface can be created more than once.
     */
    private boolean prepareStarted = false;

    @Override
    public void onCompletion(MediaPlayer arg0) {
        Log.v("Play Over:::", "onComletion called");
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_surface);
        video_surface = (SurfaceView) findViewById(R.id.video_surface);
        video_holder = video_surface.getHolder();
        video_holder.addCallback(this);
        // Older platforms need push buffers for a surface fed by a MediaPlayer; newer ones set
        // this on their own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            video_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        Log.v("Begin:::", "surfaceDestroyed called");
        String path = new StoragePathResolver(this).getBasePath() + "/" + "testvideo.mp4";
        try {
            // If setDataSource fails the activity closes, as after a playback error, so
            // surfaceCreated never prepares a player without a source.
            mediaPlayer.setDataSource(path);
            Log.v("Next:::", "surfaceDestroyed called");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            finish();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
        currentDisplay = getWindowManager().getDefaultDisplay();
    }

    @Override
    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
        Log.v("Play Error:::", "onError called");
        switch (arg1) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.v("Play Error:::", "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.v("Play Error:::", "MEDIA_ERROR_UNKNOWN");
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer player, int whatInfo, int extra) {
        switch (whatInfo) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Log.v("onPrepared", "onPrepared");
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
        float wRatio = (float) videoWidth / (float) currentDisplay.getWidth();
        float hRatio = (float) videoHeight / (float) currentDisplay.getHeight();
        float ratio = Math.max(wRatio, hRatio);
        videoWidth = (int) Math.ceil((float) videoWidth / ratio);
        videoHeight = (int) Math.ceil((float) videoHeight / ratio);
        video_surface.setLayoutParams(new LinearLayout.LayoutParams(videoWidth, videoHeight));
        player.start();
        Log.v("onPrepared", "start");
    }

    @Override
    public void onSeekComplete(MediaPlayer arg0) {
        Log.v("Seek Completion", "onSeekComplete called");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer arg0, int arg1, int arg2) {
        Log.v("Video Size Change", "onVideoSizeChanged called");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        Log.v("Surface Change:::", "surfaceChanged called");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Preparation waits for the surface to exist because the display has to be attached before
        // frames are rendered. onPrepared then sizes the surface and starts playback. A surface
        // made again after the activity returns only gets the display, as preparing runs once.
        mediaPlayer.setDisplay(holder);
        if (!prepareStarted) {
            prepareStarted = true;
            mediaPlayer.prepareAsync();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        Log.v("Surface Destory:::", "surfaceDestroyed called");
    }

    @Override
    protected void onDestroy() {
        // Releases the player's resources; it cannot be used after this.
        mediaPlayer.release();
        super.onDestroy();
    }
}
