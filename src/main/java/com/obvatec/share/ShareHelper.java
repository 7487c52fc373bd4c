/*
 * Shares one image file to other apps from a bottom-sheet dialog. showShareDialog shows the sheet
 * fully expanded, and onClick sends each of its four buttons to WeChat chat, WeChat timeline, QQ
 * or Weibo, then dismisses the sheet. The WeChat paths build an image message, shrinking large
 * files into cacheDir, and send it through the WeChat open SDK. The QQ and Weibo paths start an
 * ACTION_SEND intent aimed at a fixed activity of that app. On Android 7.0 and later, that intent
 * replaces its file URI with a content URI.
 */
package com.obvatec.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.R;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ElroRio.util.FileUris;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareHelper implements View.OnClickListener{
    /**
     * The image that all four dialog buttons share.
     */
    private File imageFile;
    /**
     * The folder that receives recompressed copies of oversized images.
     */
    private String cacheDir;
    /**
     * Set only by showShareDialog and dismissed by onClick.
     */
    private BottomSheetDialog sheetDialog;

    public ShareHelper(File imageFile, String cacheDir) {
        this.imageFile = imageFile;
        this.cacheDir = cacheDir;
    }

    /**
     * Recompresses only when checkArgs rejects the path and the file exceeds 10 * 1024 * 1024 =
     * 10,485,760 bytes. Otherwise, or on an IOException or an undecodable file, the original path
     * is kept.
     */
    private WXMediaMessage buildImageMessage(File imageFile){
        WXImageObject imageObject = new WXImageObject();
        // The path is set before checkArgs so that the check judges this file.
        imageObject.imagePath = imageFile.getAbsolutePath();
        //微信最大支持10M的图片分享，超过需要先进行压缩
        if(!imageObject.checkArgs()){
            if(imageFile.length() > 10 * 1024 * 1024){
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 4 decodes a quarter of the width and height, about 1/16 of the
                // pixels: a 4000 x 3000 image becomes 1000 x 750.
                options.inJustDecodeBounds = false;
                options.inSampleSize = 4;
                try{
                    FileInputStream in = new FileInputStream(imageFile);
                    Bitmap originBitmap = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    // decodeStream gives null for data it cannot decode. Throwing here lands in
                    // the catch, which keeps the original path.
                    if (originBitmap == null) throw new IOException("cannot decode " + imageFile);
                    // The copy keeps the source's file name, so a later image of the same name
                    // overwrites it.
                    File compressedFile = new File(new File(cacheDir).getAbsolutePath() + File.separator + imageFile.getName());
                    FileOutputStream out = new FileOutputStream(compressedFile);
                    // The JPEG is written at quality 50.
                    originBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                    originBitmap.recycle();
                    out.close();
                    imageObject.imagePath = compressedFile.getAbsolutePath();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }


        WXMediaMessage wxMediaMessage = new WXMediaMessage();
        wxMediaMessage.mediaObject = imageObject;
        wxMediaMessage.description = "图片分享";
        wxMediaMessage.thumbData = null;
        return wxMediaMessage;
    }

    private void sendRequest(Context context, SendMessageToWX.Req req){
        // The same app id goes to both creation and registration. sendReq's result is only logged
        // and is not returned to the caller.
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        boolean sendReq = api.sendReq(req);
        Log.e("调用结果：", String.valueOf(sendReq));
    }

    private void sendToChat(Context context, final WXMediaMessage message) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        // WXSceneSession sends the message to a chat; sendToTimeline uses WXSceneTimeline instead.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        sendRequest(context, req);
    }

    private void sendToTimeline(Context context,final WXMediaMessage message){
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        sendRequest(context, req);
    }

    private void shareToWeibo(Context context, File file){
        // Opens Weibo's composer activity directly, by package and class name.
        shareToApp(context, file, "com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity");
    }

    private void shareToQq(Context context, File file){
        shareToApp(context, file, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
    }


    private void shareToApp(Context context, File imageFile, String packageName, String className){
        Intent imageIntent = new Intent(Intent.ACTION_SEND);
        // A missing or non-regular file leaves the intent without a stream, so only the subject
        // and text are sent.
        if(imageFile != null && imageFile.exists() && imageFile.isFile()){
            imageIntent.setType("image/jpg");
            imageIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));

            //适配7.0文件访问权限

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // A MediaStore content URI is tried first. It is used without the grant flag.
                Uri contentUri = getImageContentUri(context, imageFile);
                if(contentUri == null){
                    // If the image is not indexed in MediaStore, the FileProvider URI is tried,
                    // and after that a cache copy.
                    contentUri = FileUris.getFileUriFromProvider(context, imageFile);
                    // A file outside the provider's paths goes out as a copy in the app's cache.
                    File copy = contentUri == null ? copyToCache(context, imageFile) : null;
                    if(copy != null){
                        contentUri = FileUris.getFileUriFromProvider(context, copy);
                    }
                    // The read-permission grant is added whenever the provider path was taken,
                    // even if no URI came of it.
                    imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                if(contentUri != null){
                    imageIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                } else {
                    // A file:// stream would make startActivity throw, so only the text goes out.
                    imageIntent.removeExtra(Intent.EXTRA_STREAM);
                }
            }
        }

        // The explicit component means only that one activity can receive the intent.
        imageIntent.setClassName(packageName, className);
        //分享的主题
        imageIntent.putExtra(Intent.EXTRA_SUBJECT, "分享标题");
        //分享的内容
        imageIntent.putExtra(Intent.EXTRA_TEXT, "分享正文");
        // NEW_TASK lets startActivity succeed when the context is not an Activity.
        imageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(canHandleIntent(context, imageIntent)){
            context.startActivity(imageIntent);
        }
    }

    /**
     * Copies the file into the "share" folder of the app's cache, which the FileProvider serves.
     * Returns null when the copy fails.
     */
    private static File copyToCache(Context context, File file){
        // The copy goes to a "share" folder under the cache directory and keeps the source's name,
        // so it replaces any earlier copy of that name.
        File copy = new File(new File(context.getCacheDir(), "share"), file.getName());
        try{
            copy.getParentFile().mkdirs();
            FileUris.copy(new FileInputStream(file), copy.getPath());
            return copy;
        }catch(IOException e){
            e.printStackTrace();
            return null;
        }
    }

    private boolean canHandleIntent(Context context, Intent intent){
        // An empty result means nothing matches the explicit component, for example because the
        // app is not installed. That case shows a toast and returns false.
        List<ResolveInfo> list = context.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(list.size() > 0){
            return true;
        } else{
            Toast.makeText(context, "应用不存在", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Looks up the MediaStore image row whose DATA column equals the file's absolute path.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(0);
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            // The cursor is closed on both branches, including when a query returns no rows.
            if (cursor != null) cursor.close();
            return null;
        }
    }

    private View inflateShareView(Context context){
        // The view is inflated without a parent; setContentView attaches it to the dialog.
        return LayoutInflater.from(context).inflate(ShareResourceIds.ShareLayoutIds.share_bottom_dialog, null, false);
    }

    /**
     * 弹出一个分享的模态窗口
     */
    public void showShareDialog(final Context context){
        // This local shadows the field, which is assigned only after show().
        BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        View view = inflateShareView(context);
        sheetDialog.setContentView(view);
        view.findViewById(ShareResourceIds.ShareViewIds.imageButton1).setOnClickListener(this);
        view.findViewById(ShareResourceIds.ShareViewIds.imageButton2).setOnClickListener(this);
        view.findViewById(ShareResourceIds.ShareViewIds.imageButton3).setOnClickListener(this);
        view.findViewById(ShareResourceIds.ShareViewIds.imageButton4).setOnClickListener(this);
        // design_bottom_sheet is the frame that BottomSheetDialog wraps around the content.
        // Setting it to expanded shows the whole sheet at once instead of only its peek height.
        FrameLayout bottomSheet = (FrameLayout) sheetDialog.findViewById(R.id.design_bottom_sheet);
        if(bottomSheet != null){
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        sheetDialog.show();
        this.sheetDialog = sheetDialog;
    }

    /**
     * Callable without the dialog. It shares the file passed in, not the imageFile field.
     */
    public void shareImageToChat(Context context, File imageFile){
        sendToChat(context, buildImageMessage(imageFile));
    }

    public void shareImageToTimeline(Context context, File imageFile){
        sendToTimeline(context, buildImageMessage(imageFile));
    }

    @Override
    public void onClick(View view) {
        // The checks are separate ifs; the button ids are compared one by one, so one click can
        // match more than one branch only if two ids are equal.
        if(view.getId() == ShareResourceIds.ShareViewIds.imageButton1){
            shareImageToChat(view.getContext(), imageFile);
        }

        if(view.getId() == ShareResourceIds.ShareViewIds.imageButton2){
            shareImageToTimeline(view.getContext(), imageFile);
        }

        if(view.getId() == ShareResourceIds.ShareViewIds.imageButton3){
            shareToQq(view.getContext(), imageFile);
        }

        if(view.getId() == ShareResourceIds.ShareViewIds.imageButton4){
            shareToWeibo(view.getContext(), imageFile);
        }

        // Runs after every click, so showShareDialog must have run first to set sheetDialog.
        this.sheetDialog.dismiss();
    }
}
