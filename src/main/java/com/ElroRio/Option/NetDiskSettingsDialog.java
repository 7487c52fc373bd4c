/*
 * Builds and shows an AlertDialog with a token field and a file list, and stores or clears the
 * token through PCSOauthManager from the dialog buttons. Listing and downloading call PCSManager
 * on new background threads; their results and every toast come back through the MainThreadHandler
 * queue. The list is filled only if a token was bound when show ran. Saving a token does not
 * refresh the list. Tapping a listed entry passes its remote path to fetch.
 */
package com.ElroRio.Option;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.util.MainThreadHandler;
import com.ElroRio.util.UiUtil;
import com.baidu.api.PCSManager;
import com.baidu.api.PCSOauthManager;

import java.io.File;
import java.util.List;

/**
 * Baidu net-disk settings: the access token that lets saved images be uploaded to
 * /apps/AnimeMusic, and the files already there (a tap fetches one into the netdisk folder).
 */
public class NetDiskSettingsDialog {
    private static final String ROOT = "/apps/AnimeMusic";
    private Context context;
    private PCSOauthManager oauth;
    /**
     * Background threads queue their UI work and toasts here, and do not touch views or toasts
     * themselves.
     */
    private MainThreadHandler handler = new MainThreadHandler();

    public NetDiskSettingsDialog(Context context) {
        this.context = context;
        this.oauth = new PCSOauthManager(context);
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText tokenInput = new EditText(context);
        tokenInput.setHint("百度网盘 access token");
        // Prefilled with the stored token, so pressing save without editing keeps it.
        tokenInput.setText(oauth.getAccessToken());
        layout.addView(tokenInput);
        final ListView fileList = new ListView(context);
        // The list is a fixed 600 pixels high, so it does not fill the dialog when it is empty.
        layout.addView(fileList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600));

        new AlertDialog.Builder(context)
                .setTitle(oauth.hasOauth() ? "网盘设置（已绑定）" : "网盘设置（未绑定）")
                .setView(layout)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The token is trimmed before it is stored. hasOauth decides afterwards
                        // which toast shows, so saving a blank field reports the binding as
                        // removed.
                        oauth.setAccessToken(tokenInput.getText().toString().trim());
                        UiUtil.showToast(context, oauth.hasOauth() ? "已绑定网盘" : "已解除绑定");
                    }
                })
                .setNeutralButton("解除绑定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing stores an empty token; the same state comes from saving a blank
                        // field.
                        oauth.setAccessToken("");
                        UiUtil.showToast(context, "已解除绑定");
                    }
                })
                .setNegativeButton("取消", null)
                .create().show();
        // The check runs once, when show opens the dialog; with no token the list stays empty.
        if (oauth.hasOauth()) {
            listFiles(fileList);
        }
    }

    private void listFiles(final ListView fileList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This network call runs off the UI thread. Any exception goes to the catch
                    // and ends in a failure toast, and the list keeps no adapter.
                    final List<String> files = new PCSManager(context).listFiles(ROOT);
                    handler.enqueue(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter and click listener are set in the queued runnable,
                            // because views may only be changed from the thread they belong to.
                            fileList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, files));
                            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    fetch(files.get(position));
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("网盘列表获取失败");
                }
            }
        }).start();
    }

    private void fetch(final String remotePath) {
        // The local file keeps only the last part of the remote path. For example,
        // /apps/AnimeMusic/a/b.jpg is saved as b.jpg in the netdisk folder, so files with the same
        // name in different remote folders overwrite each other.
        final String localPath = new StoragePathResolver(context).getFilePath("netdisk")
                + File.separator + new File(remotePath).getName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new PCSManager(context).download(remotePath, localPath);
                    // The toast names the full local path on success.
                    showToast("已保存到 " + localPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("下载失败");
                }
            }
        }).start();
    }

    /**
     * Queues the toast so that it can be called from the worker threads above.
     */
    private void showToast(final String msg) {
        handler.enqueue(new Runnable() {
            @Override
            public void run() {
                UiUtil.showToast(context, msg);
            }
        });
    }
}
