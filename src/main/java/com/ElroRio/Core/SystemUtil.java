/*
 * Collects device queries and system actions: screen metrics, OS and hardware strings, the device
 * id and the navigation bar height. It also sets a wallpaper or notification sound from a file
 * path and offers an image to other apps through a chooser dialog. Most methods are independent
 * static helpers; shareImage, an instance method, hands its query results to showAppChooser.
 * setRingtone chains a media store lookup or insert into a permission check before changing the
 * system setting. User-facing failures appear as toasts.
 */
package com.ElroRio.Core;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ElroRio.animedb.R;
import com.ElroRio.imageviewer.BitmapCache;
import com.ElroRio.util.Logger;
import com.ElroRio.util.PermissionUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class SystemUtil {
    public static int getSdkVersion(){
        return android.os.Build.VERSION.SDK_INT;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static DisplayMetrics getDisplayMetrics(Context context){
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            wm.getDefaultDisplay().getMetrics(dm);
        else{
            wm.getDefaultDisplay().getRealMetrics(dm);
        }

        return dm;
    }

    /**
     * A null bitmap from BitmapCache.loadBitmap shows a decode-failure toast, and an IOException
     * from WallpaperManager is only printed, so the caller gets no signal either way.
     */
    public static void setWallpaper(Context context,String path) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        Bitmap bitmap = BitmapCache.loadBitmap(path);
        if(bitmap == null){
            Toast.makeText(context.getApplicationContext(),"解码图片失败",Toast.LENGTH_SHORT).show();
        }
        else{
            try {
                wallpaperManager.setBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists each resolved activity with its icon and label; a tap sets that activity as the
     * explicit component of the given intent, starts it and closes the dialog. An empty list still
     * shows an empty dialog.
     */
    private void showAppChooser(final Context context, final List<ResolveInfo> apps, final Intent intent){
        ListView listView = new ListView(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("用途");
        builder.setView(listView);
        final AlertDialog dialog = builder.create();
        BaseAdapter adapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return apps.size();
            }

            @Override
            public Object getItem(int position)
            {
                return apps.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                ResolveInfo apInfo = apps.get(position);
                View view = View.inflate(context,R.layout.choose_app_item_image_use,null);
                ImageView image_icon = (ImageView) view.findViewById(R.id.activity_icon);
                TextView text_act_name = (TextView) view.findViewById(R.id.activity_name);
                image_icon.setImageDrawable(apInfo.loadIcon(context.getPackageManager()));
                text_act_name.setText(apInfo.loadLabel(context.getPackageManager()));
                return view;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ResolveInfo apInfo = apps.get(position);
                String pkg = apInfo.activityInfo.packageName;
                String cls = apInfo.activityInfo.name;
                ComponentName componentName = new ComponentName(pkg, cls);
                intent.setComponent(componentName);

                context.startActivity(intent);

                dialog.dismiss();

            }
        });
        dialog.show();
    }

    public static String getOsVersion(){
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * getDeviceId requires the phone-state permission; the SIM operator is only logged.
     */
    public static String getDeviceId(Context context){
        TelephonyManager ts=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        Logger.verbose("SimOperator",ts.getSimOperator());
        return ts.getDeviceId();
    }

    public static void setRingtone(final Context context,String path){
        File sdFile = new File(path);
        if (!sdFile.exists()) {
            Toast.makeText(context, "未找到文件！", Toast.LENGTH_SHORT).show();
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sdFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, sdFile.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // IS_NOTIFICATION marks the file as a notification sound, matching the
            // TYPE_NOTIFICATION default set below.
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

            Uri ringtoneUri;
            // Every row of the audio table for this path is scanned, and the _ID of the last row
            // whose DATA equals the file path is kept.
            Uri contentUri=MediaStore.Audio.Media.getContentUriForPath(sdFile.getAbsolutePath());
            String _id=new String();
            Cursor cursor=context.getContentResolver().query(contentUri, null, null, null, null);
            if(null!=cursor&&cursor.moveToFirst()) {
                cursor.moveToFirst();
                String dataPath;
                do {
                    dataPath=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    if(null!=dataPath&&dataPath.equals(sdFile.getPath())) {
                        _id=cursor.getString(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
            // No matching row means the file is new to the media store, so a row is inserted;
            // otherwise the id is appended to the table URI, so id 42 gives contentUri/42.
            if(TextUtils.isEmpty(_id)) {
                ringtoneUri = context.getContentResolver().insert(contentUri, values);
            }
            else
            {
                ringtoneUri=Uri.parse(contentUri.toString()+"/"+_id);
            }
            if(null==ringtoneUri) {
                Toast.makeText(context, "设置通知铃声失败！", Toast.LENGTH_SHORT).show();
            } else {
                // The existing or new row gets the same values; only after the write-settings
                // check passes is the default notification sound changed and played once as
                // confirmation.
                context.getContentResolver().update(ringtoneUri, values, null, null);
                PermissionUtil.checkWriteSettings(context, new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onAllowed() {
                        RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
                        Toast.makeText(context, "设置通知铃声成功！", Toast.LENGTH_SHORT).show();
                        android.media.Ringtone r= RingtoneManager.getRingtone(context, ringtoneUri);
                        r.play();
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(context, "设置通知铃声失败！没有权限。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // The height is looked up by name in the framework's resources; if that dimension is
        // missing or no navigation bar is shown, 0 is returned.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        return resourceId > 0 && hasNavigationBar(context) ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static String getBrand(){
        return android.os.Build.BRAND;
    }

    public static String getModel(){
        return android.os.Build.MODEL;
    }

    /**
     * Starts from the framework flag config_showNavigationBar, then lets the qemu.hw.mainkeys
     * property override it: "1" means hardware keys and no bar, "0" means a bar, and anything else
     * keeps the flag.
     */
    private static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavBar = id > 0 && resources.getBoolean(id);
        try {
            // SystemProperties is a hidden class, so it is reached by reflection; any failure is
            // logged as a warning and the resource flag stands.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavBar = true;
            }
        } catch (Exception e) {
            Log.w("HasNavigationBar", e);
        }
        return hasNavBar;
    }

    public void shareImage(Context context,String path){
        File sdFile = new File(path);
        Intent intent = new Intent();
        // ACTION_ATTACH_DATA asks other apps to attach the image somewhere, for example as a
        // wallpaper or contact photo; the file Uri goes in both the data and EXTRA_STREAM, with
        // read permission granted.
        intent.setAction(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(Uri.fromFile(sdFile), "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sdFile));
        intent.putExtra("mimeType", "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The matching activities feed both a log of their labels, one per line, and the app's own
        // chooser dialog, which starts the picked activity itself.
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        String s=new String();
        for(int i=0;i<list.size();i++)
        {
            s+=list.get(i).loadLabel(context.getPackageManager()).toString();
            s+="\r\n";
        }
        Logger.verbose("壁纸可以用于",s);
        showAppChooser(context,list,intent);
    }
}
