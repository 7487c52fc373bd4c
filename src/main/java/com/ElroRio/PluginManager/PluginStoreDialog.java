/*
 * Shows the remote plugin catalogue and downloads chosen plugins. initView builds a vertical
 * layout with a title bar, attaches a list bound to pluginNames and starts the server request. The
 * response callback appends a PluginRecord and a display name for each catalogue item to two
 * parallel lists, then refreshes the adapter, so list positions map to records by index. Tapping
 * an item opens a detail dialog whose download button saves the file into the plugins folder that
 * PluginRepository reads, named by UrlUtils.fileNameFromUrl.
 */
package com.ElroRio.PluginManager;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.EventReporter;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.downloader.DownloadListener;
import com.ElroRio.downloader.UrlUtils;
import com.ElroRio.gui.CommonView;
import com.ElroRio.net.FileDownloader;
import com.ElroRio.util.UiUtil;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginStoreDialog extends CommonView {
    /**
     * Field initializers run after the CommonView constructor, so the inherited context is already
     * set here.
     */
    private LinearLayout root = new LinearLayout(context);
    /**
     * plugins and pluginNames are appended together and must stay aligned, because the click
     * handler looks up records by row position.
     */
    private List<PluginRecord> plugins = new ArrayList<>();
    private List<String> pluginNames = new ArrayList<>();
    private ArrayAdapter<String> adapter = null;

    public PluginStoreDialog(Context context) {
        super(context);
    }

    private void initList() {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, pluginNames);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDetail(plugins.get(position));
            }
        });
        // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the vertical root accepts
        // it: full width, height wrapping the content.
        root.addView(listView, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showDetail(final PluginRecord record) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("详情");
        builder.setMessage(record.describe());
        // The URL is copied into a final local so the download listener can use it.
        final String url = record.url;
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String savePath = new StoragePathResolver(context).getFilePath("plugins") + "/" + UrlUtils.fileNameFromUrl(url);
                // Length and progress callbacks do nothing; only completion is reported, as a
                // toast.
                new FileDownloader(url, savePath, new DownloadListener.ProgressListener() {
                    @Override
                    public void onLength(int length) {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onComplete() {
                        UiUtil.showToast(context, "下载完成");
                    }
                });
            }
        });
        builder.setNegativeButton("返回", null);
        final AlertDialog dialog = builder.create();
        // Gravity and animation are set on the window before show so the first appearance uses
        // them.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER_HORIZONTAL);
        window.setWindowAnimations(R.style.popupwindow_anim);
        dialog.show();
    }

    private void loadPlugins() {
        new EventReporter(AppCore.ServerUrls.buildUrl("/index.php"), AppCore.getInstance().getUserId(), "plugin")
                .send(new EventReporter.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse resp) {
                        JSONArray jaList = resp.getContentArray("plugins");
                        for (int i = 0; i < jaList.length(); i++) {
                            try {
                                JSONObject item = jaList.getJSONObject(i);
                                // Display name example: name X and desc Y give "X(Y)". If either
                                // key is missing, the exception skips the item before anything is
                                // added, so both lists stay aligned.
                                String name = item.getString("name") + "(" + item.getString("desc") + ")";
                                PluginRecord plug = new PluginRecord();
                                // fromJson returns a separate record, so the result must be
                                // reassigned; the first instance only serves to call it.
                                plug = plug.fromJson(item);
                                plugins.add(plug);
                                pluginNames.add(name);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The adapter is notified once, after all items are appended.
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    protected View initView() {
        ((ThemeActivity) getActivity()).hideToolbar();
        root.setOrientation(LinearLayout.VERTICAL);
        View title = inflate(R.layout.plugin_title);
        TextView titleText = (TextView) title.findViewById(R.id.title_name);
        titleText.setText("可用插件");
        root.addView(title);

        // initList runs before loadPlugins so the adapter already exists when the response arrives
        // and calls notifyDataSetChanged.
        initList();
        loadPlugins();
        return root;
    }
}
