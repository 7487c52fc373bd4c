package com.obvatec.galgame;

import com.ElroRio.animedb.R;

/**
 * The galgame's R.layout ids, under the names GalgameActivity uses.
 */
final class LayoutRes {
    static final int activity_galgame = R.layout.activity_galgame;
}
