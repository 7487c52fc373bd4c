/*
 * Runs ThemeActivity's onCreate first, then sets the title and shows the help layout; the activity
 * has no other state or behaviour.
 */
package com.ElroRio.Option;

import android.os.Bundle;

import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;

/**
 * Shows the help text.
 */
public class HelpActivity extends ThemeActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("帮助");
        setContentView(getLayoutInflater().inflate(R.layout.help, null));
    }
}
