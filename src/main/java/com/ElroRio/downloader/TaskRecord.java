/*
 * One row of download history as DownloadDao stores it, with public fields that the DAO and
 * DownloadTask write directly. It also drives the history screen: decoding a thumbnail, an options
 * dialog for the saved file, a detail dialog, and a delete confirmation. Deletion removes the row
 * by url and, if asked, the file. Re-downloading from the dialog goes through TaskManager with a
 * new DownloadJob delegate.
 */
package com.ElroRio.downloader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ElroRio.Core.SystemUtil;
import com.ElroRio.Core.manager.FileUtils;
import com.ElroRio.download.DownloadJob;
import com.ElroRio.util.BitmapUtil;
import com.ElroRio.util.FileUtil;
import com.ElroRio.util.Logger;
import com.ElroRio.util.UiUtil;

import java.io.File;

public class TaskRecord {
    public int id = 0; //下载任务id
    /**
     * Bytes for ordinary downloads, -1 when the length was unknown, and shown as a page count when
     * the name starts with "pixiv manga".
     */
    public int fileSize = 0; //文件大小
    public String site = "";
    public String startTime = ""; //开始下载任务时间
    public String endTime = ""; //下载完成时间
    public String url = ""; //下载地址
    public int completeFlag = 0; //下载完成标识
    public String filePath = "";//文件保存路径
    public String thumbPath = "";//缩略图保存路径
    private String name = ""; //任务名

    private void showDetail(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("任务详情");
        dialog.setMessage(getDetailText());
        dialog.create().show();

    }

    /**
     * The dialog cannot be dismissed by back or outside taps. The file is deleted before the row,
     * and the list refresh and toast happen only when the context is a TaskListActivity.
     */
    private void confirmDelete(final Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("提示");
        dialog.setMessage("是否删除本条下载记录？");

        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText("同时删除本地文件。");
        LinearLayout layout = new LinearLayout(context);
        layout.addView(checkBox);
        layout.setPadding(30, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.setView(layout);
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (checkBox.isChecked()) {
                    new File(filePath).delete();
                }
                DownloadDao.getInstance().deleteByUrl(url);
                if (context instanceof TaskListActivity) {
                    ((TaskListActivity) context).refreshList();
                    UiUtil.showToast(context.getApplicationContext(), "成功删除！");
                }
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.create().show();
    }

    /**
     * Same order as DownloadTask.loadIcon but with no resource fallback; an empty thumbPath
     * returns null without trying filePath.
     */
    public Bitmap loadThumbnail(Resources res) {
        try {
            if (thumbPath == null || thumbPath.isEmpty()) {
                Logger.verbose(this, "历史icon第一返回！");
                return null;
            }
            String path = thumbPath;
            Logger.verbose(this, thumbPath);
            File ico = new File(path);
            if (ico != null && ico.exists() && ico.isFile()) {
                Logger.verbose(this, "历史解码任务图标" + path);
                return BitmapFactory.decodeFile(path);
            } else {
                // Falls back to the downloaded file itself, scaled down to 100 by 100.
                ico = new File(filePath);
                Logger.verbose(this, "历史解码任务图标从大图标" + path);
                if (ico != null && ico.exists() && ico.isFile()) {
                    return BitmapUtil.decodeScaledBitmap(ico.getAbsolutePath(), 100, 100);
                }
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        Logger.verbose(this, "历史解码任务图标出错误了");
        return null;
    }

    public String getName() {
        return name;
    }

    //打开方式选择框
    public void showOptionsDialog(final Context context) {
        // A null path or a missing file ends with a toast and no dialog.
        if (filePath == null) {
            UiUtil.showToast(context, "无效的路径");
            return;
        }
        final String path = filePath;
        File file = new File(path);
        if (file == null || !file.exists()) {
            UiUtil.showToast(context, "文件不存在，可能已经移动或删除");
            return;
        }
        final String[] labels;
        if (file.isDirectory()) {
            labels = new String[]{"打开文件夹(内置浏览器)",
                    "打开文件夹(其他程序)",
                    "任务详情",
                    "重新下载",
                    "取消任务",
            };
        } else {
            labels = new String[]{"打开图片",
                    "设为壁纸",
                    "作用",
                    "打开文件夹(内置浏览器)",
                    "打开文件夹(其他程序)",
                    "任务详情",
                    "重新下载",
                    "删除记录",
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("打开方式");
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Actions are matched by label text, so the two label arrays can differ in length
                // and order.
                String label = labels[which];
                if (label.equals("打开图片")) {
                    FileUtils manager = new FileUtils();
                    manager.openImage(context, path);
                } else if (label.equals("设为壁纸")) {
                    SystemUtil.setWallpaper(context, path);
                } else if (label.equals("作用")) {
                    SystemUtil manager = new SystemUtil();
                    manager.shareImage(context, path);
                } else if (label.equals("打开文件夹(内置浏览器)")) {
                    FileUtils manager = new FileUtils();
                    manager.openDirectory(context, path);
                } else if (label.equals("打开文件夹(其他程序)")) {
                    FileUtils manager = new FileUtils();
                    manager.openWithChooser(context, path);
                } else {
                    if (label.equals("重新下载")) {
                        // addTask returns any listed task with the same file name. That task gets
                        // this record's paths and a new DownloadJob, and start runs the delegate
                        // only if the task is not already started.
                        DownloadTask task = TaskManager.getInstance().addTask(url);
                        task.setLargeIconPath(path);
                        task.setIconPath(thumbPath);
                        task.setDelegate(new DownloadJob(task, 1));
                        task.start();
                    }
                    if (label.equals("删除记录")) {
                        confirmDelete(context);
                    }
                    if (label.equals("任务详情")) {
                        showDetail(context);
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Doubles single quotes, the escaping SQL string literals use; for example "it's" becomes
     * "it''s", and getName returns the escaped form.
     */
    public void setName(String s) {
        if (!s.contains("'")) {
            name = s;
        } else {
            name = s.replace("'", "''");
        }
    }

    //文件大小
    public String getSizeText() {
        // Example: name "pixiv manga 1" with fileSize 12 gives "漫画12P"; any other name gets the
        // formatted byte size.
        return name != null && name.startsWith("pixiv manga") ? "漫画" + fileSize + "P" : FileUtil.formatFileSize(fileSize);
    }

    /**
     * Shows raw fileSize and completeFlag values, without the formatting getSizeText applies.
     */
    public String getDetailText() {
        return "任务ID：" + id +
                "\n任务名：" + name +
                "\n文件大小：" + fileSize +
                "\n开始时间：" + startTime +
                "\n完成时间：" + endTime +
                "\n完成标识：" + completeFlag +
                "\n下载链接：" + url +
                "\n网站：" + site +
                "\n文件路径：" + filePath +
                "\n图标路径：" + thumbPath;
    }

    @Override
    public String toString() {
        return "name=" + name + ";id=" + id + ";url=" + url + ",filepath=" + filePath + ",thumbpath=" + thumbPath;
    }
}
