package com.obvatec.galgame;

import com.ElroRio.animedb.R;

/**
 * The galgame's R.id ids, under the names GalgameActivity uses.
 */
final class IdRes {
    static final int galgame_window = R.id.galgame_window;
    static final int galgame_console = R.id.galgame_console;
    static final int galgame_serifu = R.id.galgame_serifu;
}
