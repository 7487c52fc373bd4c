/*
 * Shows the signed-in user's profile and lets them replace the avatar. Tapping the avatar picks an
 * image; the result comes back through onActivityResult to be cropped. The bitmap is then shown,
 * written as JPEG to avatarPath, blurred into the background and uploaded. onCreate sets user and
 * avatarPath, which saveAvatar, uploadAvatar and onActivityResult all depend on. It also links to
 * the password change, password reset and rename screens.
 */
package com.ElroRio.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.DB.UserProfile;
import com.ElroRio.animedb.R;
import com.ElroRio.mediaplayer.FastBlur;
import com.ElroRio.net.MultipartUploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserSettingActivity extends AppCompatActivity {

    private Context context = this;

    private String avatarPath = null;
    private ImageView avatarView = null;
    private TextView nameView;

    /**
     * Read once in onCreate from UserApi; its uid names the avatar file, and its uid and extra are
     * sent with each upload.
     */
    private UserProfile user = null;


    private AlertDialog buildDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setPositiveButton("确定", null);
        return builder.create();
    }

    /**
     * A null bitmap, such as a failed decode, is ignored; the blur time is logged, and image_bg
     * changes only when FastBlur returns a bitmap.
     */
    private void applyBlur(Bitmap originBitmap) {

        if (originBitmap == null) {
            return;
        }
        long start = System.currentTimeMillis();
        Bitmap blurBitmap = FastBlur.blur(originBitmap);

        Log.v("blur", "end-start=" + (System.currentTimeMillis() - start));

        if (blurBitmap != null) {
            ImageView bg = (ImageView) findViewById(R.id.image_bg);
            bg.setImageBitmap(blurBitmap);
        }
    }

    /**
     * Overwrites avatarPath with JPEG data at quality 80, and errors are only printed.
     * uploadAvatar reads this file next, so the save must come first.
     */
    private void saveAvatar(Bitmap originBitmap) {

        try {
            FileOutputStream fos = new FileOutputStream(avatarPath);
            originBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void uploadAvatar() {

        // Created on the calling thread, the main thread when called from onActivityResult. This
        // lets the posted result handling show dialogs there while the upload itself runs on a new
        // thread.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The multipart request carries the user id, the stored password hash from
                    // extra, the event name and the saved avatar file.
                    final MultipartUploader uploader = new MultipartUploader(ApiClient.getBaseUrl())
                            .addParam("user_id", user.uid)
                            .addParam("user_pwd", user.extra)
                            .addParam("event", "event_user_upload_avatar")
                            .addFile("file", new File(avatarPath));
                    uploader.execute();


                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any status other than 200 shows a failure dialog. Otherwise the
                                // body is parsed and its message shown, and a successful result
                                // reloads the user through a new UserApi.
                                if (uploader.getResponseCode() != 200) {
                                    buildDialog(context, "提示", "头像上传失败").show();
                                } else {


                                    ApiResult result = new ApiResult(uploader.getResponse());
                                    buildDialog(context, "提示", result.getMessage()).show();

                                    if (result.isSuccess()) {
                                        UserApi userApi = new UserApi(context);
                                        userApi.reload();
                                    }

                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });


                } catch (IOException e) {
                    // An IOException from building or executing the upload is only printed, so the
                    // user sees no dialog.
                    e.printStackTrace();
                }
            }
        }).start();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null && data.getData() != null) {
            Log.v("onActivityResult", data.getData().toString());
        }

        // Cancelled results return before any branch, after the returned URI has been logged.
        if (resultCode == RESULT_CANCELED) return;

        // 相机回调：使用返回的图片或缩略图，过大时先裁剪，然后保存为文件
        if (1 == requestCode) {

            // The crop below is passed 1, this branch's own code. The starting bitmap is the
            // "data" extra, replaced by the full image when a URI is returned.
            if (avatarPath == null) {
                return;
            }

            ImageView nav_user_avatar = (ImageView) findViewById(R.id.nav_user_avatar);

            Bitmap photo = (Bitmap) data.getParcelableExtra("data");
            if (data.getData() != null) {

                Uri fileUri = data.getData();
                try {
                    photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), fileUri);
                    // Only images larger than 256 in both width and height are cropped first:
                    // 1024x768 goes to the crop and 200x300 is used directly. A load failure also
                    // goes to the crop.
                    if (photo.getWidth() > 256 && photo.getHeight() > 256) {
                        UserUtils.cropImage(this, fileUri, avatarPath, 1);
                        return;
                    }
                } catch (Exception ex) {
                    UserUtils.cropImage(this, fileUri, avatarPath, 1);
                    return;
                }


            }

            nav_user_avatar.setImageBitmap(photo);
            saveAvatar(photo);
            applyBlur(photo);
            uploadAvatar();
        }


        // 图片选取的回调，进行裁剪
        if (2 == requestCode) {

            // Code 2 is what the avatar tap in onCreate passes to pickImage; the picked URI goes
            // on to the crop with 3.
            if (data != null && data.getData() != null)
                Log.v("onActivityResult", data.getData().toString());
            UserUtils.cropImage(this, data.getData(), avatarPath, 3);
        }


        // 裁剪结果
        if (3 == requestCode) {
            // Tries the URI the crop returned, then falls back to decoding whatever is at
            // avatarPath; if both fail, nothing is shown, saved or uploaded.
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
                bitmap = null;
            } catch (Exception ex) {

            }

            if (bitmap == null)
                bitmap = BitmapFactory.decodeFile(avatarPath);

            if (bitmap != null) {
                ImageView nav_user_avatar = (ImageView) findViewById(R.id.nav_user_avatar);
                nav_user_avatar.setImageBitmap(bitmap);
                saveAvatar(bitmap);
                applyBlur(bitmap);
                uploadAvatar();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        UserApi userApi = new UserApi(context);
        user = userApi.getCurrentUser();

        StoragePathResolver pathResolver = new StoragePathResolver(context);
        String basePath = pathResolver.getCachePath("user");
        // A uid of 42 gives <cache path>/42.jpg4mm. The same path is the crop target, the save
        // destination and the upload source.
        avatarPath = basePath + File.separator + user.uid + ".jpg4mm";

        avatarView = (ImageView) findViewById(R.id.nav_user_avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserUtils.pickImage(UserSettingActivity.this, 2);
            }
        });
        // A previously saved avatar is shown at once and also blurred into the background.
        File file = new File(avatarPath);
        if (file != null && file.exists()) {

            Drawable d = new BitmapDrawable(getResources(), avatarPath);
            avatarView.setImageDrawable(d);

            Bitmap originBitmap = BitmapFactory.decodeFile(avatarPath);
            applyBlur(originBitmap);
        }

        nameView = (TextView) findViewById(R.id.nav_user_name);
        nameView.setText(user.name);

        TextView emailView = (TextView) findViewById(R.id.nav_user_email);
        emailView.setText(user.email);

        Button changePasswordButton = (Button) findViewById(R.id.user_password_change);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, ChangePasswordActivity.class);
                startActivity(i);
            }
        });

        Button resetPasswordButton = (Button) findViewById(R.id.user_password_reset);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, ResetPasswordActivity.class);
                context.startActivity(i);
            }
        });

        findViewById(R.id.user_bt_changename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserChangeName.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the name again on each resume, so a change to this user object's name made while
        // another screen was on top is shown.
        nameView.setText(user.name);
    }
}
