/*
 * Lets the user browse device storage, starting from a list of writable storage volumes and
 * opening folders one tap at a time. Every list change goes through the shared `files` list, which
 * the adapter reads each time it draws, followed by `notifyDataSetChanged`. `currentDir`,
 * `rootDir` and `navigationDepth` record where the user is. A back press, from the hardware key or
 * the toolbar arrow, moves `currentDir` to its parent and then shows the volumes again, reloads
 * the folder or finishes, depending on depth and `rootDir`. Tapping a non-folder opens a
 * `FileOperationDialog`, which reports a deletion back through `onFileDeleted` so the folder is
 * reloaded.
 */
package com.ElroRio.fileindex;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ElroRio.Core.manager.FileUtils;
import com.ElroRio.Core.manager.ThemeManager;
import com.ElroRio.animedb.R;
import com.ElroRio.util.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener, AdapterView.OnItemClickListener, FileOperationDialog.FileDeletedListener {
    static Bitmap folderIconBitmap = null;
    static Bitmap fileIconBitmap = null;
    static Bitmap defaultIconBitmap = null;
    /**
     * The adapter reads this list on every `getCount` and `getView`. `loadFileList` replaces the
     * reference while `showStorageRoots` clears and refills it, and both must call
     * `notifyDataSetChanged` afterwards.
     */
    List<File> files = new ArrayList<>();
    private ListView listView = null;
    private FileListAdapter adapter;
    private File rootDir = null;
    File currentDir = null;
    /**
     * Folder taps below the starting point: 0 at the volume list or at a folder opened by
     * `navigateTo`, and -1 once a back press is about to finish the activity.
     */
    private int navigationDepth = 0;
    Context activityContext = this;
    HorizontalScrollView scrollView = null;
    private TextView pathView = null;
    /**
     * `BitmapCache.sizeOf` counts bitmaps in bytes, so the limit is 1,048,576 bytes. For example,
     * a 96x96 bitmap at 4 bytes per pixel counts 36,864 bytes, so about 28 fit before the least
     * recently used one is evicted.
     */
    LruCache<String, Bitmap> thumbnailCache = new BitmapCache(
            this
            , (1024*1024));

    /**
     * Makes `target` a new starting point; the intent's directory URI and the home menu item both
     * open a folder this way.
     */
    private void navigateTo(File target) {
        setTitle(target.getName());
        currentDir = target;
        // Setting rootDir here stops onBackPressed from ever showing the storage list again, even
        // at depth 0. The depth counts from this folder again: backing up walks up the folders
        // tapped since, and the next back press leaves at depth -1.
        rootDir = target;
        navigationDepth = 0;
        updatePathDisplay(currentDir);
        loadFileList(target);
    }

    /**
     * The scroll is posted instead of run now, so it happens after the current message, once the
     * new path text can be measured.
     */
    private void updatePathDisplay(File target) {
        setTitle(target.getName());
        pathView.setText(target.getAbsolutePath());
        new Handler().post(new ScrollToEndTask(this));
    }

    /**
     * Only a file that still exists opens the operations dialog; a file deleted since the list was
     * loaded is ignored.
     */
    private void showFileOptions(final File target) {
        final String path = target.getAbsolutePath();
        if (target == null || !target.exists()) return;
        new FileOperationDialog(target, this).showOperations(this);
    }

    /**
     * The adapter keeps the activity rather than the list, so it sees the new list reference as
     * soon as this assignment is made.
     */
    final void loadFileList(File root) {
        files = FileUtils.listSortedFiles(root);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only volumes the app can write to are listed. If the reflective lookup failed, the array is
     * empty and so is the list.
     */
    private void showStorageRoots() {
        setTitle("存储");
        files.clear();
        String[] volumePaths = getStorageVolumePaths();
        for (int i = 0; i < volumePaths.length; i++)
        {
            File volumeRoot = new File(volumePaths[i]);
            if (volumeRoot.canWrite()) files.add(volumeRoot);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the empty array when the method lookup or the call throws one of the caught
     * exceptions, so the caller's loop simply runs zero times.
     */
    private String[] getStorageVolumePaths() {
        String[] paths = new String[0];
        StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumePaths is not public API, so it is called by reflection
            Method m = sm.getClass().getMethod("getVolumePaths");
            paths = (String[]) m.invoke(sm);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return paths;
    }

    protected void confirmDelete(final File target) {
        new FileOperationDialog(target, this).confirmDelete(this, target);
    }
    /**
     * Creates the file if it is absent and writes the bitmap as PNG. Failures to create or open
     * the file reach the caller as `IOException`, while flush and close failures are only logged.
     */
    public void saveBitmap(String filePath, Bitmap bitmap) throws IOException{
        File file = new File(filePath);
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        // Quality 100 is ignored by PNG, which is lossless. A file that cannot be opened has thrown
        // to the caller, so fos is open here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Worked example: from the volume list (depth 0, `rootDir` null), tap `/storage/emulated/0`
     * (depth 1), then `DCIM` (depth 2). Back reloads `/storage/emulated/0` at depth 1. Back again
     * gives depth 0 with `rootDir` still null, so the volumes are shown while `currentDir` has
     * become `/storage/emulated`. A third back gives depth -1 and finishes.
     */
    @Override
    public void onBackPressed() {
        // The decrement happens before the checks, so a back press at depth 0 reaches -1 and
        // leaves the activity.
        navigationDepth--;
        if (currentDir != null) {
            currentDir = currentDir.getParentFile();
            updatePathDisplay(currentDir);
        }
        if (navigationDepth == 0 && rootDir == null)
            showStorageRoots();
        else if(navigationDepth == -1)
            super.onBackPressed();
        else
            loadFileList(currentDir);
    }

    /**
     * The adapter is created and attached before `showStorageRoots`, which notifies it, and the
     * views are found before `navigateTo`, which writes to `pathView`. The layout animation is set
     * only when the intent carries data or a type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filebrowser);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        coordinatorLayout.setBackgroundColor(new ThemeManager().loadTheme(FileBrowserActivity.this).getShadowColorInt());
        coordinatorLayout.setStatusBarBackgroundColor(new ThemeManager().loadTheme(FileBrowserActivity.this).getShadowColorInt());
        findViewById(R.id.appbar).setBackgroundColor(new ThemeManager().loadTheme(activityContext).getPrimaryColorInt());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        toolbar.setBackgroundColor(new ThemeManager().loadTheme(activityContext).getPrimaryColorInt());
        scrollView = (HorizontalScrollView) findViewById(R.id.filebrowser_scroll);
        pathView = (TextView) findViewById(R.id.filebrowser_path);
        listView = (ListView) findViewById(R.id.filebrowser_listview);
        adapter = new FileListAdapter(this,this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        showStorageRoots();
        android.content.Intent intent = getIntent();
        Uri uri = intent.getData();
        String fileType = intent.getType();
        // A type without data keeps the storage list; only a directory URI opens that folder.
        if(uri != null || fileType != null )
        {
            File uriFile = uri == null ? null : new File(uri.getPath());
            if(uriFile!=null&&uriFile.isDirectory())
            {
                navigateTo(uriFile);
            }
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.music_player_open);
            LayoutAnimationController lac = new LayoutAnimationController(anim);
            // Each row starts 0.1 of the animation's duration after the previous one, in list
            // order.
            lac.setDelay(0.1f);
            lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
            listView.setLayoutAnimation(lac);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filebrowser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unlike `navigateTo`, a tap leaves `rootDir` unchanged, so backing out of folders entered
     * this way can end at the volume list again.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File target = files.get(position);
        if (target.isDirectory()) {
            currentDir = target;
            navigationDepth++;
            updatePathDisplay(currentDir);
            loadFileList(target);
        }
        else showFileOptions(target);
    }

    /**
     * Home opens the primary external storage directory as a new starting point. Other items are
     * still consumed with true, and any exception is logged and reported as not handled.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        try {
            switch (item.getItemId())
            {
                case R.id.action_filebrowser_home:
                    navigateTo(Environment.getExternalStorageDirectory());
                    break;
                default:
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The dialog passes the folder that held the deleted file, so the list is rebuilt from disk
     * without the removed entry.
     */
    @Override
    public void onFileDeleted(File directory) {
        loadFileList(directory);
    }

    /**
     * Thumbnails measured in bytes.
     */
    static class BitmapCache extends LruCache<String, Bitmap> {
        BitmapCache(Context context, int maxSize) {
            super(maxSize);
        }

        /**
         * Measures each entry by its pixel byte count, which makes the constructor's `maxSize` a
         * byte budget rather than an entry count.
         */
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    }

    /**
     * Scrolls the path strip to its right end so the deepest folder name stays visible when the
     * path is longer than the screen.
     */
    static class ScrollToEndTask implements Runnable {
        private final FileBrowserActivity activity;

        ScrollToEndTask(FileBrowserActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.scrollView.fullScroll(View.FOCUS_RIGHT);
        }
    }

    /**
     * Gives the toolbar arrow the same effect as the back key, including finishing the activity at
     * depth -1.
     */
    static class NavigationClickListener implements View.OnClickListener {
        private final FileBrowserActivity activity;

        NavigationClickListener(FileBrowserActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    }

    /**
     * Rows of the activity's current files: folder icon, image thumbnail or file icon, and name.
     */
    static class FileListAdapter extends BaseAdapter {
        private final Context context;
        private final FileBrowserActivity activity;

        FileListAdapter(Context context, FileBrowserActivity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.files.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses `convertView` when one is given. For files it looks up the thumbnail by absolute
         * path and decodes a 96x96 bitmap on a miss. Only successful decodes are cached, so a file
         * that is not an image is decoded again each time its row is drawn. Icon choice goes
         * folder, then thumbnail, then generic file icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = View.inflate(context, R.layout.filebrowser_item, null);
            File file = activity.files.get(position);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.filebrowser_item_icon);
            Bitmap thumb = null;
            if (!file.isDirectory()) {
                thumb = activity.thumbnailCache.get(file.getAbsolutePath());
                if (thumb == null) {
                    thumb = BitmapUtil.decodeScaledBitmap(file.getAbsolutePath(), 96, 96);
                    if (thumb != null)
                        activity.thumbnailCache.put(file.getAbsolutePath(), thumb);
                }
            }
            if (file.isDirectory())
                iconView.setImageResource(R.drawable.ic_folder_white_48dp);
            else if (thumb != null)
                iconView.setImageBitmap(thumb);
            else
                iconView.setImageResource(R.drawable.ic_file_white_48dp);
            ((TextView) convertView.findViewById(R.id.filebrowser_item_name)).setText(file.getName());
            return convertView;
        }
    }
}
