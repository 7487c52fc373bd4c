/*
 * Logs a user in, picks a photo as the new avatar through the settings page, and checks that the
 * drawer header then shows exactly the uploaded image. The pick and crop requests are answered
 * through ShadowActivity with a Uri to a red JPEG the test writes. The upload is confirmed by a
 * dialog and by the avatar bytes in the stub backend.
 */
package com.ElroRio.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Backend;

import static com.ElroRio.user.LoginTest.dialog;
import static com.ElroRio.user.LoginTest.loggedIn;
import static com.ElroRio.user.LoginTest.tapHeader;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets Bitmap compress, decode and sameAs work on real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest extends StubTestBase {

    @Test
    public void uploadedAvatarShowsInTheHeader() throws Exception {
        MainActivity main = loggedIn("aoi", "aoi@example.org", "aoipass", 10);
        final ImageView header = (ImageView) main.findViewById(R.id.nav_user_avatar);
        waitFor(() -> header.getDrawable() instanceof BitmapDrawable); // the default avatar the store serves

        // A 300×300 red JPEG at quality 95 stands in for the photo the user picks.
        File photo = new File(main.getCacheDir(), "photo.jpg");
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        red.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();

        Activity settings = tapHeader(main);
        settings.findViewById(R.id.nav_user_avatar).performClick();
        ShadowActivity shadow = shadowOf(settings);
        // The first request for a result is the image picker; its answer hands the photo's Uri
        // back to the settings page.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        dialog("头像上传成功");
        // The bytes the backend received are decoded so they can be compared pixel for pixel.
        byte[] uploaded = Backend.userByEmail("aoi@example.org").avatar;
        final Bitmap sent = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // sameAs checks size and pixels, so the header must display the decoded upload itself.
        waitFor(() -> ((BitmapDrawable) header.getDrawable()).getBitmap().sameAs(sent));
    }
}
