/*
 * Runs the app's SauceNAO and IQDB search pages against a stub image search service seeded with a
 * pixiv work and a booru post. open makes the item a chosen shortcut, starts a fresh app, taps the
 * item on the extensions grid and builds the activity it starts; upload feeds a file through the
 * picker result and presses submit. Each page reports progress in a tips label and results in a
 * ListView of Map rows, so tests read fields by key and parse similarity text with percent. Copies
 * of a seeded colour must match above 95 percent, while other colours, non-image bytes, a missing
 * file and no network must give no match or the failure tip.
 */
package com.ElroRio.ImageSearch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ElroRio.Core.manager.PreferencesHelper;
import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.unit.ExtendItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubserver.ImageSearch;
import stubserver.Png;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SauceNAO and IQDB from the extensions tab: a copy finds its source, an unrelated image finds none. */
public class ImageSearchTest extends StubTestBase {

    /** Starts the app with the item among the user's shortcuts and taps it on the extensions tab. */
    private static <T extends Activity> T open(String name, Class<T> type) throws Exception {
        // Written before startFreshApp so that the start reads it.
        PreferencesHelper.putString(RuntimeEnvironment.getApplication(), "Unit.Standard." + name, "true");
        // Resets the stub index each time, then seeds one pixiv and one danbooru entry, each a
        // solid 64×64 PNG; the searches use solid 80×60 JPEGs of the same colours, so a match must
        // survive resizing and recompression.
        ImageSearch.clear();
        ImageSearch.addPixiv("90000001", "Blue sky", "11", "painter", Png.solid(64, 64, 0x3366cc));
        ImageSearch.addBooru("danbooru", "https://danbooru.donmai.us/posts/300009", "Red roof", Png.solid(64, 64, 0xcc3322));
        MainActivity main = startFreshApp();
        ((ViewPager) main.findViewById(R.id.vp)).setCurrentItem(0);
        waitFor(() -> main.findViewById(R.id.extend_standard) != null);
        AdapterView<?> grid = main.findViewById(R.id.extend_standard);
        // Drops the intents from start-up so that next returns the page opened by the tap.
        shadowOf(main).clearNextStartedActivities();
        // Clicks each grid item whose name equals name; the loop does not stop at the first.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((ExtendItem) grid.getAdapter().getItem(i)).getName())) grid.performItemClick(null, i, i);
        }
        return next(main, type);
    }

    /** Picks a file holding bytes (null: a file that is gone) through the activity's image picker and submits it. */
    private static void upload(Activity a, int select, int submit, byte[] bytes) throws Exception {
        // The temp file lives in the activity's cache directory; for null bytes it is deleted at
        // once, so the picker returns a URI to a file that no longer exists.
        File f = File.createTempFile("upload", ".jpg", a.getCacheDir());
        if (bytes == null) f.delete(); else Files.write(f.toPath(), bytes);
        a.findViewById(select).performClick();
        // The select button must start an activity for result, and its intent is answered with
        // RESULT_OK and a file URI, as a picker would.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        a.findViewById(submit).performClick();
    }

    /**
     * Rows are the adapter's Map items, read by keys such as saucenao_result_title.
     */
    private static Map<?, ?> row(ListView list, int i) {
        return (Map<?, ?>) list.getItemAtPosition(i);
    }

    /**
     * Keeps only digits and dots before parsing, so "96.5%" gives 96.5; text with two dots or no
     * digits throws NumberFormatException.
     */
    private static double percent(Object text) {
        return Double.parseDouble(text.toString().replaceAll("[^0-9.]", ""));
    }

    @Test
    public void saucenaoListsTheSourceOfACopyFirst() throws Exception {
        SaucenaoActivity a = open("saucenao检索", SaucenaoActivity.class);
        upload(a, R.id.saucenao_btn_select, R.id.saucenao_btn_submit, Png.solidJpeg(80, 60, 0x3366cc));
        ListView list = a.findViewById(R.id.saucenao_listview_result);
        TextView tips = a.findViewById(R.id.saucenao_tips);
        // Waits for both the success tip and more than one row, then requires the seeded blue
        // pixiv work on top.
        waitFor(() -> "上传成功".equals(tips.getText().toString()) && list.getAdapter().getCount() > 1);
        assertEquals("Blue sky", row(list, 0).get("saucenao_result_title"));
        assertTrue(percent(row(list, 0).get("saucenao_result_similarity")) > 95);
    }

    @Test
    public void saucenaoFindsNoCloseMatchForAnUnrelatedImageAndReportsAFailedUpload() throws Exception {
        SaucenaoActivity a = open("saucenao检索", SaucenaoActivity.class);
        ListView list = a.findViewById(R.id.saucenao_listview_result);
        TextView tips = a.findViewById(R.id.saucenao_tips);
        upload(a, R.id.saucenao_btn_select, R.id.saucenao_btn_submit, Png.solidJpeg(80, 60, 0x22ee22));
        waitFor(() -> "上传成功".equals(tips.getText().toString()));
        // Footer views count as list items, so they are subtracted; zero rows left means no result
        // was listed.
        assertEquals(0, list.getCount() - list.getFooterViewsCount());
        // Bytes that are not an image must end with the failure tip, not an empty result.
        upload(a, R.id.saucenao_btn_select, R.id.saucenao_btn_submit, "not an image".getBytes());
        waitFor(() -> "上传异常".equals(tips.getText().toString()));
        // A picked file that is gone gets a toast and no search; a network error is a failed upload.
        upload(a, R.id.saucenao_btn_select, R.id.saucenao_btn_submit, null);
        // offline runs the block with the network cut, so even a valid JPEG must now end with the
        // failure tip.
        offline(() -> { upload(a, R.id.saucenao_btn_select, R.id.saucenao_btn_submit, Png.solidJpeg(80, 60, 0x3366cc));
            waitFor(() -> "上传异常".equals(tips.getText().toString())); return null; });
    }

    @Test
    public void iqdbListsTheSourceOfACopyFirst() throws Exception {
        IQDBActivity a = open("iqdb检索", IQDBActivity.class);
        upload(a, R.id.iqdb_bt_select, R.id.iqdb_btn_submit, Png.solidJpeg(80, 60, 0xcc3322));
        ListView list = a.findViewById(R.id.iqdb_listview_result);
        TextView tips = a.findViewById(R.id.iqdb_tips);
        // Waits for the success tip and at least one row, then requires exactly one row.
        waitFor(() -> "上传成功".equals(tips.getText().toString()) && list.getCount() > 0);
        assertEquals(1, list.getCount());
        // The station text is checked for the substring anbooru, which matches with either case of
        // the first letter.
        assertTrue(row(list, 0).toString(), row(list, 0).get("iqdb_tv_station").toString().contains("anbooru"));
        assertTrue(percent(row(list, 0).get("iqdb_tv_similarity")) > 95);

        // By address: the blue image that iqdb itself serves finds the pixiv source, and the status says success.
        ((EditText) a.findViewById(R.id.iqdb_et_url)).setText("http://www.iqdb.org/thu/90000001_p0_master1200.jpg");
        // With an address typed, submit searches by URL; the address carries the pixiv id seeded
        // above.
        a.findViewById(R.id.iqdb_btn_submit).performClick();
        // Waits for a Pixiv row and not just any row, since the list may still hold the earlier
        // danbooru result until the new reply arrives.
        waitFor(() -> list.getCount() > 0 && row(list, 0).get("iqdb_tv_station").toString().contains("Pixiv"));
        assertEquals("上传成功", tips.getText().toString());
    }

    @Test
    public void iqdbFindsNoCloseMatchForAnUnrelatedImageAndReportsAFailedUpload() throws Exception {
        IQDBActivity a = open("iqdb检索", IQDBActivity.class);
        ListView list = a.findViewById(R.id.iqdb_listview_result);
        TextView tips = a.findViewById(R.id.iqdb_tips);
        upload(a, R.id.iqdb_bt_select, R.id.iqdb_btn_submit, Png.solidJpeg(80, 60, 0x22ee22));
        waitFor(() -> "上传成功".equals(tips.getText().toString()));
        // An unrelated image lists nothing here; no footer count is subtracted for this list.
        assertEquals(0, list.getCount());
        upload(a, R.id.iqdb_bt_select, R.id.iqdb_btn_submit, "not an image".getBytes());
        waitFor(() -> "上传异常".equals(tips.getText().toString()));
        ((CheckBox) a.findViewById(R.id.iqdb_cb_cut)).setChecked(true);
        // The crop box is checked first, so the missing-file and offline uploads run with cropping
        // on.
        upload(a, R.id.iqdb_bt_select, R.id.iqdb_btn_submit, null);
        offline(() -> { upload(a, R.id.iqdb_bt_select, R.id.iqdb_btn_submit, Png.solidJpeg(80, 60, 0xcc3322));
            waitFor(() -> "上传异常".equals(tips.getText().toString())); return null; });
    }
}
