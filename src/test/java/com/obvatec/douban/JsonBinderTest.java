/*
 * Checks that JsonBinder.bind fills float, short, byte, long and boolean fields from matching JSON
 * keys.
 */
package com.obvatec.douban;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Primitive fields take JSON numbers of any width, as the Douban data classes would. */
@RunWith(RobolectricTestRunner.class)
public class JsonBinderTest {

    static class Rating {
        float average;
        short max;
        byte stars;
        long count;
        boolean rated;
    }

    @Test
    public void primitiveFieldsTakeNumbersOfAnyWidth() throws Exception {
        // The test passes only if bind turns each JSON number into its field's own type, such as
        // 10 into a short.
        Rating rating = (Rating) JsonBinder.bind(new JSONObject(
                "{\"average\":8.5,\"max\":10,\"stars\":4,\"count\":1234,\"rated\":true}"), new Rating());
        // A delta of 0 works because 8.5 is exactly representable as a float.
        assertEquals(8.5f, rating.average, 0);
        assertEquals(10, rating.max);
        assertEquals(4, rating.stars);
        assertEquals(1234, rating.count);
        assertTrue(rating.rated);
    }
}
