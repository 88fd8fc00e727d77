package com.melveto.ui;

import static com.melveto.ui.PdfTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.melveto.digitallibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** The PDF settings (PdfSettingActivity) and view settings (PdfViewerSettingActivity), saved and applied. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PdfSettingTest {
    @Test
    public void settingsAreSavedAndApplied() throws Exception {
        addBook("pdf1", "Fruit pages", "L");
        Activity viewer = openFromShelf(startShelf(), "Fruit pages");
        viewer.findViewById(R.id.booknavi_ltr).performClick();
        assertEquals("two pages side by side", spreadAspect(0), shownAspect(viewer), 0.01f);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // scroll mode: one page, read top to bottom
        Activity settings = setting(viewer, R.id.settingBtn);
        settings.findViewById(R.id.scrollModeSwitch).performClick();
        close(settings);
        uncover(viewer);
        assertTrue(saved().isScrollViewPdf());
        assertEquals(0, shownPage(viewer));
        tap(viewer, 0.5f, 0.95f);
        assertEquals(1, shownPage(viewer));

        // no scroll, one page, top to bottom, no page turns by volume keys, screen may go off
        settings = setting(viewer, R.id.settingBtn);
        settings.findViewById(R.id.scrollModeSwitch).performClick();
        settings.findViewById(R.id.twoPageModeSwitch).performClick();
        pick(settings, R.id.pageDirectionSpinner, 1);
        settings.findViewById(R.id.volumeKeySwitch).performClick();
        settings.findViewById(R.id.wakeModeSwitch).performClick();
        settle();
        close(settings);
        uncover(viewer);
        assertFalse(saved().isScrollViewPdf());
        assertFalse(saved().isTwoPageViewPdf());
        assertEquals(2, saved().getLeftComicsPageDirection());
        assertFalse(saved().isPageMoveOnVolumeKey());
        assertFalse(saved().isWakeMode());
        assertEquals(1, shownPage(viewer));
        tap(viewer, 0.5f, 0.95f);
        assertEquals(2, shownPage(viewer));
        key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(2, shownPage(viewer));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // view settings: brightness, page focus, then a theme, which closes the screen
        Activity view = setting(viewer, R.id.viewerSettingBtn);
        view.findViewById(R.id.autoBrithness).performClick();
        ((SeekBar) view.findViewById(R.id.brithnessProgressBar)).setProgress(333);
        pick(view, R.id.pageFocusSpinner, 1);
        settle();
        view.findViewById(R.id.theme3).performClick();
        returnTo(view, viewer);
        close(follow(viewer)); // the theme (result 10) opens the view settings again
        uncover(viewer);
        assertFalse(saved().isAutoBrithness());
        assertEquals(0.333f, saved().getScreenBrightness(), 0.001f);
        assertEquals(0.333f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(3, saved().getViewerTheme());
        int paper = ContextCompat.getColor(viewer, R.color.viewerBackgroundColor3);
        assertEquals(paper, ((ColorDrawable) viewer.findViewById(R.id.pageView).getBackground()).getColor());
        assertEquals(1, saved().getPdfPageFocus());
        // the zoom is kept on the next page (page scale 0), moved to its top left (focus 1)
        doubleTap(viewer);
        tap(viewer, 0.5f, 0.95f);
        RectF shown = displayRect(viewer);
        assertTrue(shown.width() > pageImage(viewer).getWidth() * 1.5f);
        assertEquals(0f, shown.top, 1f);

        // page scale "fit to screen": the next page is shown whole again
        view = setting(viewer, R.id.viewerSettingBtn);
        pick(view, R.id.pageScaleSpinner, 1);
        settle();
        close(view);
        uncover(viewer);
        assertEquals(1, saved().getPdfPageScale());
        tap(viewer, 0.5f, 0.95f);
        assertEquals(pageImage(viewer).getWidth(), displayRect(viewer).width(), 1f);
    }

    /** Picks a choice of the shown spinner. */
    private static void pick(Activity screen, int spinner, int position) {
        Spinner view = screen.findViewById(spinner);
        assertTrue(view.isShown());
        view.setSelection(position);
    }

    /** From the viewer's menu, the settings screen behind the given button. */
    private static Activity setting(Activity viewer, int button) throws InterruptedException {
        Activity menu = menu(viewer);
        cover(viewer);
        menu.findViewById(button).performClick();
        if (button == R.id.viewerSettingBtn) {
            returnTo(menu, viewer); // result 11: the viewer opens the view settings
            return follow(viewer);
        }
        return follow(menu);
    }
}
