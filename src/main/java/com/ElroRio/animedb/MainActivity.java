/*
 * Hosts the main screen: a toolbar with search, a navigation drawer whose items open dialogs and
 * pages, and a content area that receives AppCore's panel. Start-up runs in stages. onCreate
 * builds the views, calls HostOverrides.addPixivHosts and requests runtime permissions. The
 * permission result calls initManagers, which attaches to AppCore and starts the version check,
 * the user-info load, the theme and a silent update check. The VersionChecker.StartCallback
 * methods place the panel, onSuccess fills the drawer header after login, and onThemeChanged
 * reapplies colors.
 */
package com.ElroRio.animedb;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.manager.AdManager;
import com.ElroRio.Core.manager.ChannelManager;
import com.ElroRio.Core.manager.PreferencesHelper;
import com.ElroRio.Core.manager.ThemeManager;
import com.ElroRio.Core.manager.UpdateManager;
import com.ElroRio.Core.manager.VersionChecker;
import com.ElroRio.DB.UserProfile;
import com.ElroRio.Option.AboutPage;
import com.ElroRio.Option.FeedbackList;
import com.ElroRio.Option.HelpActivity;
import com.ElroRio.Option.MessageList;
import com.ElroRio.Option.SettingsPage;
import com.ElroRio.Option.SituationPage;
import com.ElroRio.Option.SupportUsPage;
import com.ElroRio.extend.SearchPage;
import com.ElroRio.mediaplayer.FastBlur;
import com.ElroRio.unit.ExtendManager;
import com.ElroRio.net.HostOverrides;
import com.ElroRio.pixiv.BookmarkListDialog;
import com.ElroRio.pixiv.PixivRankingPage;
import com.ElroRio.pixiv.RankingDatePicker;
import com.ElroRio.user.DownloadTask;
import com.ElroRio.user.UserApi;
import com.ElroRio.util.Logger;
import com.ElroRio.util.PermissionUtil;
import com.ElroRio.util.TimedTrigger;
import com.ElroRio.util.UiUtil;

import java.io.File;

/**
 * Implements six callback interfaces, so this one instance receives drawer, permission, toolbar,
 * version, theme and login events.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressWarnings("WeakerAccess")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback, Toolbar.OnMenuItemClickListener, VersionChecker.StartCallback, ThemeManager.ThemeListener, UserApi.LoginCallback {
    /**
     * Holds this activity under the Context type for passing to pages, helpers and managers.
     */
    private Context context = this;
    private Toolbar toolbar = null;
    private NavigationView navigationView = null;
    private SearchView searchView = null;
    /**
     * searchView and searchListener stay null when the menu item yields no SearchView.
     */
    private SearchPage searchListener = null;
    private MenuItem searchMenuItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ignored) {
        }


        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_more_vert_white_24dp));

        setSupportActionBar(toolbar);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the drawer to the toolbar's navigation button; syncState sets the button
        // icon to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // Runs before the permission request, so it has already happened by the time initManagers
        // can start.
        HostOverrides.addPixivHosts();

        // Managers are not started here; initManagers runs only from the permission result, so
        // nothing it sets up exists until that callback arrives.
        requestPermissions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_main, menu);

        // The action view is looked up first through MenuItemCompat and then directly, each in its
        // own try, so either lookup path can supply the SearchView.
        searchMenuItem = menu.findItem(R.id.action_search);
        try {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        } catch (Exception ignored) {
        }
        try {
            if (searchView == null)
                searchView = (SearchView) searchMenuItem.getActionView();
        } catch (Exception ignored) {
        }

        // Without a SearchView, no SearchPage is built and nothing is added to the search_result
        // container.
        if (searchView != null) {
            searchListener = new SearchPage(context, searchView);
            searchView.setOnQueryTextListener(searchListener);

            LinearLayout pageContainer = (LinearLayout) findViewById(R.id.search_result);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The SearchPage both listens for query text and supplies the view placed in
            // search_result, filling its width with wrapped height.
            pageContainer.addView(searchListener.getView(), params);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        Logger.verbose(this, "onDestroy");

        // The ChannelManager for this context is torn down before the base onDestroy runs.
        ChannelManager.getInstance(context).destroy(context);
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Handle toolbar item clicks here.
        switch (menuItem.getItemId()) {
            case R.id.action_settings:
                new SettingsPage(context).show();
                break;
            case R.id.action_pixiv_more_ranking:
                // When getInstance returns null, no ranking page exists to show tabs on, and the
                // click does nothing.
                PixivRankingPage page = PixivRankingPage.getInstance();
                if (page != null)
                    page.showTabs();
                break;
            case R.id.action_pixiv_history_ranking:
                new RankingDatePicker().showDatePicker(context);
                break;
            case R.id.action_pixiv_illustor_ranking:
                new BookmarkListDialog(context, true).show();
                break;
            case R.id.action_login_signup:
                new UserApi(context).showLoginDialog();
                break;
            case R.id.action_situation:
                new SituationPage(context).show();
                break;
            case R.id.action_check_update:
                (new UpdateManager(context)).checkForUpdates();
                break;
        }

        // Returning false for every item, handled or not, reports the click as not consumed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings is reported handled here without any action; its page opens from
        // onMenuItemClick, which applyTheme registers as the toolbar's item listener.
        return item.getItemId() == R.id.action_settings ? true : super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Ids other than the seven listed do nothing, but the drawer below still closes.
        if (id == R.id.nav_message) {
            new MessageList(context).show();
        } else if (id == R.id.nav_bookmark) {
            new BookmarkListDialog(context).show();
        } else if (id == R.id.nav_setting) {
            new SettingsPage(context).show();
        } else if (id == R.id.nav_help) {
            Intent intent = new Intent(context, HelpActivity.class);
            context.startActivity(intent);
        } else if (id == R.id.nav_support_us) {
            new SupportUsPage(context).show();
        } else if (id == R.id.nav_feedback) {
            new FeedbackList(context).show();
        } else if (id == R.id.nav_about) {
            new AboutPage(context).show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Fills the drawer header with the profile's name, email, balance, type and avatar or theme
     * color; it is reached through onSuccess's post, so it runs on the UI thread.
     */
    private void updateUserHeader(final UserProfile userProfile) {
        final View view = findViewById(R.id.nav_header);
        // Before the header view exists, a 5000 ms timer reloads the user from AppCore and calls
        // onSuccess again, then stops itself.
        if (view == null) {
            // Header not inflated yet: retry once the timer fires
            final TimedTrigger trigger = new TimedTrigger(5000L);
            trigger.setCallback(new TimedTrigger.Callback() {
                @Override
                public void onTrigger(TimedTrigger sender) {
                    // Going through onSuccess repeats the AdManager tracking and posts
                    // updateUserHeader again with the profile AppCore now holds.
                    onSuccess(AppCore.getInstance().getUserDb());
                    Logger.verbose(this, "delay onLoginComplete");
                    // Stopping inside the callback limits this trigger to one firing; if the
                    // header is still missing, the next call creates a new trigger.
                    trigger.stop();
                }
            });
        } else {
            // findViewById on a view returns the view itself when the id matches, so this listener
            // covers the whole header and opens the login dialog.
            view.findViewById(R.id.nav_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new UserApi(context).showLoginDialog();
                }
            });

            TextView tv = (TextView) findViewById(R.id.user_name);
            if (tv != null) tv.setText(userProfile.name);
            tv = (TextView) findViewById(R.id.user_id);
            if (tv != null) tv.setText(userProfile.email);
            tv = (TextView) findViewById(R.id.user_balance);
            // Balance is shown only when stats.hasBalance is set; a balance of 30 displays as
            // "30宅".
            if (tv != null && userProfile.stats.hasBalance)
                tv.setText(userProfile.stats.balance + "宅");

            tv = (TextView) findViewById(R.id.user_type);
            // Only userType 1 and 2 change the label and background; any other value leaves the
            // layout's defaults in place.
            switch (userProfile.stats.userType) {
                case 1:
                    tv.setText("游客");
                    tv.setBackgroundResource(R.drawable.user_type_passerby);
                    break;
                case 2:
                    tv.setText("萌友 ");
                    tv.setBackgroundResource(R.drawable.user_type_moefriend);
                    break;
            }

            try {
                // hasBalance also picks the header background. With it, the avatar and its blurred
                // copy are loaded; without it, the theme's primary color is posted to run later on
                // the UI thread.
                if (userProfile.stats.hasBalance) {
                    loadUserAvatar(userProfile);
                } else {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            ThemeManager themeManager = new ThemeManager();
                            ThemeManager.Theme theme = themeManager.loadTheme(context);
                            view.setBackgroundColor(Color.parseColor(theme.primaryColor));
                        }
                    });

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * If the avatar file is missing, it is downloaded and this method calls itself again on
     * completion; that second call finds the file and decodes it. The decoded bitmap goes into the
     * avatar view, and a FastBlur copy goes into image_bg.
     */
    private void loadUserAvatar(final UserProfile userProfile) {
        File file = userProfile.getAvatarFile(context);
        Bitmap bitmap = null;
        if (file != null && !file.exists()) {
            new DownloadTask(userProfile.getAvatarUrl(context), file.getAbsolutePath(), new DownloadTask.DownloadCallback() {
                @Override
                public void onComplete() {
                    loadUserAvatar(userProfile);
                }
            }).start();
        } else {
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                try {
                    ImageView imageView = (ImageView) findViewById(R.id.nav_user_avatar);
                    imageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long start = System.currentTimeMillis();
                Bitmap blurredBitmap = FastBlur.blur(bitmap);
                // Logs the blur time in milliseconds as the current time minus the start time.
                Log.v("blur", "end-start=" + (System.currentTimeMillis() - start));
                if (blurredBitmap != null) {
                    ((ImageView) findViewById(R.id.image_bg)).setImageBitmap(blurredBitmap);
                }
            }
        }
    }

    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        }
        // Request code 1 is the code handlePermissionResult checks when the result comes back.
        PermissionUtil.requestPermissions(this, new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_TASKS,
                Manifest.permission.SET_WALLPAPER
        }, 1);
    }

    /**
     * The theme is applied once directly, then this activity is added as a listener, so later
     * changes arrive through onThemeChanged. checkVersion gets this activity as its StartCallback,
     * so the panel is added through onNormalStart, onFirstInstall or onUpdateStart.
     */
    private void initManagers() {
        AppCore.getInstance().attachActivity(MainActivity.this);
        VersionChecker checker = new VersionChecker(this);
        checker.checkVersion(this);
        new UserApi(MainActivity.this).setLoginCallback(this);
        new UserApi(context).loadUserInfo();

        ThemeManager.Theme theme = new ThemeManager().loadTheme(MainActivity.this);
        applyTheme(theme);
        new ThemeManager().addListener(this);

        UpdateManager updateManager = new UpdateManager(context);
        updateManager.checkUpdatesSilently();//检查更新

    }

    @TargetApi(Build.VERSION_CODES.M)
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            /**
             * 运行时权限适配
             */

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A code other than 1 is also passed to the base class, but the grant check and
                // initManagers below still run for it.
                if (1 != requestCode) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }

                // One denied permission shows the toast and returns before initManagers, so no
                // panel or user header is set up. An empty results array, as from an interrupted
                // request, passes the loop and counts as all granted.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        UiUtil.showToast(context,"权限不足，无法启动应用");
                        return;
                    }
                }
                initManagers();
            } else {
                // Below M, permissions are granted at install time, so managers start directly.
                initManagers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        try {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Back handling follows a fixed order: a non-empty search is cleared and collapsed,
            // otherwise an open drawer is closed, otherwise AppCore handles the press.
            if (searchView.getQuery().length() > 0) {
                searchView.onActionViewCollapsed();
            } else if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                AppCore.getInstance().handleBackPress(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onThemeChanged(ThemeManager.Theme theme) {
        Logger.verbose(this, theme.primaryColor);
        applyTheme(theme);
    }

    @Override
    public void onSuccess(final UserProfile userProfile) {
        // trackEvent runs on the calling thread; only the header update is posted to the
        // navigation view, so it runs on the UI thread whichever thread delivered the login.
        AdManager.trackEvent(context, AppCore.getInstance().getUserId());
        navigationView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    updateUserHeader(userProfile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onError(String msg) {

    }

    /**
     * The toolbar's item listener is set here, so toolbar clicks are handled only after the first
     * theme is applied. Color.parseColor needs strings such as #RRGGBB or a named color, and
     * throws IllegalArgumentException otherwise.
     */
    public void applyTheme(final ThemeManager.Theme theme) {
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setBackgroundColor(Color.parseColor(theme.primaryColor));
        int shadowColor = Color.parseColor(theme.shadowColor);
        // shadowColor tints the status bar and the coordinator background. The header takes
        // primaryColor in a posted runnable, and is skipped if it is not inflated yet.
        StatusBarTinter tinter = new StatusBarTinter(this);
        tinter.setStatusBarColor(shadowColor);
        CoordinatorLayout cLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        cLayout.setBackgroundColor(shadowColor);
        cLayout.setStatusBarBackgroundColor(shadowColor);
        final View header = findViewById(R.id.nav_header);
        if (header != null)
            header.post(new Runnable() {
                @Override
                public void run() {
                    header.setBackgroundColor(Color.parseColor(theme.primaryColor));
                }
            });
    }

    @Override
    public void onNormalStart() {
        ViewGroup layout = (ViewGroup) findViewById(R.id.content_view);
        // Adds AppCore's panel to content_view and then shows the quick start; onUpdateStart
        // reuses this path.
        layout.addView(AppCore.getInstance().getAnimeDbPanel());
        AppCore.getInstance().showQuickStart();
    }

    @Override
    public void onFirstInstall() {
        // A stored "true" is removed, the panel is added, and "true" is stored again; with null or
        // any other value, neither step runs. The read uses AppCore's context, the writes use this
        // activity, and first install shows no quick start.
        String code = PreferencesHelper.getString(AppCore.getInstance().getContext(), "quickstart");
        if (code != null && code.equals("true"))
            PreferencesHelper.removeKey(context, "quickstart");
        ViewGroup layout = (ViewGroup) findViewById(R.id.content_view);
        layout.addView(AppCore.getInstance().getAnimeDbPanel());
        if (code != null && code.equals("true"))
            PreferencesHelper.putString(context, "quickstart", "true");
    }

    @Override
    public void onUpdateStart() {
        // Extensions are initialized before the normal start path adds the panel.
        ExtendManager.getInstance().initialize();
        onNormalStart();
    }
}
