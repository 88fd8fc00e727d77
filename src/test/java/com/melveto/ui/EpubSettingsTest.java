/*
 * Checks that the reader's settings screens change both the stored preferences and the open book.
 * Each screen is reached through the menu: the viewer starts the menu, the menu's result is fed
 * back, and the viewer then starts the settings screen, which is built from that intent. Saved
 * values are read through a new Preference. The effect on the page is read through the document's
 * object counts, view rect and captured pixels. Further tests cover the tablet spread layout and
 * the font screen's import and download of font files.
 */
package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.document;
import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.importThroughFileList;
import static com.melveto.ui.ReaderTestSupport.openFromShelf;
import static com.melveto.ui.ReaderTestSupport.settle;
import static com.melveto.ui.ReaderTestSupport.settleUntil;
import static com.melveto.ui.ReaderTestSupport.shelf;
import static com.melveto.ui.ReaderTestSupport.tap;
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.NextPageEffect;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.melveto.StandIn;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.nio.file.Files;

/**
 * The reader's display settings, reading settings and info bar, and fonts; each change is
 * saved (read back through a new Preference) and lays the open book out again.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubSettingsTest {
    /**
     * Set by open() and used by the helpers, so every test must call open() first.
     */
    private ActivityController<Epub30ViewerActivity> controller;
    private Epub30ViewerActivity viewer;
    /**
     * Holds the intent the viewer used to start the settings screen, so a later result can be
     * delivered against it.
     */
    private Intent started;

    private void open() throws Exception {
        importThroughFileList(writeEpub(importFolder(), "sample.epub", "Sample Book"));
        controller = openFromShelf(shelf(), "Sample Book");
        viewer = controller.get();
    }

    /** Menu, then its viewer-setting (11) or setting (12) button; the viewer opens that screen. */
    private <T extends Activity> T settingsScreen(int button, Class<T> screen) throws InterruptedException {
        // Taps at mid width, 200 pixels down, which opens the menu rather than turning a page.
        tap(viewer, viewer.getWindow().getDecorView().getWidth() / 2, 200);
        Intent menuIntent = shadowOf(viewer).getNextStartedActivity();
        EpubMenuActivity menu = Robolectric.buildActivity(EpubMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(button).performClick();
        // The viewer starts the settings screen only after it receives the menu's result, so the
        // screen intent is read after this line.
        shadowOf(viewer).receiveResult(menuIntent, shadowOf(menu).getResultCode(), null);
        started = shadowOf(viewer).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /**
     * A new Preference reads what has been stored, not what the viewer holds in memory.
     */
    private static Preference saved() {
        return new Preference(RuntimeEnvironment.getApplication());
    }

    @Test
    public void displaySettingsAreSavedAndLayTheBookOutAgain() throws Exception {
        open();
        EpubDocument book = document();
        EpubViewerSettingActivity settings = settingsScreen(R.id.viewerSettingBtn, EpubViewerSettingActivity.class);

        // The object count is the number of characters laid out on the current page, so a larger
        // font must lower it.
        long perPage = book.getObjectCount();
        settings.findViewById(R.id.fontSizeLargerBtn).performClick();
        settle();
        assertEquals("14pt", saved().getFontSize());
        assertEquals("14pt", book.getFontSize());
        assertTrue("fewer characters fit a page", book.getObjectCount() < perPage);

        perPage = book.getObjectCount();
        settings.findViewById(R.id.lineHeightWidelyBtn).performClick();
        settle();
        assertEquals("2.2em", saved().getMinLineHeight());
        assertTrue(book.getObjectCount() < perPage);

        // Larger margins shrink the text rect; the rect from before the change is kept to compare
        // both width and height.
        Rect view = book.getViewRect();
        settings.findViewById(R.id.leftRightLargerBtn).performClick();
        settings.findViewById(R.id.topBottomLargerBtn).performClick();
        settle();
        assertTrue(saved().getLeftRightMargin() > 0);
        assertTrue(book.getViewRect().width() < view.width());
        assertTrue(book.getViewRect().height() < view.height());

        ((Spinner) settings.findViewById(R.id.changeAlign)).setSelection(1);
        settle();
        assertEquals(1, saved().getTextAlign());

        // Clicking auto brightness turns it off, after which the seek bar sets a manual level.
        settings.findViewById(R.id.autoBrithness).performClick();
        ((SeekBar) settings.findViewById(R.id.brithnessProgressBar)).setProgress(499);
        assertFalse(saved().isAutoBrithness());
        assertEquals(0.5f, saved().getScreenBrightness(), 0.01f);
        assertEquals(0.5f, settings.getWindow().getAttributes().screenBrightness, 0.01f);

        // A theme closes the screen with 10; the viewer recolours the page and opens it again.
        settings.findViewById(R.id.theme3).performClick();
        // The viewer handles a theme through result code 10, delivered here against the saved
        // start intent.
        assertEquals(10, shadowOf(settings).getResultCode());
        shadowOf(viewer).receiveResult(started, 10, null);
        settle();
        int page = ContextCompat.getColor(viewer, R.color.viewerBackgroundColor3);
        assertEquals(3, saved().getViewerTheme());
        assertEquals(page, saved().getBackgroundColor());
        Bitmap shown = Bitmap.createBitmap(viewer.getWindow().getDecorView().getWidth(), viewer.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
        book.captureView(shown);
        Rect text = book.getViewRect();
        // The bottom-left corner of the text rect shows the page background, and the top-left
        // shows the first line in the theme's text colour.
        assertEquals(page, shown.getPixel(text.left + 1, text.bottom - 1));
        assertEquals(ContextCompat.getColor(viewer, R.color.viewerTextColor3), shown.getPixel(text.left + 1, text.top + 1));
        // After recolouring, the viewer starts the display settings screen again.
        assertEquals(EpubViewerSettingActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readingSettingsAndInfoBarItemsChangeTheReader() throws Exception {
        open();
        EpubSettingActivity settings = settingsScreen(R.id.settingBtn, EpubSettingActivity.class);
        ((Spinner) settings.findViewById(R.id.changePageEffect)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.pageDirectionSpinner)).setSelection(1);
        // Both switches are toggled from their starting state; the asserts below expect them to be
        // off.
        settings.findViewById(R.id.volumeKeySwitch).performClick();
        settings.findViewById(R.id.wakeModeSwitch).performClick();
        settings.findViewById(R.id.addInfoBtn).performClick();
        Intent addInfoIntent = shadowOf(settings).getNextStartedActivity();
        EpubAddInfoActivity addInfo = Robolectric.buildActivity(EpubAddInfoActivity.class, addInfoIntent).setup().get();
        // Picks the current time for the right info slot, which the preference stores as 3.
        addInfo.findViewById(R.id.currentTimeRight).performClick();
        addInfo.findViewById(R.id.backBtn).performClick();
        shadowOf(settings).receiveResult(addInfoIntent, shadowOf(addInfo).getResultCode(), null);
        settle();
        settings.findViewById(R.id.backBtn).performClick();
        // Leaving settings starts the viewer again; the new intent plus a pause and resume make it
        // pick up the stored settings.
        controller.newIntent(shadowOf(settings).getNextStartedActivity());
        controller.pause().resume();
        settle();

        Preference saved = saved();
        assertEquals(NextPageEffect.SLIDE, saved.getNextPageEffect());
        assertEquals(1, saved.getPageDirection());
        assertFalse(saved.isPageMoveOnVolumeKey());
        assertFalse(saved.isWakeMode());
        assertEquals(3, saved.getViewerAddInfoRight());
        // With wake mode off, the window no longer carries the keep-screen-on flag.
        assertEquals(0, viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The right slot now shows a time: a prefix word, a space, then two-digit hours and
        // minutes.
        assertTrue(((TextView) viewer.findViewById(R.id.addInfoRight)).getText().toString().matches("(오전|오후) \\d\\d:\\d\\d"));

        // Right to left: the left side turns forward, with the slide effect; volume keys no longer turn.
        tap(viewer, 10, 200);
        // With page direction 1, a tap near the left edge turns forward, so two taps move the page
        // index to 1 and then 2.
        assertEquals(1, document().getTotalPageNum());
        tap(viewer, 10, 200);
        assertEquals(2, document().getTotalPageNum());
        // Volume down leaves the page at 2 because volume-key turning was switched off.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        settle();
        assertEquals(2, document().getTotalPageNum());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aTabletShowsSpreadsUntilTwoPageViewIsSwitchedOff() throws Exception {
        open();
        EpubDocument book = document();
        // The xlarge-land qualifier gives a landscape tablet screen, where two-page view starts
        // on.
        assertTrue(book.isTwoPageView());
        // spreads is the page count converted to spreads, the total the info bar shows the
        // position against.
        int spreads = book.calcPageNumToTwoPageView(book.getTotalPageCount());
        assertEquals(book.getTotalLeftPageNum() + 1, book.getTotalRightPageNum());
        // replaceAll drops everything from the first parenthesis on, leaving only the position
        // over the total.
        assertEquals("1/" + spreads, ((TextView) viewer.findViewById(R.id.addInfoRight)).getText().toString().replaceAll("\\(.*", ""));
        // A tap near the right edge turns one whole spread, so the left page moves to 2 and the
        // info bar to 2.
        tap(viewer, viewer.getWindow().getDecorView().getWidth() - 10, 200);
        assertEquals(2, book.getTotalLeftPageNum());
        assertEquals("2/" + spreads, ((TextView) viewer.findViewById(R.id.addInfoRight)).getText().toString().replaceAll("\\(.*", ""));

        // Keeps the first object shown, to check that the same text stays on screen after the
        // layout changes.
        long shown = book.getObjectIndex();
        EpubSettingActivity settings = settingsScreen(R.id.settingBtn, EpubSettingActivity.class);
        settings.findViewById(R.id.table2PageView).performClick();
        settings.findViewById(R.id.backBtn).performClick();
        controller.newIntent(shadowOf(settings).getNextStartedActivity());
        settle();
        assertFalse(saved().isTwoPageViewOnTabletMode());
        assertTrue(book.isOnePageView());
        // One-page view has no right-hand content.
        assertNull(book.getRightContentName());
        // Each single page is now as wide as a spread, so the page count falls below the 2 *
        // spreads - 1 pages of the two-page layout.
        assertTrue("a page is twice as wide, so there are fewer", book.getTotalPageCount() < 2 * spreads - 1);
        assertTrue("the page shown holds the text shown before", book.getObjectIndex() <= shown && shown < book.getObjectCount());
    }

    @Test
    public void fontScreenImportsAFontFileAndItsPickIsUsed() throws Exception {
        open();
        EpubViewerSettingActivity settings = settingsScreen(R.id.viewerSettingBtn, EpubViewerSettingActivity.class);
        settings.findViewById(R.id.fontButton).performClick();
        EpubFontActivity fonts = Robolectric.buildActivity(EpubFontActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        fonts.findViewById(R.id.fontInstallGuide).performClick();
        // The install guide dialog's positive button is what launches the file picker.
        Dialog guide = ShadowDialog.getLatestDialog();
        ((AlertDialog) guide).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent pick = shadowOf(fonts).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File ttf = new File(importFolder(), "Reading Font.ttf");
        // Writes a small file into the import folder, to be handed back as the picked font.
        Files.write(ttf.toPath(), new byte[]{0, 1, 0, 0, 0, 4, 0, 0});
        LinearLayout list = fonts.findViewById(R.id.fontListLayout);
        int listed = list.getChildCount();
        // Delivers the picked file as the picker's result; the import runs off the main flow, so
        // the test waits until a new row joins the list.
        shadowOf(fonts).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ttf)));
        settleUntil(() -> list.getChildCount() > listed);

        // Finds the row by its shown name, which lacks the .ttf extension that the saved font name
        // keeps.
        LinearLayout imported = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.text);
            if (name != null && "Reading Font".contentEquals(name.getText())) {
                imported = (LinearLayout) list.getChildAt(i);
            }
        }
        imported.findViewById(R.id.clickLayout).performClick();
        settle();
        // Choosing an imported font stores its file name and turns CSS font families off, and the
        // open document uses the font at once.
        assertEquals("Reading Font.ttf", saved().getFontName());
        assertFalse(saved().isUseCssFontFamily());
        assertEquals("Reading Font.ttf", document().getFontFamily());
        assertEquals(android.view.View.VISIBLE, imported.findViewById(R.id.checked).getVisibility());
    }

    @Test
    public void fontScreenDownloadsTheFontZipFromTheServerAndListsItsFonts() throws Exception {
        // StandIn is cleared so the first install tap finds no archive, which the failure check
        // below needs.
        StandIn.clear();
        // Builds an in-memory zip with one font entry, put under the requested path only after the
        // first attempt has failed.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("KoPubDotumBold.ttf"));
            out.write(new byte[]{0, 1, 0, 0, 0, 4, 0, 0});
            out.closeEntry();
        }
        open();
        EpubViewerSettingActivity settings = settingsScreen(R.id.viewerSettingBtn, EpubViewerSettingActivity.class);
        settings.findViewById(R.id.fontButton).performClick();
        EpubFontActivity fonts = Robolectric.buildActivity(EpubFontActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        // Neither server has the archive yet: the failure is shown, and a later tap tries again.
        fonts.findViewById(R.id.kopubInstallBtn).performClick();
        // The download finishes later, so the test waits for the failure toast before checking it.
        settleUntil(() -> fonts.getString(R.string.kopubDownloadFail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(fonts.getString(R.string.kopubDownloadFail), ShadowToast.getTextOfLatestToast());
        // The archive is now present under the path the install requests, so the second tap can
        // succeed.
        StandIn.put("files/fonts/KOPUB_TTF_FONTS.zip", zip.toByteArray());
        fonts.findViewById(R.id.kopubInstallBtn).performClick();
        // Waits until the preference marks the fonts as installed, then settles so the file check
        // and the list below see the result.
        settleUntil(() -> saved().isInstalledKopubFonts());
        settle();
        // The zip entry is unpacked under its own name into the app's files directory.
        assertTrue(new File(fonts.getFilesDir(), "KoPubDotumBold.ttf").isFile());
        LinearLayout list = fonts.findViewById(R.id.fontListLayout);
        boolean listed = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.text);
            // The row shows the font's display name, not its file name.
            listed |= name != null && "KoPub돋움체 Bold".contentEquals(name.getText());
        }
        assertTrue(listed);
    }
}
