/*
 * Plays music through the shared MusicPlayer singleton from two sources: mp3 files in the app's
 * local music folder, and folders listed remotely through PCS. The two static lists are shared by
 * every instance. musicItems is both the rows the adapter shows and the playlist handed to the
 * player, and remoteFiles caches the last remote listing. Start-up runs a fixed order: views,
 * list, player, local tracks, then the online list only when the launching intent carries a "path"
 * extra, and last the idle timer. Player callbacks then drive the seek bar and time text, while
 * the timer swaps a random background picture and hides the list after a quiet spell.
 */
package com.ElroRio.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.NotificationCenter;
import com.ElroRio.Core.NotifyItem;
import com.ElroRio.Core.StatLogger;
import com.ElroRio.Core.manager.ChannelManager;
import com.ElroRio.Core.manager.FileUtils;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.WebSocket.ChannelMessage;
import com.ElroRio.animedb.R;
import com.ElroRio.downloader.DownloadListener;
import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.gui.FloatWindow;
import com.ElroRio.imageviewer.BitmapCache;
import com.ElroRio.net.FileDownloader;
import com.ElroRio.util.FileUtil;
import com.ElroRio.util.Logger;
import com.ElroRio.util.TimedTrigger;
import com.ElroRio.util.UiUtil;
import com.baidu.api.PCS;
import com.baidu.api.PCS_File;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicMainActivity extends Activity {
    /**
     * Cleared and refilled by loadLocalMusic, loadOnlineRoot and openFolder/showFiles; after each
     * refill the same list is passed to player.setPlaylist, so list rows and playlist order stay
     * identical.
     */
    private static List<CloudTrack> musicItems = new ArrayList<>();
    /**
     * Holds the entries of the last opened remote folder, with an up-folder entry first when that
     * folder is not the root; loadOnlineRoot reuses it instead of fetching again whenever it is
     * non-empty.
     */
    private static List<PCS_File> remoteFiles = new ArrayList<>();
    // Context
    private Context context = this;
    // Layout
    private RelativeLayout rootLayout = null;
    private Button prevButton = null;
    private ImageButton playButton = null;
    private Button nextButton = null;
    private TextView titleText = null;
    private TextView timeText = null;
    private SeekBar seekBar = null;
    private LinearLayout listContainer = null;
    private ListView listView = null;
    private MusicAdapter adapter = null;
    // Current Item
    private CloudTrack currentItem = null;
    // MusicPlayerInstance
    private MusicPlayer player = null;
    // others
    private long lastTouchTime = 0;
    private PCS pcs = new PCS();
    /**
     * The NotificationCenter item tagged "mp"; showNowPlayingNotice looks it up again on each
     * track change and only creates it when none exists.
     */
    private NotifyItem notice = null;
    /**
     * Decoded once in initList and shared by every list row, so rows never decode icons
     * themselves.
     */
    private Bitmap folderIcon = null;
    private Bitmap cdIcon = null;
    /**
     * The picture last loaded by loadRandomBackground; releaseBackground recycles it on destroy.
     */
    private Bitmap backgroundBitmap = null;
    /**
     * Created in startIdleTimer and stopped in onDestroy.
     */
    private TimedTrigger idleTimer = null;

    public MusicMainActivity() {

    }

    /**
     * With duration 0 only the progress is reset, the time text is left as it was and "" is
     * returned. Otherwise the seek bar range is set in milliseconds and both times become mm:ss;
     * e.g. 75500 of 3723000 gives "01:15 / 62:03" and returns "01:15". Minutes are not folded into
     * hours.
     */
    private String updateProgress(int currentPosition, int duration) {
        String timeStr = "";
        if (duration == 0) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(duration);
            seekBar.setProgress(currentPosition);
            // Convert
            int seconds = currentPosition / 1000;
            int p_min = seconds / 60;
            int p_sec = seconds % 60;

            // Convert
            seconds = duration / 1000;
            int d_min = seconds / 60;
            int d_sec = seconds % 60;

            // Format output
            String currentTime = p_min > 9 ? "" + p_min : "0" + p_min;
            currentTime += ":";
            currentTime += p_sec > 9 ? "" + p_sec : "0" + p_sec;
            String totalTime = d_min > 9 ? "" + d_min : "0" + d_min;
            totalTime += ":";
            totalTime += d_sec > 9 ? "" + d_sec : "0" + d_sec;
            // The seek bar's floating label takes the text before "/" from this string, so this "a
            // / b" shape must stay.
            String progressStr = currentTime + " / " + totalTime;
            timeText.setText(progressStr);
            timeStr = currentTime;
        }
        return timeStr;
    }

    /**
     * Playable tracks get play, details and delete; any other track gets play, details, recommend
     * and download. Choices are dispatched by comparing the picked label text, so each label in
     * the arrays must exactly match a string in the equals checks below.
     */
    private void showItemMenu(final CloudTrack track) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(track.getFileName());

        String[] menuCommands;
        final String[] localCommands = new String[]{"播放", "详情", "删除"};
        final String[] onlineCommands = new String[]{"播放", "详情", "推荐给所有人", "下载"};

        menuCommands = onlineCommands;
        if (track.getPlayable()) {
            menuCommands = localCommands;
        }

        // A final copy is needed so the click listener can index the same array that was shown.
        final String[] commands = menuCommands;

        b.setItems(commands, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index in the shown array, so it selects from whichever menu was
                // chosen above.
                String cmd = commands[which];
                if (cmd.equals("播放")) {
                    playTrack(track);
                } else if (cmd.equals("详情")) {
                    showDetails(track);
                } else if (cmd.equals("推荐给所有人")) {
                    try {
                        String content;
                        JSONObject object = new JSONObject();
                        // The recommendation is sent as JSON holding the track title and path.
                        // This ChannelMessage is given type "1".
                        object.put("type", "2");
                        object.put("title", track.getFileName());
                        object.put("data", track.getPath());
                        content = object.toString();
                        ChannelMessage message = new ChannelMessage(AppCore.getInstance().getUserId(), "", content);
                        message.setType("1");
                        // The message travels as JSON over the ChannelManager connection, carrying
                        // the current user id as sender.
                        ChannelManager.getInstance(MusicMainActivity.this).sendMessage(message.toJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (cmd.equals("下载")) {
                    String url = track.getDownloadUrl();
                    // The target is the same music folder that loadLocalMusic scans, so a finished
                    // mp3 appears in the local list the next time it is loaded.
                    String localPath = new StoragePathResolver(context).getFilePath("music") + File.separator + track.getFileName();

                    // The task is registered and the task list opened before the downloader is
                    // built, so the progress and length callbacks below always have a task to
                    // update.
                    final DownloadTask task = TaskManager.getInstance().addTaskWithDesc(track.getFileName(), track.getFileName(), FileUtil.formatFileSize(track.getFileSize()));

                    task.setLargeIconPath(localPath);
                    task.setIconResId(R.drawable.music_cd_alpha);
                    task.setSiteIconResId(R.drawable.mp_play);
                    TaskManager.openTaskList(context);

                    new FileDownloader(url, localPath, new DownloadListener.ProgressListener() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onProgress(int progress) {
                            task.updateDownloaded(progress);
                        }

                        @Override
                        public void onLength(int length) {
                            task.setTotalSize(length);
                        }
                    });

                } else if (cmd.equals("删除")) {
                    // Deletion waits for confirmation and only removes the file from disk; the
                    // list is not reloaded here, so the row stays until loadLocalMusic runs again.
                    new AlertDialog.Builder(context).setTitle("提示").setMessage("确认删除文件：" + track.getFileName()).setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new File(track.getPath()).delete();
                        }
                    }).setNegativeButton("取消", null).create().show();
                }
            }
        });
        b.create().show();
    }

    /**
     * Replaces the shared lists with the contents of a remote folder. The adapter is notified
     * after the clear, so the list shows no stale rows, and it is refilled in showFiles once the
     * asynchronous listing arrives.
     */
    private void openFolder(String path) {
        musicItems.clear();
        remoteFiles.clear();
        adapter.notifyDataSetChanged();

        // The root gets no parent entry. For any other path the parent is the text before the last
        // "/", e.g. "/apps/AnimeMusic/music/ost" gives "/apps/AnimeMusic/music", and the entry is
        // added first so it becomes the top row.
        if (!path.equals("/apps/AnimeMusic/music")) {
            String fatherPath = path.substring(0, path.lastIndexOf("/"));
            PCS_File upFolder = new PCS_File("上一级", fatherPath, true);
            remoteFiles.add(upFolder);
        }

        pcs.FileList(path, new PCS.OnFileListListener() {
            @Override
            public void OnFileList(List<PCS_File> list) {
                // An empty listing only shows a toast; the up-folder entry is still shown so the
                // user can leave the folder.
                if (list.size() == 0) {
                    UiUtil.showToast(context, "连接音乐服务器异常");
                }
                // Appended after the up-folder entry; showFiles then appends the matching entries
                // to the freshly cleared musicItems.
                remoteFiles.addAll(list);
                showFiles(remoteFiles);
            }
        });
    }

    /**
     * Shows the track name and formatted size inside the ringtone_info layout, with a single
     * dismiss button.
     */
    private void showDetails(CloudTrack track) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("详情");
        String message = "名称：" + track.getFileName() + "\r\n大小：" + FileUtil.formatFileSize(track.getFileSize());
        View view = ViewGroup.inflate(this, R.layout.ringtone_info, null);
        TextView text = (TextView) view.findViewById(R.id.ringtone_info);
        text.setText(message);
        b.setView(view);
        b.setPositiveButton("确定", null);
        b.create().show();
    }

    /**
     * The background is detached from the layout before its bitmap is recycled, so the view never
     * draws a recycled bitmap. The isRecycled checks stop a second recycle when the drawable and
     * backgroundBitmap hold the same bitmap. onDestroy swallows any exception thrown here,
     * including a failed cast.
     */
    private void releaseBackground() {
        BitmapDrawable bd = (BitmapDrawable) rootLayout.getBackground();
        rootLayout.setBackgroundResource(0);
        rootLayout.setBackgroundDrawable(null);
        if (null != bd) {
            bd.setCallback(null);
            Bitmap bitmap = bd.getBitmap();
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        if (null != backgroundBitmap) {
            if (!backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
                Logger.verbose(this, "bmpBg recycle");
            }
        }
        System.gc();
    }

    /**
     * Null and the already current instance (compared by reference) are ignored, so the title and
     * notification change only on a real switch; e.g. a null from player.next() leaves the screen
     * as it was.
     */
    private void setCurrentTrack(CloudTrack newItem) {
        if (newItem != null && this.currentItem != newItem) {
            this.currentItem = newItem;
            titleText.setText(newItem.getFileName());
            showNowPlayingNotice();
        }
    }

    /**
     * The order matters: initPlayer touches playButton, which initViews creates, and
     * loadLocalMusic needs both the adapter from initList and the player from initPlayer.
     */
    private void initialize() {
        // Initialize Views
        initViews();
        // Initialize List
        initList();
        // Initialize player
        initPlayer();
        // Load local music
        loadLocalMusic();
        // Check if anything new to play
        String newTrackPath = getIntent().getStringExtra("path");
        // The online list is fetched at start only when a track path was passed in;
        // loadOnlineMusic then plays that track.
        if (newTrackPath != null && !newTrackPath.equals("")) {
            loadOnlineMusic();
        }
        // Start background timer
        startIdleTimer();
    }

    /**
     * setCurrentTrack runs first because player.play is given currentItem, not the argument. The
     * placeholder time text stays until the player's first progress callback overwrites it.
     */
    private void playTrack(CloudTrack item) {
        setCurrentTrack(item);
        timeText.setText("正在链接服务器--- 00:00 / 00:00");
        player.play(currentItem);
        playButton.setBackgroundResource(R.drawable.mp_pause);
        StatLogger.reportMusic("listen", item.getFileName());
    }

    /**
     * Only entries that CloudTrack reports as mp3 are kept, in the order FileUtils.listSortedFiles
     * returns them; the player's playlist is replaced with the result.
     */
    private void loadLocalMusic() {
        musicItems.clear();
        File folder = new File(new StoragePathResolver(context).getFilePath("music"));
        List<File> fs = FileUtils.listSortedFiles(folder);
        for (int i = 0; i < fs.size(); i++) {
            File f = fs.get(i);
            CloudTrack item = new CloudTrack(f);
            if (item.isMp3()) {
                musicItems.add(item);
            }
        }
        player.setPlaylist(musicItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * PCS.init runs again on every call, including each tap of the online button; the root listing
     * and the passed-in track wait for its completion callback.
     */
    private void loadOnlineMusic() {
        PCS.init(new PCS.OnCompleteListener() {
            @Override
            public void OnComplete() {
                loadOnlineRoot();
                String newTrackPath = getIntent().getStringExtra("path");
                if (newTrackPath != null && !newTrackPath.equals("")) {
                    // The track passed in plays once; later switches to the online list keep
                    // what is playing.
                    getIntent().removeExtra("path");
                    CloudTrack newItem = new CloudTrack(newTrackPath);
                    playTrack(newItem);
                }
            }
        });
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.music_bg);
        // Tapping the background brings back a list the idle timer has hidden.
        findViewById(R.id.music_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
        prevButton = (Button) findViewById(R.id.btnMusicPrevious);
        prevButton.setBackgroundResource(R.drawable.mp_previous);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player chooses the previous track itself; only the returned track is
                // mirrored in the title and notification.
                CloudTrack item = player.previous();
                setCurrentTrack(item);
            }
        });
        playButton = (ImageButton) findViewById(R.id.btnMusicPlayStop);
        playButton.setBackgroundResource(R.drawable.mp_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is set after the call, so it shows the action the next tap will take.
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setBackgroundResource(R.drawable.mp_play);
                } else {
                    player.resume();
                    playButton.setBackgroundResource(R.drawable.mp_pause);
                }
            }
        });
        nextButton = (Button) findViewById(R.id.btnMusicNext);
        nextButton.setBackgroundResource(R.drawable.mp_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudTrack item = player.next();
                setCurrentTrack(item);
            }
        });
        titleText = (TextView) findViewById(R.id.tvMusicName);
        timeText = (TextView) findViewById(R.id.tvTime);
        seekBar = (SeekBar) findViewById(R.id.seekBarMusic);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label view is reused across drags, while a new FloatWindow is built at every
            // drag start.
            TextView textView = new TextView(MusicMainActivity.this);
            FloatWindow fw = null;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seeking happens only for user drags during playback; updateProgress's own
                // setProgress calls arrive with fromUser false and never seek.
                if (player != null && player.isPlaying()) {
                    if (fromUser) {
                        player.seekTo(progress);
                        String timeLabel = timeText.getText().toString();
                        // The label shows the time text before "/", which reflects the last
                        // progress callback, not the dragged position.
                        String txt = timeLabel.substring(0, timeLabel.indexOf("/"));
                        textView.setText(txt);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                textView.setPadding(64, 32, 64, 32);
                textView.setBackgroundColor(0xFF000000);
                textView.setTextColor(0xFF888888);
                textView.setTextSize(48);
                String timeLabel = timeText.getText().toString();
                String txt=timeLabel;
                if(timeLabel.indexOf("/")!=-1) {
                    txt = timeLabel.substring(0, timeLabel.indexOf("/"));
                }
                textView.setText(txt);
                fw = new FloatWindow(MusicMainActivity.this, textView);
                // Without overlay permission on Android M or later, the settings screen is opened;
                // the show below is still tried, and a failure is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                try {
                    fw.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    fw.hide();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        findViewById(R.id.music_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads local tracks into the shared list, replacing any remote rows.
                loadLocalMusic();
                showList();
            }
        });

        findViewById(R.id.music_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOnlineMusic();
                showList();
            }
        });
    }

    private void initList() {
        listContainer = (LinearLayout) findViewById(R.id.music_list_container);
        folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_white_48dp);
        cdIcon = BitmapFactory.decodeResource(getResources(), R.drawable.music_cd_alpha);
        listView = (ListView) findViewById(R.id.musicplayer_musiclist);
        adapter = new MusicAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight into musicItems because the adapter's count is that
                // list's size.
                final CloudTrack item = musicItems.get(position);
                // Playable tracks play, directories open as remote folders, and any other entry (a
                // remote file) is also handed to playTrack.
                if (item.getPlayable()) {
                    playTrack(item);
                } else if (item.isDirectory()) {
                    // Open the online folder
                    openFolder(item.getPath());
                } else {
                    playTrack(item);
                }
            }
        });
        // Any touch on the list keeps it visible when it has rows and records the time that delays
        // the auto-hide; returning false lets scrolling and clicks proceed.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (musicItems.size() > 0)
                    showList();
                lastTouchTime = System.currentTimeMillis();
                return false;
            }
        });
    }

    private void initPlayer() {
        // The player is a singleton, so playback survives this activity. Its listener is replaced
        // here so callbacks reach this instance's views, and the icon and title are restored for a
        // track already playing.
        player = MusicPlayer.getInstance();
        if (player.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.mp_pause);
        }
        player.setListener(new MusicPlayer.PlaybackListener() {
            @Override
            public void onBuffering(int buffering) {
                seekBar.setSecondaryProgress(buffering);
            }

            @Override
            public void onProgress(int currentPosition, int duration) {
                updateProgress(currentPosition, duration);
            }
        });
        setCurrentTrack(player.getCurrentTrack());
        if (player.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.mp_pause);
        }
    }

    /**
     * The first call fetches the root. Later calls rebuild rows from the cached remoteFiles, which
     * is the last folder opened, not necessarily the root; musicItems is cleared first because
     * showFiles only appends.
     */
    private void loadOnlineRoot() {
        if (remoteFiles.size() == 0) {
            openFolder("/apps/AnimeMusic/music");
        } else {
            musicItems.clear();
            showFiles(remoteFiles);
        }
    }

    /**
     * Each trigger loads a new background and logs total, max and free heap. One background is
     * loaded at once, and lastTouchTime is reset so the list stays visible for the first 10
     * seconds.
     */
    private void startIdleTimer() {
        idleTimer = new TimedTrigger(7000);
        idleTimer.setCallback(new TimedTrigger.Callback() {
            @Override
            public void onTrigger(TimedTrigger trigger) {
                loadRandomBackground();
                Logger.verbose(this, FileUtil.formatFileSize(Runtime.getRuntime().totalMemory()));
                Logger.verbose(this, FileUtil.formatFileSize(Runtime.getRuntime().maxMemory()));
                Logger.verbose(this, FileUtil.formatFileSize(Runtime.getRuntime().freeMemory()));
            }
        });
        lastTouchTime = System.currentTimeMillis();
        loadRandomBackground();
    }

    private void showList() {
        listContainer.setVisibility(View.VISIBLE);
    }

    private void hideList() {
        listContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * One random entry is picked from the folder, e.g. nextInt(5) yields 0 to 4 for five files.
     * Anything not ending in ".jpg" or ".png" skips this round without another pick, and an empty
     * or missing folder returns at once.
     */
    private void loadRandomBackground() {
        File folder = new File(new StoragePathResolver(this).getBasePath() + "/pixiv");
        File[] files = folder.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        Random rand = new Random();
        String randomPath = files[rand.nextInt(files.length)].getPath();
        if (randomPath.endsWith(".jpg") || randomPath.endsWith(".png")) {
            backgroundBitmap = BitmapCache.loadBitmap(randomPath);
            if (null != backgroundBitmap) {
                // 10s 内无操作界面会被自动隐藏
                if (System.currentTimeMillis() - lastTouchTime > 10 * 1000)
                    hideList();
                BitmapDrawable bd = new BitmapDrawable(getResources(), backgroundBitmap);
                //noinspection deprecation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootLayout.setBackground(bd);
                } else {
                    rootLayout.setBackgroundDrawable(bd);
                }
            }
        }
    }

    /**
     * A single notification item tagged "mp" is reused: its text is updated if it exists,
     * otherwise it is created with a click that opens this activity. Any exception is only
     * printed.
     */
    private void showNowPlayingNotice() {
        try {
            notice = NotificationCenter.getInstance().findItem("mp");
            if (notice != null) {
                notice.setText("正在播放：" + currentItem.getFileName());
            } else {
                notice = NotificationCenter.getInstance().addItem("正在播放：" + currentItem.getFileName(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(NotificationCenter.getInstance().getContext(), MusicMainActivity.class);
                        startActivity(intent);
                    }
                });
                notice.setTag("mp");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends rather than replaces, keeping directories and mp3 files, then hands the combined
     * list to the player as its playlist; the up-folder entry is built as a directory, so it is
     * always kept.
     */
    protected void showFiles(List<PCS_File> files) {
        for (int i = 0; i < files.size(); i++) {
            PCS_File f = files.get(i);
            CloudTrack item = new CloudTrack(f);
            if (item.isDirectory() || item.isMp3()) {
                musicItems.add(item);
            }
        }
        player.setPlaylist(musicItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void finalize() throws Throwable {
        Logger.verbose(this, "Finalize");
        super.finalize();
    }

    /**
     * finish and the transition come before super, which handles the back press in turn.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.main_activity_open, R.anim.music_player_close);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player_main);
        // Initialize
        initialize();
    }

    /**
     * The timer is stopped and the background released, with any failure ignored; the player
     * singleton and both static lists are left intact.
     */
    @Override
    protected void onDestroy() {
        idleTimer.stop();
        try {
            releaseBackground();
        } catch (Exception ignore) {
        }
        Logger.verbose(this, "onDestroy");
        super.onDestroy();
    }

    /**
     * Rows read straight from musicItems; getItem returns null, so the click handlers index
     * musicItems themselves.
     */
    private class MusicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return musicItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final CloudTrack track = musicItems.get(position);
            // A new row is inflated only when no recycled view is offered; otherwise the holder
            // stored in its tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ViewGroup.inflate(MusicMainActivity.this, R.layout.music_list_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.music_icon);
                holder.name = (TextView) convertView.findViewById(R.id.music_name);
                holder.desc = (TextView) convertView.findViewById(R.id.music_desc);
                holder.opButton = (ImageButton) convertView.findViewById(R.id.music_btn_op);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Directories get the folder icon and a hidden menu button; everything else gets the
            // CD icon and a menu listener, which is set again on each bind because a recycled row
            // still holds its previous track's listener.
            if (track != null && track.isDirectory()) {
                holder.icon.setImageBitmap(folderIcon);
                holder.opButton.setVisibility(View.INVISIBLE);
            } else {
                holder.icon.setImageBitmap(cdIcon);
                holder.opButton.setVisibility(View.VISIBLE);
                holder.opButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemMenu(track);
                    }
                });
            }
            holder.name.setText(track.getFileName());
            holder.desc.setText("");
            return convertView;
        }

        class ViewHolder {
            public ImageView icon = null;
            public TextView name = null;
            public TextView desc = null;
            public ImageButton opButton = null;
        }
    }
}
