/*
 * Starts screens and services outside the main flow straight from their intents and checks what
 * each shows or does: the galgame screen and two other main activities, a video demo, a pay
 * activity, two image-list screens fed by the stub server, a notification listener and a
 * floating-view service. launch runs an activity through its full setup lifecycle. optionsMenu
 * fills a throwaway menu through onCreateOptionsMenu, so menu items can be checked without an
 * action bar.
 */
package com.ElroRio.animedb;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ElroRio.StubTestBase;
import com.ElroRio.gui.FloatViewService;
import com.ElroRio.mediaplayer.VideoSurfaceDemo;
import com.ElroRio.pixiv.PixivIllustorCollectView;
import com.ElroRio.pixiv.SankakuActivity;
import com.ElroRio.test.NotificationControler;
import com.bmob.pay.tool.PayActivity;
import com.bmob.pay.tool.PayCallback;
import com.obvatec.galgame.GalgameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens and services from other versions, each started by its intent as the host would. */
public class OtherScreensTest extends StubTestBase {
    /**
     * The Robolectric application, used as the context of the intents built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start, postCreate, resume and visible, so the returned activity has its
     * layout and any dialog it opens on start.
     */
    private static <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The PopupMenu serves only as a source of an empty Menu; onCreateOptionsMenu fills it as the
     * action bar would.
     */
    private static Menu optionsMenu(android.app.Activity activity) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void obvatecScreensShowTheirContent() throws Exception {
        GalgameActivity galgame = launch(GalgameActivity.class, new Intent(app, GalgameActivity.class));
        // The galgame screen shows a dialog on start that must be answered before its text
        // appears; the negative button is used and the looper idled so the first line is set.
        AlertDialog sound = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(sound.isShowing());
        sound.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView serifu = galgame.findViewById(R.id.galgame_serifu);
        assertEquals("现世犹如荒野", serifu.getText().toString());
        // A tap on the window advances the dialogue to the next line.
        galgame.findViewById(R.id.galgame_window).performClick();
        assertEquals("仅靠天真，只能成为待捕之物", serifu.getText().toString());

        // Both show the layout under the fixed ids their resource classes hold.
        for (Class<? extends android.app.Activity> type : new Class[]{com.obvatec.gui.MainActivity.class,
                com.obvatec.douban.MainActivity.class}) {
            android.app.Activity screen = launch(type, new Intent(app, type));
            assertTrue(screenTexts(screen).contains(app.getString(R.string.app_name)));
            assertNotNull(screen.findViewById(R.id.nav_view));
            assertNotNull(optionsMenu(screen).findItem(R.id.action_settings));
        }
    }

    @Test
    public void videoDemoPlaysItsFileAndPayAnswersUnpaid() throws Exception {
        // Every data source reports a 2000 ms length with no preparation delay, and the create
        // listener keeps the shadow of the player the demo makes, so its state can be read.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        final ShadowMediaPlayer[] video = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> video[0] = shadow);
        org.robolectric.android.controller.ActivityController<VideoSurfaceDemo> controller =
                Robolectric.buildActivity(VideoSurfaceDemo.class, new Intent(app, VideoSurfaceDemo.class)).setup();
        VideoSurfaceDemo demo = controller.get();
        // EMULATE makes calls made in the wrong state act as on a device, moving the player to its
        // error state instead of throwing.
        video[0].setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        String path = new com.ElroRio.Core.manager.StoragePathResolver(demo).getBasePath() + "/testvideo.mp4";
        assertEquals(DataSource.toDataSource(path), video[0].getDataSource());
        SurfaceView surface = demo.findViewById(R.id.video_surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // The fake surface holder never fires its callbacks itself, so they are called by
            // hand; playback is expected to start once the surface exists.
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, video[0].getState());
        // Back from the background the surface is made again; the playing video goes on.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
            callback.surfaceCreated(surface.getHolder());
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, video[0].getState());
        // Three seconds of looper time passes the end of the 2000 ms clip, after which the demo
        // finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(demo.isFinishing());
        // Destroying the activity must release the player, which leaves its shadow in END.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, video[0].getState());
        // Without its video file the demo closes at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new java.io.IOException("no file"));
        assertTrue(launch(VideoSurfaceDemo.class, new Intent(app, VideoSurfaceDemo.class)).isFinishing());

        // Without the Bmob pay app installed the order is answered as not paid.
        shadowOf(app).checkActivities(true);
        final String[] answer = new String[1];
        // Registered under the same order id that out_trade_no carries in the bundle's data; a
        // failure is recorded as its code and reason joined by a space.
        PayActivity.registerCallback(new PayCallback() {
            @Override public void onSuccess() { answer[0] = "paid"; }
            @Override public void onFailure(int code, String reason) { answer[0] = code + " " + reason; }
        }, "order-1");
        Bundle bmob = new Bundle();
        bmob.putString("data", "{\"out_trade_no\":\"order-1\"}");
        PayActivity pay = launch(PayActivity.class, new Intent(app, PayActivity.class).putExtra("bmob", bmob));
        assertEquals("-3 bmob pay plugin is no exits!", answer[0]);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void pixivScreensListTheStubsPostsAndIllustrators() throws Exception {
        SankakuActivity sankaku = launch(SankakuActivity.class, new Intent(app, SankakuActivity.class));
        final RecyclerView grid = sankaku.findViewById(R.id.recyclerView);
        // The grid fills once the stub server's reply arrives on a worker thread, so the test
        // polls the adapter's count.
        waitFor(() -> grid.getAdapter().getItemCount() > 0);

        Intent intent = new Intent(app, PixivIllustorCollectView.class).putExtra("illustor_id", "1001");
        PixivIllustorCollectView collect = launch(PixivIllustorCollectView.class, intent);
        final RecyclerView rows = collect.findViewById(R.id.collect_rv);
        waitFor(() -> rows.getChildCount() > 0);
        List<String> texts = texts(rows);
        // The batch comes once every profile has answered, whatever their order.
        assertTrue(texts.toString(), texts.contains("moonlit") && texts.contains("kaze"));
        // texts skips hidden views and empty texts, so the check covers only what is shown.
        assertFalse(texts.contains("星野ひかり"));
    }

    @Test
    public void notificationListenerAndFloatServiceStart() throws Exception {
        // Only onCreate is run; the posted notification is then handed to the listener directly.
        NotificationControler listener = Robolectric.buildService(NotificationControler.class).create().get();
        Notification n = new Notification.Builder(app, "c").setContentTitle("新番").setContentText("第1话").build();
        // Package, id 1, null tag, the built notification and this process's user; the listener is
        // expected to log this as package, then title and text joined by a colon.
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null, 0, 0, 0,
                n, Process.myUserHandle(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) logged |= item.msg.equals("com.example.chat 新番: 第1话");
        assertTrue(logged);

        // The app is started, and the overlay permission granted, before the service is created,
        // because the service's window views are checked right after create.
        startApp();
        ShadowSettings.setCanDrawOverlays(true);
        FloatViewService floatService = Robolectric.buildService(FloatViewService.class).create().get();
        assertEquals("FloatViewService", ShadowToast.getTextOfLatestToast());
        WindowManager wm = (WindowManager) floatService.getSystemService(Context.WINDOW_SERVICE);
        boolean shown = false;
        // The shadow window manager lists every view added to it; one TextView must carry the text
        // the service shows.
        for (android.view.View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) shown |= v instanceof TextView && ((TextView) v).getText().toString().equals("测试");
        assertTrue(shown);
    }
}
