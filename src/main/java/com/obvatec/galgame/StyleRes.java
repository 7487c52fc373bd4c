package com.obvatec.galgame;

import com.ElroRio.animedb.R;

/**
 * The galgame's R.style ids, under the names GalgameActivity uses.
 */
final class StyleRes {
    static final int Dialog_FS = R.style.Dialog_FS;
}
