/*
 * Lets a site parse a whole page body itself, bypassing per-entry parsing.
 */
package com.ElroRio.booru;

import com.ElroRio.imageviewer.ImageInfo;

import java.util.List;

interface BooruResponseParser {
    List<ImageInfo> parseList(BooruDataProvider provider, String body);
}
