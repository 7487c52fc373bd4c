/*
 * Holds a JSON script and a line cursor: start loads the script, the set methods attach the views,
 * and setSoundEnabled shows the first line. After that, taps on the window advance the script, and
 * detaching the window frees both players. start and setSerifuView must be called before the sound
 * choice, because next reads the script and writes to the text view.
 */
package com.obvatec.galgame;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a script of lines: each tap on the window shows the next "serifu" and, with sound on,
 * plays its "audio" clip; a line's "bgm" starts looping background music. Nothing is shown
 * until the sound choice is made.
 */
public class GalgameEngine {
    private Context context;
    private JSONArray script = new JSONArray();
    /**
     * -1 means no line has been shown yet; start resets it, so a loaded script plays from its
     * first line.
     */
    private int index = -1;
    private boolean soundEnabled = false;
    private TextView serifuView;
    private View console;
    private MediaPlayer bgm;
    private MediaPlayer voice;

    public void start(Context context, String json) {
        this.context = context;
        try {
            // Bad JSON keeps whatever script was loaded before, or the empty array if none was.
            script = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        index = -1;
    }

    public void setWindow(RelativeLayout window) {
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        window.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Releases the players when the window leaves the screen, so the music stops with
                // the view.
                release();
            }
        });
    }

    public void setSerifuView(TextView serifuView) {
        this.serifuView = serifuView;
    }

    public void setConsole(View console) {
        this.console = console;
    }

    /**
     * Applies the sound choice and shows the first line.
     */
    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        // Only the first call shows a line; later calls only decide whether the coming lines play
        // sound.
        if (index < 0) next();
    }

    private void next() {
        // After the last line, taps do nothing and index stays where it is.
        if (index + 1 >= script.length()) return;
        index++;
        JSONObject line = script.optJSONObject(index);
        // A non-object entry is skipped; index has already moved, so the next tap shows the line
        // after it.
        if (line == null) return;
        serifuView.setText(line.optString("serifu"));
        if (!soundEnabled) return;
        if (line.has("bgm")) {
            if (bgm != null) bgm.release();
            // The old track is released first; a line without bgm leaves the current music
            // looping.
            bgm = MediaPlayer.create(context, line.optInt("bgm"));
            if (bgm != null) {
                bgm.setLooping(true);
                bgm.start();
            }
        }
        if (voice != null) voice.release();
        // The previous clip is cut off; when create cannot play the id it returns null and no
        // voice plays.
        voice = MediaPlayer.create(context, line.optInt("audio"));
        if (voice != null) voice.start();
    }

    private void release() {
        if (bgm != null) bgm.release();
        if (voice != null) voice.release();
        // Nulling the fields stops next and a later release from releasing the same player again.
        bgm = null;
        voice = null;
    }
}
