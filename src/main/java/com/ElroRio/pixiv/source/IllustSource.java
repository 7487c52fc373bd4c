package com.ElroRio.pixiv.source;

import com.ElroRio.pixiv.PixivIllust;

import org.json.JSONException;

import java.util.List;

/**
 * A source of illustrations, by keyword search or in full, with page URLs for requests.
 */
public interface IllustSource {
    List<PixivIllust> search(String keyword);
    List<PixivIllust> getAll();
    String buildUrl(int page,String keyword);

    /**
     * Replaces the held illustrations with those of one response body.
     */
    void parse(String body) throws JSONException;
}
