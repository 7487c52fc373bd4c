package com.obvatec.galgame;

/**
 * "关闭" in the sound dialog: the engine shows the text only.
 */
class DisableSoundListener extends EnableSoundListener {
    DisableSoundListener(GalgameActivity activity) {
        // With false, lines are still shown, but no music or voice is started.
        super(activity, false);
    }
}
