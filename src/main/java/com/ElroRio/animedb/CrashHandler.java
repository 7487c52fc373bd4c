/*
 * Catches throwables that no thread handled, once init has run. It shows a toast and builds a
 * report from the package version, the Build fields and the full cause chain, which it writes to a
 * log file under the external cache. If a network is connected, it passes the value buildReport
 * returned to AppCore for upload, then kills the process after three seconds. The one shared
 * instance keeps the context and the previous default handler from init. handleException relies on
 * that stored context, and collectDeviceInfo must fill deviceInfo before buildReport reads it.
 */
package com.ElroRio.animedb;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.manager.VersionChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * CrashHandler实例
     */
    private static CrashHandler INSTANCE = new CrashHandler();

    /**
     * 程序的Context对象
     */
    private Context context;
    /**
     * 系统默认的UncaughtException处理类
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * 使用HashMap来保存设备信息和异常信息
     */
    private Map<String, String> deviceInfo = new HashMap<>();
    /**
     * 用于格式化日期,作为日志文件名的一部分
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());

    /**
     * 保证只有一个CrashHandler实例
     */
    private CrashHandler() {
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        // INSTANCE is created when the class loads, so every call returns the same handler, with
        // the same stored context and device map.
        return INSTANCE;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // The context is kept for the toast, the package lookup, the cache path and the network
        // check, so init must run before any crash reaches this handler.
        this.context = context;
        // The current default is read before the next line replaces it; in the other order this
        // handler would be saved as its own fallback.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable, and only then is the saved
        // handler used. Every other case, including a null throwable with no saved handler, goes
        // to the sleep-and-kill branch.
        if (!handleException(ex) && defaultHandler != null) {
            //如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // By now the report file has been written on this thread; the three-second pause
                // gives the toast thread and the upload thread time to run before the process
                // ends.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "error : ", e);
            }
            //退出程序
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成
     *
     * @param ex ：异常信息
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        //使用Toast来显示异常信息
        new Thread() {
            @Override
            public void run() {
                try {
                    // The toast is shown from a new thread that prepares its own Looper;
                    // Looper.loop then blocks that thread until the process is killed.
                    Looper.prepare();
                    Toast.makeText(context, "很抱歉，程序出现异常，即将退出。", Toast.LENGTH_LONG).show();
                    Looper.loop();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        }.start();
        //收集设备参数信息
        collectDeviceInfo(context);
        // buildReport runs on the crashing thread, so the file exists before the pause begins;
        // collectDeviceInfo must come first because buildReport only reads deviceInfo.
        final String report = buildReport(ex);

        //上传异常报告

        if (isNetworkAvailable(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // report holds the path returned by buildReport, not the report text, and is
                    // null when writing threw.
                    AppCore.getInstance().reportException(report);
                }
            }).start();
        }
        return true;
    }

    private String buildReport(Throwable ex) {
        //保存错误报告文件
        StringBuffer sb = new StringBuffer();
        // Each device entry becomes one key=value line; HashMap iteration order is unspecified, so
        // line order can differ between reports.
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();

        // ex's own trace already contains nested Caused by sections; this loop then prints each
        // cause again as its own full trace and logs it at debug level.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            Log.d("CrashHandler", cause.toString());
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        //保存文件
        String filePath;

        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            String fileName;
            String versionCode = "";
            String userId = "";
            String basePath = context.getExternalCacheDir() + "/crash/";

            // If getUserId throws, both parts stay empty; if only getVersionCode throws, only the
            // version part is empty.
            try {
                userId = AppCore.getInstance().getUserId();
                versionCode = new VersionChecker(context).getVersionCode();
            } catch (Throwable ignored) {
            }
            // With version code 42 and user id u1, the name ends in -42-u1.log.txt; with both
            // lookups failing it ends in --.log.txt.
            fileName = "crash-" + time + "-" + timestamp + "-" + versionCode + "-" + userId + ".log.txt";
            filePath = basePath + fileName;
            // The file is written only when external storage is mounted; otherwise nothing is
            // written but the built path is still returned.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dir = new File(basePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(filePath);
                fos.write(sb.toString().getBytes());
                fos.close();
            }
        } catch (Exception ignored) {
            Log.e("CrashHandler", "an error occured while writing file...", ignored);
            // Any exception while writing makes the result null, and handleException still hands
            // that null to the upload.
            return null;
        }
        return filePath;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true at the first entry whose state is CONNECTED; a null array or no connected
        // entry gives false.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        if (netInfo != null) {
            for (int i = 0; i < netInfo.length; i++) {
                if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 收集设备参数信息
     */
    public void collectDeviceInfo(Context context) {

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A null versionName is stored as the text "null"; versionCode is turned into its
                // decimal string, so 12 becomes "12".
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CrashHandler", "an error occured when collect package info", e);
        }
        // Every static field declared on Build, such as MODEL, is read with get(null). A field
        // whose value is null throws on toString, is logged, and stays out of the map. Later calls
        // overwrite entries by name and never clear the map.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                Log.d("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e("CrashHandler", "an error occured when collect crash info", e);
            }
        }
    }
}
