/*
 * Shows a chooser of operations for one file or folder and runs the chosen one. showOperations
 * picks a label array by whether the path is a directory, keeps it in operations and registers
 * this object as the click handler. onClick maps the clicked index back into that same array and
 * compares the label with literal strings to pick an action. Deleting asks for confirmation first,
 * then reports the parent folder through FileDeletedListener. showOperations must run before
 * onClick, because operations is null until then.
 */
package com.ElroRio.fileindex;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.ElroRio.Core.SystemUtil;
import com.ElroRio.Core.manager.FileUtils;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.imageviewer.ImageViewer;
import com.ElroRio.imageviewer.ImageViewerView;
import com.ElroRio.imageviewer.PaletteBarView;
import com.obvatec.share.ShareHelper;

import java.io.File;

class FileOperationDialog implements DialogInterface.OnClickListener {

    private File file = null;
    private String[] operations = null;
    private final FileDeletedListener listener;

    FileOperationDialog(File file, FileDeletedListener listener) {
        this.listener = listener;
        this.file = file;
    }


    void showOperations(Context context) {
        // If the file is null or missing, nothing is shown and operations stays null.
        if (file != null && file.exists()) {
            if (file.isDirectory())
                operations = context.getResources().getStringArray(R.array.folder_operation);
            else
                operations = context.getResources().getStringArray(R.array.file_operation);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("打开方式");
            // Passing this routes each tap to onClick, with which set to the tapped position in
            // operations.
            builder.setItems(operations, this);
            builder.create().show();
        }
    }

    protected void confirmDelete(Context context, final File file) {
        // The parent is read before deleting, because the listener gets the folder, not the
        // removed file; a path with no parent gives null.
        final File parent = file.getParentFile();
        new AlertDialog.Builder(context).setTitle("删除文件").setMessage("确认删除" + file.getName()).setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result of delete is not checked, so the listener is called with the
                        // parent folder in every case.
                        file.delete();
                        listener.onFileDeleted(parent);
                    }
                }).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String filePath = file.getAbsolutePath();
        // The resource labels must match the literals below exactly; a label with no matching
        // branch does nothing.
        final String operation = operations[which];
        final Context context = ((AlertDialog) dialog).getContext();
        if (operation.equals("打开图片")) {
            new FileUtils().openImage(context, filePath);
        } else if (operation.equals("快速打开")) {
            ImageViewer iv = new ImageViewer(context, file);
            iv.show();
        } else if (operation.equals("快速打开2.0")) {

            ImageViewerView ivp = new ImageViewerView(context,
                    filePath);
            ivp.show();
        } else if (operation.equals("快速设为壁纸")) {
            SystemUtil.setWallpaper(context, filePath);
        } else if (operation.equals("作用")) {
            new SystemUtil().shareImage(context, filePath);
        } else if (operation.equals("查看调色板")) {
            PaletteBarView pbv = new PaletteBarView(context, filePath);
            pbv.show();
        } else if (operation.equals("打开文件夹(其他程序)")) {
            new FileUtils().openWithChooser(context, filePath);
        } else if (operation.equals("删除文件")) {
            confirmDelete(context, file);
        } else if (operation.equals("分享")) {
            // ShareHelper receives the file together with the cache directory that the resolver
            // returns for the key "share".
            StoragePathResolver resolver = new StoragePathResolver(context);
            String cacheRoot = resolver.getCachePath("share");
            new ShareHelper(file, cacheRoot).showShareDialog(context);
        }

    }

    /**
     * Callback that receives the folder whose contents changed after a confirmed delete.
     */
    interface FileDeletedListener {
        void onFileDeleted(File directory);
    }

}
