package com.obvatec.galgame;

/**
 * "关闭" in the sound dialog: the engine shows the text only.
 */
class disableSoundListener extends enableSoundListener {
    disableSoundListener(GalgameActivity activity) {
        super(activity, false);
    }
}
