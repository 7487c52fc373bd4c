/*
 * Opens the image named by the launching intent's data URI, resolved or copied to a local path,
 * and shows it in an ImageViewer. Any exception is shown as a short toast, and the activity is
 * left without content.
 */
package com.ElroRio.imageviewer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.util.FileUris;

import java.io.File;

public class ImageViewerActivity extends ThemeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            String path = FileUris.resolveOrCopyPath(this, intent.getData(), null);
            File image = new File(path);
            setContentView(new ImageViewer(this,image).getView());
        } catch (Exception e) {
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

}
