/*
 * Parses a JSON array of booru posts into KonachanEntity objects with LegacyJsonParser and checks
 * the mapped getters. A second check shows that text that is not JSON yields null.
 */
package com.ElroRio.util;

import com.ElroRio.booru.KonachanEntity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A booru page is mapped onto KonachanEntity the way KonachanSite maps it. */
@RunWith(RobolectricTestRunner.class)
public class LegacyJsonParserTest {

    @Test
    public void mapsBooruPostsOntoEntities() throws Exception {
        // The second post has only an id and tags, so a partial object must still map; the first
        // has an explicit null parent_id.
        JSONArray page = new JSONArray("[{\"id\":12,\"tags\":\"sky cat\",\"file_url\":\"https://konachan.com/image/a.png\","
                + "\"preview_url\":\"https://konachan.com/data/preview/a.png\",\"preview_width\":150,\"file_size\":4096,"
                + "\"has_children\":true,\"parent_id\":null,\"rating\":\"s\"},{\"id\":13,\"tags\":\"sea\"}]");
        List<KonachanEntity> posts = LegacyJsonParser.fromJsonList(page, KonachanEntity.class);
        assertEquals(2, posts.size());
        KonachanEntity first = posts.get(0);
        assertEquals(12, first.getId());
        assertEquals("sky cat", first.getTags());
        assertEquals("https://konachan.com/image/a.png", first.getFile_url());
        assertEquals(150, first.getPreview_width());
        assertEquals(4096, first.getFile_size());
        assertTrue(first.getHas_children());
        // A JSON null maps to a null field.
        assertNull(first.getParent_id());
        assertEquals("sea", posts.get(1).getTags());
    }

    @Test
    public void unreadableTextGivesNull() {
        // Non-JSON input returns null rather than throwing.
        assertNull(LegacyJsonParser.fromJson("<html>", KonachanEntity.class));
    }
}
