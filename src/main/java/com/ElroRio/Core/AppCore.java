/*
 * Holds app-wide state for the single AppCore instance: the application context, the current
 * activity, the home panel and the storage resolver. It also sets up the feature tiles, point
 * notifications, feedback, error upload and exit handling. attachActivity is the entry point from
 * an activity: it records the activity, runs initServices, registers the tiles and subscribes to
 * point messages. Later getters such as getContext, getUserId and getAnimeDbPanel read what
 * initServices stored. CoreService calls initServices on its own, so the context fields can be set
 * without any activity, and ServerUrls builds the backend endpoints used for reporting and
 * feedback.
 */
package com.ElroRio.Core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.ElroRio.Core.manager.AdManager;
import com.ElroRio.Core.manager.ChannelManager;
import com.ElroRio.Core.manager.Permission;
import com.ElroRio.Core.manager.PreferencesHelper;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.DB.UserProfile;
import com.ElroRio.ImageSearch.IQDBActivity;
import com.ElroRio.ImageSearch.SaucenaoActivity;
import com.ElroRio.Option.StartViewUtil;
import com.ElroRio.Option.StartViewUtil.StartViewListener;
import com.ElroRio.WebSocket.ChannelMessage;
import com.ElroRio.animedb.HomeView;
import com.ElroRio.animedb.R;
import com.ElroRio.animepic.AnimePicturesProvider;
import com.ElroRio.animepic.EShuushuuProvider;
import com.ElroRio.animepic.KonachanProvider;
import com.ElroRio.animepic.SankakuActivity;
import com.ElroRio.animepic.YandeProvider;
import com.ElroRio.animepic.ZerochanProvider;
import com.ElroRio.booru.BooruDataProvider;
import com.ElroRio.booru.DanbooruSite;
import com.ElroRio.booru.KonachanSite;
import com.ElroRio.booru.LolibooruSite;
import com.ElroRio.booru.SafebooruSite;
import com.ElroRio.download.TaskDao;
import com.ElroRio.extend.BangumiView;
import com.ElroRio.extend.RingtonesListActivity;
import com.ElroRio.net.SyncHttpClient;
import com.ElroRio.imageviewer.ImagesGridPage;
import com.ElroRio.mediaplayer.MusicMainActivity;
import com.ElroRio.mediaplayer.MusicPlayer;
import com.ElroRio.unit.ExtendButtonItem;
import com.ElroRio.unit.ExtendItem;
import com.ElroRio.unit.ExtendItem.ExtendItemListener;
import com.ElroRio.unit.ExtendManager;
import com.ElroRio.user.UserApi;
import com.ElroRio.util.Logger;
import com.ElroRio.util.StartupTimer;
import com.ElroRio.util.UiUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 核心管理器 单例
 */
public class AppCore {

    /**
     * Created by getInstance on its first call. The constructor is private, so getInstance is the
     * only way to obtain it.
     */
    private static AppCore instance = null;
    private Context appContext = null;
    private StoragePathResolver storageManager = null;
    /**
     * Set only by attachActivity. It stays null when AppCore is used only from CoreService, yet
     * showExitDialog, showQuickStart and the HomeView constructor all read it.
     */
    private Activity currentActivity = null;
    /**
     * Built only in initServices, and getAnimeDbPanel dereferences it, so that getter needs
     * initServices to have run first.
     */
    private HomeView animeDbPanel = null;
    /**
     * Time in milliseconds of the previous back press handled while music was not playing. It
     * starts at 0, so the first press lands in the toast branch.
     */
    private long lastBackPressTime = 0;

    private AppCore() {

    }

    /**
     * Creates the instance on the first call with a plain null check and returns that same object
     * on every later call.
     */
    public static AppCore getInstance() {
        if (instance == null)
            instance = new AppCore();
        return instance;
    }

    /**
     * Builds a fresh UserApi on every call; getUserDb, getUserId and the points listener each go
     * through here rather than holding one.
     */
    public static UserApi getUserInfo(Context context) {
        return new UserApi(context);
    }

    /**
     * Creates one ExtendButtonItem per feature tile, keyed by the string id in its first argument,
     * with a click listener that opens the matching page or activity. The context must be an
     * Activity, because the music player listener casts it to call overridePendingTransition;
     * attachActivity passes its activity for this reason. Most image-board tiles share one
     * pattern: build a data provider for the site, open an ImagesGridPage bound to the clicked
     * item, attach the provider, set the item scale, then show it.
     */
    private void registerSites(final Context context) {

        //番组表

        new ExtendButtonItem("bangumi", "番组表", R.drawable.unit_bangumi_128).setListener(new ExtendItemListener() {
            @Override
            public void onItemClick(ExtendItem item) {
                new BangumiView(context).show();
            }
        });
        //音乐播放器
        new ExtendButtonItem("muscilayer", "音乐播放器", R.drawable.mp_play).setListener(new ExtendItemListener() {
            @Override
            public void onItemClick(ExtendItem item) {
                Intent it = new Intent(context, MusicMainActivity.class);
                context.startActivity(it);
                ((Activity) context)
                        .overridePendingTransition(R.anim.music_player_open, R.anim.main_activity_close);
            }
        });
        //最萌铃音
        new ExtendButtonItem("ringtone", "最萌铃音", R.drawable.unit_ring)
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        Intent intent = new Intent(context, RingtonesListActivity.class);
                        context.startActivity(intent);
                    }
                });
        //AnimeNfo电台
        new ExtendButtonItem("animenfo", "AnimeNfo电台", R.drawable.unit_animenfo)
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        // Acts as a toggle. If the player is already playing this same stream it
                        // is paused; otherwise the stream starts and a radio stat is reported.
                        // Tapping twice therefore plays, then pauses.
                        MusicPlayer player = MusicPlayer.getInstance();
                        if (MusicPlayer.getInstance().isPlaying()
                                && MusicPlayer.getInstance().getCurrentUrl()
                                .equals("http://69.60.255.236:8000"))
                            MusicPlayer.getInstance().pause();
                        else {
                            player.playUrl("http://69.60.255.236:8000");
                            StatLogger.reportRadio();
                        }
                    }
                });
        //konachan
        ExtendButtonItem extendButtonItem = new ExtendButtonItem("konachan", "konachan站", R.drawable.logo_konachan_96);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        // Unlike the other image tiles, this page is shown before its provider is
                        // attached, and it sets a single-column span instead of an item scale.
                        KonachanProvider provider = new KonachanProvider(context);
                        provider.setRatingFilter(1);
                        ImagesGridPage imagesGridPage = new ImagesGridPage(context, item);
                        imagesGridPage.show();
                        imagesGridPage.setDataProvider(provider);
                        imagesGridPage.setSpanCount(1);
                    }
                });
        //konachan'
        extendButtonItem = new ExtendButtonItem("konachan_2", "konachan'", R.drawable.logo_konachan_96);
        extendButtonItem.setBanner(R.drawable.banner_konachan);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        // This second Konachan tile uses the generic BooruDataProvider with a
                        // KonachanSite rather than KonachanProvider, so the same site is reachable
                        // through both provider paths.
                        BooruDataProvider dataProvider = new BooruDataProvider(new KonachanSite());
                        ImagesGridPage imagesGridPage = new ImagesGridPage(context, item);
                        imagesGridPage.setDataProvider(dataProvider);
                        imagesGridPage.setItemScale(1.0f);
                        imagesGridPage.show();
                    }
                });
        //yande
        extendButtonItem = new ExtendButtonItem("yande", "yande站", R.drawable.logo_yande_64);
        extendButtonItem.setBanner(R.drawable.banner_yande);
        // Links the tile to a value from Permission.UnitPermission. Bangumi, music, ringtone,
        // radio, both Konachan tiles, saucenao, iqdb and sankaku get no permission set here.
        extendButtonItem.setPermission(Permission.UnitPermission.YANDE);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        YandeProvider yandeProvider = new YandeProvider(context);
                        ImagesGridPage imagesGridPage = new ImagesGridPage(context, item);
                        imagesGridPage.setDataProvider(yandeProvider);
                        imagesGridPage.setItemScale(1.0f);
                        imagesGridPage.show();
                    }
                });
        //saucenao 以图搜图
        extendButtonItem = new ExtendButtonItem("saucenao", "saucenao检索", R.drawable.favicon_saucenao);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        Intent intent = new Intent(context, SaucenaoActivity.class);
                        context.startActivity(intent);
                    }
                });
        ExtendManager.getInstance().register(extendButtonItem);
        //iqdb 以图搜图
        extendButtonItem = new ExtendButtonItem("iqdb", "iqdb检索", R.drawable.favicon_iqdb_48);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        Intent intent = new Intent(context, IQDBActivity.class);
                        context.startActivity(intent);
                    }
                });
        ExtendManager.getInstance().register(extendButtonItem);
        //danbooru
        extendButtonItem = new ExtendButtonItem("danbooru", "danbooru站", R.drawable.unit_danbooru);
        extendButtonItem.setPermission(Permission.UnitPermission.DANBOORU);
        // Only danbooru and safebooru are marked featured in this method.
        extendButtonItem.setFeatured(true);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        BooruDataProvider dataProvider = new BooruDataProvider(new DanbooruSite());
                        ImagesGridPage imagesGridPage = new ImagesGridPage(context, item);
                        imagesGridPage.setDataProvider(dataProvider);
                        imagesGridPage.setItemScale(1.0f);
                        imagesGridPage.show();
                    }
                });
        //safebooru
        extendButtonItem = new ExtendButtonItem("safebooru", "safebooru", R.drawable.unit_safebooru);
        extendButtonItem.setPermission(Permission.UnitPermission.SAFEBOORU);
        extendButtonItem.setFeatured(true);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        BooruDataProvider dataProvider = new BooruDataProvider(new SafebooruSite());
                        ImagesGridPage imagesGridPage = new ImagesGridPage(context, item);
                        imagesGridPage.setDataProvider(dataProvider);
                        imagesGridPage.setItemScale(1.0f);
                        imagesGridPage.show();
                    }
                });
        //eshuushuu
        extendButtonItem = new ExtendButtonItem("eshuushuu", "eshuushuu", R.drawable.logo_eshunshun_96);
        extendButtonItem.setBanner(R.drawable.banner_eshunshun);
        extendButtonItem.setPermission(Permission.UnitPermission.ESHUUSHUU);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        EShuushuuProvider eshuushuuProvider = new EShuushuuProvider();
                        ImagesGridPage imagesGridPage = new ImagesGridPage(context, item);
                        imagesGridPage.setDataProvider(eshuushuuProvider);
                        imagesGridPage.setItemScale(1.0f);
                        imagesGridPage.show();
                    }
                });
        //zerochan
        extendButtonItem = new ExtendButtonItem("zerochan", "zerochan", R.drawable.logo_zerochan_96);
        extendButtonItem.setBanner(R.drawable.banner_zerochan_512x100);
        extendButtonItem.setPermission(Permission.UnitPermission.ZEROCHAN);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        ZerochanProvider zerochanProvider = new ZerochanProvider();
                        ImagesGridPage imagesGridPage = new ImagesGridPage(context, item);
                        imagesGridPage.setDataProvider(zerochanProvider);
                        imagesGridPage.setItemScale(1.0f);
                        imagesGridPage.show();
                    }
                });
        //animepictures
        extendButtonItem = new ExtendButtonItem("animepictures", "animepictures", R.drawable.favicon_animepictures);
        extendButtonItem.setPermission(Permission.UnitPermission.ANIMEPICTURES);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        AnimePicturesProvider provider = new AnimePicturesProvider();
                        ImagesGridPage imagesGridPage = new ImagesGridPage(context, item);
                        imagesGridPage.setDataProvider(provider);
                        imagesGridPage.setItemScale(1.0f);
                        imagesGridPage.show();
                    }
                });
        //lolibooru
        extendButtonItem = new ExtendButtonItem("lolibooru", "lolibooru", R.drawable.logo_lolibooru);
        extendButtonItem.setBanner(R.drawable.banner_lolibooru_small);
        extendButtonItem.setPermission(Permission.UnitPermission.LOLIBOORU);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        BooruDataProvider dataProvider = new BooruDataProvider(new LolibooruSite());
                        ImagesGridPage imagesGridPage = new ImagesGridPage(context, item);
                        imagesGridPage.setDataProvider(dataProvider);
                        imagesGridPage.setItemScale(1.0f);
                        imagesGridPage.show();
                    }
                });
        //sankaku站
        extendButtonItem = new ExtendButtonItem("sankaku", "sankaku站", R.drawable.logo_sankaku);
        extendButtonItem.setBanner(R.drawable.banner_sankaku_alpha);
        extendButtonItem
                .setListener(new ExtendItemListener() {
                    @Override
                    public void onItemClick(ExtendItem item) {
                        // Sankaku opens its own activity instead of an ImagesGridPage, so no data
                        // provider is built here.
                        context.startActivity(new Intent(context, SankakuActivity.class));
                    }
                });
    }

    /**
     * Completion hook for sendFeedback, which calls onDone from the reporter's response callback
     * whatever the response contains.
     */
    public interface TaskCallback {
        void onDone();
    }

    /**
     * The order matters. currentActivity is set first because initServices builds HomeView from
     * getActivity(). initServices then stores the application context that requestPoints needs for
     * ChannelManager. registerSites receives the activity itself because one of its listeners
     * casts its context to Activity.
     */
    public void attachActivity(Activity activity) {
        new StartupTimer(this.getClass());
        currentActivity = activity;
        initServices(activity);
        AdManager.init(activity);
        registerSites(activity);
        requestPoints();
    }

    /**
     * Subscribes to ChannelManager messages on the channel named "3", where msg is parsed as a
     * signed integer change in points.
     */
    private void requestPoints() {
        ChannelManager channelManager = ChannelManager.getInstance(this.getContext());
        channelManager.addListener(channelManager.new ChannelListener("3") {
            @Override
            public void onChannelMessage(ChannelMessage message) {
                Logger.verbose(message, message.msg);
                try {
                    String raw = message.msg;
                    // The plus sign is added for display only: "20" is shown as +20 and "-5" stays
                    // -5. The parse below still uses the original message text.
                    if (!raw.startsWith("-")) {
                        raw = "+" + raw;
                    }
                    Toast.makeText(AppCore.this.getContext(), "民萌积分" + raw + "宅", Toast.LENGTH_LONG).show();
                    // A non-numeric msg throws here after the toast has already been shown, and
                    // the catch drops the exception, so such a message only produces a toast.
                    int points = Integer.valueOf(message.msg);
                    // Only gains are applied. With a balance of 100, "20" sets it to 120 and calls
                    // save(), while "-5" is toasted but leaves the balance at 100.
                    if (points > 0) {
                        AppCore.this.getUserDb().stats.balance = points + AppCore.this.getUserDb().stats.balance;
                        getUserInfo(AppCore.this.getContext()).save();
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    /**
     * 上报错误
     */
    public void reportException(String path) {
        // Uploads the file at path as one multipart field named "exception", with an empty
        // parameter map. An IOException is printed and not rethrown, so callers get no failure
        // signal.
        SyncHttpClient request = new SyncHttpClient();
        HashMap<String, String> params = new HashMap<>();
        Map<String, File> map = new HashMap<>();
        map.put("exception", new File(path));
        try {
            // Passing a leading slash is harmless because buildUrl strips it.
            String urlDest = ServerUrls.buildUrl("/User/Exception.php");
            request.upload(urlDest, params, map);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送反馈
     */
    public void sendFeedback(String title, String content, final TaskCallback callback) {
        // Targets the feedback endpoint with the current user id, which reads the profile through
        // a new UserApi and so needs the context that initServices sets.
        EventReporter reporter = new EventReporter(ServerUrls.feedbackUrl, this.getUserId(), "feedback");
        reporter.addContent("title", title);
        reporter.addContent("body", content);
        // callback must be non-null, since it is invoked on the response without a check.
        reporter.setResponseCallback(new EventReporter.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse res) {
                callback.onDone();
            }
        });
    }

    /**
     * 新手指引
     */
    public void showQuickStart() {
        // Uses the activity recorded by attachActivity, so this needs an attached activity and not
        // only the initialization that CoreService performs.
        StartViewUtil.launchStartView(AppCore.getInstance().getActivity(),
                new StartViewListener() {

                    @Override
                    public void onComplete() {
                        String quickstart = PreferencesHelper.getString(AppCore.getInstance().getContext(),
                                "quickstart");
                        if (quickstart != null && quickstart.equals("true")) {
                        }
                    }

                });
    }


    /**
     * 初始化各项服务
     */
    public void initServices(Context context) {
        // Stores the application context rather than the passed activity or service, so the
        // singleton does not keep either alive. getContext and getApplicationContext both return
        // this value.
        appContext = context.getApplicationContext();
        storageManager = new StoragePathResolver(appContext);

        // Both download DAOs are initialized here. CoreService.runStartupTasks calls
        // DownloadDao.init again, so that init runs more than once per process.
        com.ElroRio.downloader.DownloadDao.init(context);
        TaskDao.init(context);
        // getActivity() is whatever attachActivity stored; when CoreService is the caller this can
        // be null or an activity attached earlier.
        this.animeDbPanel = new HomeView(getActivity());

        new StartupTimer(this.getClass());
    }

    public Context getApplicationContext() {
        return appContext;
    }

    /**
     * While music plays, back opens the exit dialog instead of counting presses; otherwise two
     * presses less than 1000 ms apart end the process. For example, a press at t=5000 shows the
     * toast and records 5000. A press at 5600 gives 600 < 1000 and exits, while one at 6200 gives
     * 1200 and only shows the toast again.
     */
    public void handleBackPress(Context context) {
        if (MusicPlayer.getInstance().isPlaying()) {
            showExitDialog();
        } else {
            long time = System.currentTimeMillis();
            if ((time - lastBackPressTime) < 1000) {
                AdManager.resume(context);
                System.exit(0);
            } else {
                UiUtil.showToast(context, "再按一次返回键【退出】");
            }
            // Recorded after either outcome, so each press starts a new 1000 ms window measured
            // from itself.
            lastBackPressTime = time;
        }
    }

    public Context getContext() {
        return this.appContext;
    }

    public Activity getActivity() {
        return this.currentActivity;
    }

    /**
     * Throws NullPointerException if initServices has not run, since animeDbPanel is only built
     * there.
     */
    public View getAnimeDbPanel() {
        return this.animeDbPanel.getView();
    }

    /**
     * Reads the profile through a newly built UserApi on each call, so appContext must already
     * have been set by initServices.
     */
    public UserProfile getUserDb() {

        return getUserInfo(this.appContext).getProfile();
    }

    public String getUserId() {
        return getUserInfo(this.appContext).getProfile().uid;
    }

    /**
     * Java runs these static initializers in declaration order, so host must stay above baseUrl
     * and registerUrl. Every field below registerUrl reads the baseUrl that buildUrl has just
     * reassigned. Apart from registerUrl, each value is fixed at class initialization and does not
     * follow later changes to host.
     */
    public static class ServerUrls {

        public static String host = "";
        public static String baseUrl = "https://" + host + "backend.example/";
        public static String loginUrl = baseUrl + "User/Login.php";
        public static String registerUrl = buildUrl("User/Register.php");
        public static String feedbackUrl = baseUrl + "User/Feedback.php";
        public static String updateUrl = baseUrl + "User/Update.php";
        public static String logUrl = baseUrl + "User/Log.php";
        public static String cookieUrl = baseUrl + "Pixiv/Cookie.php";
        public static String reportUrl = baseUrl + "Pixiv/Report.php";


        /**
         * Drops every leading slash, rebuilds baseUrl from the current host, then appends the
         * path, so "/User/Exception.php" and "User/Exception.php" give the same URL. Unlike the
         * precomputed fields, results here reflect host at call time, and each call also reassigns
         * baseUrl.
         */
        public static String buildUrl(String url) {
            while (url.startsWith("/")) {
                url = url.substring(1);
            }
            baseUrl = "https://" + host + "backend.example/";
            return baseUrl + url;
        }
    }

    //退出
    public void showExitDialog() {
        // Builds the dialog on the activity stored by attachActivity, so an attached activity is
        // required.
        AlertDialog.Builder abd = new AlertDialog.Builder(getActivity());
        abd.setTitle("是否关闭播放器？");
        abd.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing ends the whole process, playback included.
                System.exit(0);
            }
        });
        abd.setNegativeButton("继续播放", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Continuing playback only finishes the activity, leaving the process and its
                // MusicPlayer singleton running.
                getActivity().finish();
            }
        });
        AlertDialog dialog = abd.create();
        dialog.show();
    }
}
