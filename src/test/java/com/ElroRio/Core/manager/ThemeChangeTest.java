/*
 * Starts the app and checks that the toolbar shows #009688 and that the status bar is not
 * translucent. It then walks from Settings to the theme list, taps the first entry and checks that
 * the toolbar, the status bar and the stored preference all follow that theme. Each page opens as
 * a CommonActivity whose content container holds the page view, so next builds the activity from
 * the latest started intent and page takes the first child of that container.
 */
package com.ElroRio.Core.manager;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start applies the stored theme; picking one in Settings recolours the main toolbar and bars. */
public class ThemeChangeTest extends StubTestBase {

    @Test
    public void pickedThemeRecoloursTheMainScreen() throws Exception {
        final MainActivity main = startApp();
        final Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(Color.parseColor("#009688"), colour(toolbar));
        // A translucent status bar would hide the colour the theme gives it.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        main.onMenuItemClick(toolbar.getMenu().findItem(R.id.action_settings));
        CommonActivity settings = next(main);
        page(settings).findViewById(R.id.settings_theme).performClick();
        final RecyclerView themes = (RecyclerView) page(next(main));
        waitFor(() -> themes.getChildCount() > 0);
        themes.getChildAt(0).performClick();

        // The test relies on row 0 of the list being getThemes().get(0); its shadowColor must
        // become the status bar colour and its primaryColor string the stored preference.
        ThemeManager.Theme red = new ThemeManager().getThemes().get(0);
        assertEquals(Color.parseColor(red.primaryColor), colour(toolbar));
        assertEquals(Color.parseColor(red.shadowColor), main.getWindow().getStatusBarColor());
        assertEquals(red.primaryColor, PreferencesHelper.getString(main, "ThemeManager.theme"));
    }

    /**
     * Works only while the background is a ColorDrawable; any other drawable throws
     * ClassCastException.
     */
    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Consumes the next started intent recorded on the main activity, so each call moves past one
     * page, and runs the CommonActivity through setup.
     */
    private static CommonActivity next(MainActivity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
    }

    private static View page(CommonActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0);
    }
}
