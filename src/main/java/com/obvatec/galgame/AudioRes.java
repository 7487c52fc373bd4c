package com.obvatec.galgame;

import com.ElroRio.animedb.R;

/**
 * The galgame's R.raw ids, under the names GalgameActivity uses.
 */
final class AudioRes {
    /**
     * Each constant has the same name as the resource it points at.
     */
    static final int s001_a_0182 = R.raw.s001_a_0182;
    static final int galgame_bgm_02 = R.raw.galgame_bgm_02;
    static final int jktzzncwdbzw = R.raw.jktzzncwdbzw;
    static final int jkxqgbwfch = R.raw.jkxqgbwfch;
    static final int s001_a_0184 = R.raw.s001_a_0184;
}
