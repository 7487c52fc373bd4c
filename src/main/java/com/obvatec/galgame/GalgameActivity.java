/*
 * Shows a visual-novel style screen. `onCreate` builds a fixed four-line script as JSON, starts a
 * `GalgameEngine` with the script's string form, and then gives the engine its window, text view
 * and console views. Last, it asks the user whether to turn sound on.
 */
package com.obvatec.galgame;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalgameActivity extends AppCompatActivity{
    GalgameEngine dialogueEngine = null;
    /**
     * The dialog cannot be cancelled, so it closes only through one of its two buttons; each
     * listener gets the activity. The window height is set to wrap its content before showing.
     */
    private void showSoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, StyleRes.Dialog_FS);
        builder.setTitle("声音设置")
                .setMessage("是否开启声音？")
                .setCancelable(false)
                .setPositiveButton("开启", new EnableSoundListener(GalgameActivity.this))
                .setNegativeButton("关闭", new DisableSoundListener(GalgameActivity.this));
        AlertDialog dialog = builder.create();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * Each entry has the line text under "serifu" and a voice resource under "audio"; only the
     * first adds "bgm". If a `put` throws, the array keeps the entries added before it.
     */
    private JSONArray buildScript() {
        JSONArray serifu = new JSONArray();
        try {
            JSONObject s1 = new JSONObject();
            s1.put("serifu", "现世犹如荒野");
            s1.put("audio", AudioRes.s001_a_0182);
            s1.put("bgm", AudioRes.galgame_bgm_02);
            serifu.put(s1);

            JSONObject s2 = new JSONObject();
            s2.put("serifu", "仅靠天真，只能成为待捕之物");
            s2.put("audio", AudioRes.jktzzncwdbzw);
            serifu.put(s2);

            JSONObject s3 = new JSONObject();
            s3.put("serifu", "仅靠兴趣，根本无法生存");
            s3.put("audio", AudioRes.jkxqgbwfch);
            serifu.put(s3);

            JSONObject s4 = new JSONObject();
            s4.put("serifu", "只有胸中燃起野心的人，能在这残酷的现实荒野中追逐梦想");
            s4.put("audio", AudioRes.s001_a_0184);
            serifu.put(s4);

        }catch (JSONException ex){
            ex.printStackTrace();
        }
        return serifu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_galgame);
        RelativeLayout window = (RelativeLayout)findViewById(IdRes.galgame_window);
        View console = findViewById(IdRes.galgame_console);
        TextView serifu = (TextView)findViewById(IdRes.galgame_serifu);
        JSONArray script = buildScript();
        dialogueEngine = new GalgameEngine();
        // The engine receives the script as a JSON string and is started before its window, text
        // and console views are set.
        dialogueEngine.start(GalgameActivity.this, script.toString());
        dialogueEngine.setWindow(window);
        dialogueEngine.setSerifuView(serifu);
        dialogueEngine.setConsole(console);

        showSoundDialog();
    }
}
