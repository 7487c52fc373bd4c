/*
 * Checks the server for a newer app version and walks the user through downloading and installing
 * it. checkForUpdates shows a progress dialog and reports errors, while checkUpdatesSilently skips
 * the check during an ignore period and drops errors. Both hand the installed version code to an
 * EventReporter and show an update dialog when the response succeeds. The dialog's buttons either
 * start downloadApk, which saves the APK to the cache directory and opens the installer when done,
 * or store a three-day ignore deadline that isUpdateIgnored reads.
 */
package com.ElroRio.Core.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.EventReporter;
import com.ElroRio.Core.StatLogger;
import com.ElroRio.Core.VersionInfo;
import com.ElroRio.animedb.R;
import com.ElroRio.downloader.DownloadListener;
import com.ElroRio.downloader.UrlUtils;
import com.ElroRio.net.FileDownloader;
import com.ElroRio.util.DateUtil;
import com.ElroRio.util.FileUris;
import com.ElroRio.util.FileUtil;
import com.ElroRio.util.Logger;
import com.ElroRio.util.UiUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateManager
{
    private Context context = null;

    /**
     * Set only by checkForUpdates; dismissProgress checks for null because the silent path never
     * creates it.
     */
    private ProgressDialog progressDialog = null;


    public UpdateManager(Context ctx)
    {
        context = ctx;
    }

    private void showUpdateDialog(VersionInfo info)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件更新");
        String text = "版本号：" + info.versionName + "\r\n";
        text += "版本大小：" + FileUtil.formatFileSize(info.versionSize) + "\r\n";
        String title = text + "版本描述：";
        final String desc = info.versionDesc;
        final String url = info.url;
        View view = ViewGroup.inflate(context, R.layout.update_info, null);
        TextView view_title = (TextView) view.findViewById(R.id.update_info_textView1);
        TextView view_desc = (TextView) view.findViewById(R.id.update_info_textView2);
        view_title.setText(title);
        view_desc.setText(desc);
        builder.setView(view);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Starts the download and returns at once; installation follows in the
                // downloader's onComplete.
                downloadApk(url);
                StatLogger.reportEvent("download");
            }
        });
        builder.setNegativeButton("返回", null);
        builder.setNeutralButton("忽略", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ignoreUpdateForThreeDays();
            }
        });
        builder.create().show();
    }

    private void requestUpdateInfo(String version, final UpdateCallback callback)
    {
        EventReporter reporter = new EventReporter(AppCore.ServerUrls.updateUrl, AppCore.getInstance().getUserId(), "update");
        reporter.addContent("version_code", version);
        reporter.setCallback(new EventReporter.ResponseCallback()
        {
            @Override
            public void onResponse(ApiResponse info)
            {
                if (info.isSuccess())
                {
                    // A successful response is parsed into a VersionInfo; any other response
                    // passes its tips text to onUpdateError.
                    callback.onUpdateAvailable(new VersionInfo().parse(info));
                }
                else
                {
                    callback.onUpdateError(info.getTips());
                }
            }
        });
    }

    private void installApk(String originAbsolutePath)
    {
        // From Android N a content URI from the file provider with a read grant is used; older
        // versions get a plain file URI with FLAG_ACTIVITY_NEW_TASK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            File apk = new File(originAbsolutePath);
            Uri uri = FileUris.getFileUriFromProvider(context, apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
        else
        {
            Uri uri = Uri.fromFile(new File(originAbsolutePath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }

    }

    private void ignoreUpdateForThreeDays()
    {
        Logger.verbose(this, "忽略更新三天");
        long currentTime = System.currentTimeMillis();
        // 24 * 3600 * 1000l is long arithmetic, so three days is 259 200 000 ms added to now and
        // stored as an absolute deadline.
        PreferencesHelper.putLong(context, "UpdateManager.ignore", currentTime + (24 * 3600 * 1000l * 3));
    }

    private boolean isUpdateIgnored()
    {
        try
        {
            long currentTime = System.currentTimeMillis();
            // A missing value reads as 0, which is always in the past, so updates are not ignored.
            long ignoreTerm = PreferencesHelper.getLong(context, "UpdateManager.ignore", 0);
            SimpleDateFormat dateFormat = DateUtil.createDateFormat("yyyy-MM-dd HH:mm:ss");
            Logger.verbose(this, "currentTimeMillis=" + dateFormat.format(new Date(currentTime)));
            Logger.verbose(this, "ignoreTerm=" + dateFormat.format(new Date(ignoreTerm)));
            // For example, a deadline stored three days ago is now smaller than the current time,
            // so the check runs again; any exception also returns false.
            if (ignoreTerm > currentTime)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    private void dismissProgress()
    {
        if (progressDialog != null) progressDialog.dismiss();
    }

    public String downloadApk(String url)
    {
        // The path is the cache directory, a slash, and the file name taken from the URL; it is
        // returned before the download finishes.
        final String path = new StoragePathResolver(context).getCacheDirPath() + "/" + UrlUtils.fileNameFromUrl(url);
        new FileDownloader(url, path, new DownloadListener.ProgressListener()
        {
            @Override
            public void onComplete()
            {
                installApk(path); //安装APK
            }


            @Override
            public void onLength(int len)
            {

            }


            @Override
            public void onProgress(int size)
            {

            }
        });
        return path;
    }

    public void checkForUpdates()
    {
        progressDialog = UiUtil.showProgressDialog(context, "Connecting to server...");
        // The installed version code is sent as a decimal string.
        String version = new VersionChecker(context).getVersionCode();
        UpdateCallback callback = new UpdateCallback()
        {
            @Override
            public void onUpdateError(String msg)
            {
                UiUtil.showMessage(context, "提示", msg);
                dismissProgress();
            }


            @Override
            public void onUpdateAvailable(VersionInfo info)
            {
                showUpdateDialog(info);
                dismissProgress();
            }
        };
        requestUpdateInfo(version, callback);

    }

    public void checkUpdatesSilently()
    {
        // Inside the ignore period no request is made at all.
        if (isUpdateIgnored()) return;
        String version = new VersionChecker(context).getVersionCode();
        UpdateCallback callback = new UpdateCallback()
        {
            @Override
            public void onUpdateError(String msg)
            {
            }


            @Override
            public void onUpdateAvailable(VersionInfo info)
            {
                showUpdateDialog(info);
                // A no-op unless a dialog from an earlier checkForUpdates is still held.
                dismissProgress();
            }
        };
        requestUpdateInfo(version, callback);
    }

    public interface UpdateCallback
    {

        void onUpdateError(String errorInfo);

        void onUpdateAvailable(VersionInfo info);
    }
}
