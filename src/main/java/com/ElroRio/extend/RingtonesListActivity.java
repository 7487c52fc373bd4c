/*
 * Lists ringtone files from a cloud folder and lets the user play, inspect or install them.
 * onCreate resolves and creates the local "ringtones" directory, then initialises PCS; once that
 * completes, loadRingtones fetches the folder listing and attaches a RingtoneAdapter. Row buttons
 * play a file or open an options dialog, and tapping a row shows its details. Installing downloads
 * the file into the local directory and sets it as the ringtone when the download completes.
 */
package com.ElroRio.extend;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ElroRio.Core.SystemUtil;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.downloader.DownloadListener;
import com.ElroRio.mediaplayer.CloudTrack;
import com.ElroRio.mediaplayer.MusicPlayer;
import com.ElroRio.net.FileDownloader;
import com.baidu.api.PCS;
import com.baidu.api.PCS_File;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RingtonesListActivity extends ListActivity {
    private List<String> fileNames = new ArrayList<String>();
    /**
     * Replaced by the listing result; the adapter and the click handlers index it by list
     * position.
     */
    private List<PCS_File> ringtoneFiles = new ArrayList<PCS_File>();

    /**
     * Set in onCreate; downloads save into this directory, and setRingtone is given paths inside
     * it.
     */
    private String ringtoneDir = null;


    private void ensureDirectory() {
        File dir = new File(ringtoneDir);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoragePathResolver pathResolver = new StoragePathResolver(RingtonesListActivity.this);
        ringtoneDir = pathResolver.getFilePath("ringtones");
        ensureDirectory();
        // The listing is requested only after PCS reports that initialisation is complete.
        PCS.init(new PCS.OnCompleteListener() {
            @Override
            public void OnComplete() {
                loadRingtones();
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // 点击显示详情
        showInfo(ringtoneFiles.get(position));
        super.onListItemClick(l, v, position, id);
    }

    // 显示详情
    private void showInfo(PCS_File file) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("详情");
        String infoStr = "名称：" + file.GetFileName() + "\r\n大小：" + file.GetFileSize();
        View rootView = ViewGroup.inflate(this, R.layout.ringtone_info, null);
        TextView infoText = (TextView) rootView.findViewById(R.id.ringtone_info);
        infoText.setText(infoStr);
        alertBuilder.setView(rootView);
        alertBuilder.setPositiveButton("确定", null);
        alertBuilder.create().show();
    }

    // 请求云端铃声列表
    private void loadRingtones() {
        PCS pcs = new PCS();
        pcs.FileList("/apps/AnimeMusic/ringtones",
                new PCS.OnFileListListener() {
                    @Override
                    public void OnFileList(List<PCS_File> fileList) {
                        // The list is replaced, and a new adapter is attached so the rows redraw
                        // from it.
                        ringtoneFiles = fileList;
                        for (PCS_File file : fileList) {
                            fileNames.add(file.GetFileName());
                        }
                        ListView listView = getListView();
                        if (listView != null) {
                            listView.setAdapter(new RingtoneAdapter());
                        }
                    }
                });
    }

    // 显示选项
    private void showOptions(final PCS_File file) {
        AlertDialog.Builder itemBuilder = new AlertDialog.Builder(this);
        itemBuilder.setTitle("选项");
        final String[] items = new String[]{"试听", "详情", "设为铃声"};
        itemBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Matches on the chosen label text; each of the three labels maps to one action.
                String chosen = items[which];
                if (chosen.equals("试听")) {
                    playRingtone(file);
                } else if (chosen.equals("详情")) {
                    showInfo(file);
                } else if (chosen.equals("设为铃声")) {
                    downloadRingtone(file);
                }
            }
        });
        itemBuilder.create().show();
    }

    // 下载铃声到本地并设为铃声
    private void downloadRingtone(final PCS_File file) {
        // The file is saved under its cloud name in the local directory. Only completion is
        // handled, and the same path is then passed to setRingtone.
        new FileDownloader(file.GetDownloadUrl(), ringtoneDir + "/" + file.GetFileName(), new DownloadListener.ProgressListener() {
            @Override
            public void onLength(int length) {

            }

            @Override
            public void onProgress(int percent) {

            }

            @Override
            public void onComplete() {
                SystemUtil.setRingtone(RingtonesListActivity.this, ringtoneDir + "/" + file.GetFileName());
            }
        });
    }

    // 播放铃声
    private void playRingtone(final PCS_File file) {
        CloudTrack track = new CloudTrack(file);
        // The cloud file goes to the shared player as a CloudTrack; nothing is saved locally here.
        MusicPlayer.getInstance().play(track);
    }

    // 铃声列表适配器
    private class RingtoneAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ringtoneFiles.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read ringtoneFiles directly, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RingtoneViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new RingtoneViewHolder();
                convertView = ViewGroup.inflate(RingtonesListActivity.this, R.layout.ringtone_list_item, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.ringtone_tv_title);
                viewHolder.testButton = (ImageButton) convertView.findViewById(R.id.ringtone_btn_test);
                viewHolder.opButton = (ImageButton) convertView.findViewById(R.id.ringtone_btn_op);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RingtoneViewHolder) convertView.getTag();
            }
            viewHolder.titleView.setText(ringtoneFiles.get(position).GetFileName());
            // Listeners are set again on every bind, so a reused row acts on its current position.
            viewHolder.testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playRingtone(ringtoneFiles.get(position));
                }
            });
            viewHolder.opButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptions(ringtoneFiles.get(position));
                }
            });
            return convertView;
        }

        class RingtoneViewHolder {
            public TextView titleView = null;
            public ImageButton testButton = null;
            public ImageButton opButton = null;
        }
    }
}
