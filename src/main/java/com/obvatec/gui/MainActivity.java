/*
 * Shows the activity_main layout and inflates the main menu; returning true from
 * onCreateOptionsMenu lets that menu be displayed.
 */
package com.obvatec.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class MainActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GuiResourceIds.GuiLayoutIds.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(GuiResourceIds.GuiMenuIds.main, menu);
        return true;
    }

}
