/*
 * Passes a fixed sound choice to the activity's dialogue engine when its dialog button is clicked;
 * the two-argument constructor lets the subclass reuse it with sound off.
 */
package com.obvatec.galgame;

import android.content.DialogInterface;

/**
 * "开启" in the sound dialog: the engine plays voice and music.
 */
class EnableSoundListener implements DialogInterface.OnClickListener {
    private final GalgameActivity activity;
    private final boolean sound;

    EnableSoundListener(GalgameActivity activity) {
        this(activity, true);
    }

    EnableSoundListener(GalgameActivity activity, boolean sound) {
        this.activity = activity;
        this.sound = sound;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // setSoundEnabled also shows the first line if none has been shown yet.
        activity.dialogueEngine.setSoundEnabled(sound);
    }
}
