package com.ElroRio.animedb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ElroRio.StubTestBase;

import stubserver.Backend;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the app started as a user starts it, on the stub server; prints the texts on
 * screen and writes a screenshot to the path in -Dscreenshot (default target/start-screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends StubTestBase {

    @Test
    public void start() throws Exception {
        Backend.addNotice(1, System.getProperty("notice", "欢迎使用"), "");
        MainActivity activity = startApp();
        // Nothing on screen to wait for here, so a hundred waitFor calls with an always-true
        // condition give the app a fixed settle time before the texts and screenshot are taken.
        for (int i = 0; i < 100; i++) waitFor(() -> true);
        for (String text : screenTexts(activity)) System.out.println("screen: " + text);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // 0, so the window must be laid out by now.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails when the parent folder is missing, so the folder in -Dscreenshot
        // or target/ must already exist.
        File file = new File(System.getProperty("screenshot", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
