/*
 * Re-exports generated R resource ids as constants grouped by kind: the share bottom dialog layout
 * and four image button view ids, each a copy of the matching R value.
 */
package com.obvatec.share;

import com.ElroRio.animedb.R;

/**
 * The app resources the share sheet uses.
 */
public final class ShareResourceIds {

    public static final class ShareLayoutIds {
        public static final int share_bottom_dialog = R.layout.share_bottom_dialog;
    }

    public static final class ShareViewIds {
        public static final int imageButton1 = R.id.imageButton1;
        public static final int imageButton2 = R.id.imageButton2;
        public static final int imageButton3 = R.id.imageButton3;
        public static final int imageButton4 = R.id.imageButton4;
    }
}
