/*
 * Drives the settings screen through Robolectric and reads the stored preferences back to check
 * what each setting wrote. Each test launches the shelf, opens the settings screen from it, and
 * changes settings through their rows or spinners. The first test covers every kind of row:
 * toggles, the start-page picker, the download folder, cache clearing, the terms page and the
 * theme. It ends with the result code the shelf acts on. The second test starts the app again with
 * a main-launcher intent to check which page opens over the shelf.
 */
package com.melveto.ui;

import static com.melveto.ui.ShelfSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.melveto.StandIn;
import com.melveto.bookplayer.AppEnvironment;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.CalcBookDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screen (AppSettingActivity) opened from the shelf, the start-page picker
 * InitMainSelectActivity, and the start page applied at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingTest {

    /** Picks a spinner entry as its drop-down does, after the row opened it. */
    private static void pick(Activity settings, int row, int spinner, int position) throws InterruptedException {
        // The row is clicked before the spinner is set, as when the user opens the spinner from
        // its row. The settle call afterward lets the selection's follow-up work, such as a
        // dialog, happen before the caller checks anything.
        settings.findViewById(row).performClick();
        ((AppCompatSpinner) settings.findViewById(spinner)).setSelection(position);
        settle();
    }

    @Test
    public void settingsRowsStoreWhatTheProgramReadsBack() throws Exception {
        BookShelfActivity shelf = launch();
        ActivityController<AppSettingActivity> screen = settingsFrom(shelf);
        AppSettingActivity settings = screen.get();
        // Snapshot taken before any click. Each toggle is checked against the negation of this
        // snapshot, so the test does not depend on the default values.
        Preference before = stored();

        settings.findViewById(R.id.appset_user_sync).performClick();
        settings.findViewById(R.id.appset_store_push_noti).performClick();
        settings.findViewById(R.id.appset_library_push_noti).performClick();
        settings.findViewById(R.id.read_book_yn).performClick();
        // Each value is read from storage right after the clicks, so every row click must write
        // its flipped flag at once, not when the screen closes.
        assertEquals(!before.isUseSyncReadInfo(), stored().isUseSyncReadInfo());
        assertEquals(!before.isReceiveMelvetoNotification(), stored().isReceiveMelvetoNotification());
        assertEquals(!before.isReceiveLibraryNotification(), stored().isReceiveLibraryNotification());
        assertEquals(!before.isReadBookYn(), stored().isReadBookYn());

        // Start page: the second entry of this (not B2C) build is the library.
        pick(settings, R.id.appset_main_select, R.id.appset_main_select_spinner, 1);
        // Position 1 of the start-page spinner is stored as INIT_SET_LIBRARY. The picker opened
        // next must show this stored choice as its checked box.
        assertEquals(AppSettingActivity.INIT_SET_LIBRARY, stored().getInitMainPage());
        // The picker is built with an empty intent, so the checked box it shows can come only from
        // the stored preference.
        InitMainSelectActivity picker = Robolectric.buildActivity(InitMainSelectActivity.class, new Intent()).setup().get();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.init_set_library_checkbox).getVisibility());
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.init_set_bookshelf_checkbox).getVisibility());
        // Choosing the bookshelf and pressing OK must return RESULT_OK, store the bookshelf page
        // and mark the start-page setting as checked.
        picker.findViewById(R.id.init_set_bookshelf).performClick();
        picker.findViewById(R.id.init_set_okbtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(AppSettingActivity.INIT_SET_BOOKSHELF, stored().getInitMainPage());
        assertTrue(stored().isCheckedMainPageSetting());

        // Download folder: this device has no SD card, so the choice is refused and stays internal.
        String folder = stored().getBookFileDownloadLocation();
        // Position 1 asks for the external folder. With no SD card the screen shows the refusal
        // message, and confirming it must put the spinner back to position 0 and leave the stored
        // folder unchanged.
        pick(settings, R.id.appset_down_path, R.id.appset_down_path_spinner, 1);
        assertEquals(settings.getString(R.string.dontHaveSdCard), message(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((AppCompatSpinner) settings.findViewById(R.id.appset_down_path_spinner)).getSelectedItemPosition());
        assertEquals(folder, stored().getBookFileDownloadLocation());

        // Clearing the cache drops the page counts the reader keeps.
        CalcBookDTO counted = new CalcBookDTO();
        // The page-count record is keyed by book number, split number, file type and count type,
        // and the lookup after clearing uses the same four values.
        counted.setBook_num("alpha");
        counted.setSplit_num("00");
        counted.setFile_type("U");
        counted.setCalc_type("0");
        library().insertCalcBook(counted);
        // The cache row asks for confirmation first, and only the positive button clears. The
        // settle call lets the dialog appear before it is pressed.
        settings.findViewById(R.id.appset_cache_remove).performClick();
        settle();
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertNull(library().selectCalcBook("alpha", "00", "U", "0"));

        settings.findViewById(R.id.appset_access_terms).performClick();
        // Builds the activity that the click started, so the last address its web view loaded can
        // be compared with the notice page address.
        AccessTermsActivity terms = follow(settings, AccessTermsActivity.class);
        WebView page = terms.findViewById(R.id.webViewAppSetting);
        assertEquals("https://www.terms-host.example/book/app/notice_view.asp?num=24007", shadowOf(page).getLastLoadedUrl());

        // Position 1 of the theme spinner is stored as theme 2, so the spinner position and the
        // stored number differ by one.
        pick(settings, R.id.appset_bookshelf_theme, R.id.appset_theme_spinner, 1);
        assertEquals(2, stored().getBookshelfTheme());
        // The theme change rebuilt the screen (the serial is typed into the new one, and stored
        // when the screen closes); its back button tells the shelf to rebuild too.
        ((TextView) settings.findViewById(R.id.appset_identity_num)).setText("LIB-77");
        // Result code 14 is the value fed back to the shelf below, where it makes the shelf finish
        // and rebuild with the new theme.
        settings.findViewById(R.id.app_setting_back_btn).performClick();
        assertEquals(14, shadowOf(settings).getResultCode());
        // The serial reaches storage only once the screen closes, so pause, stop and destroy must
        // run before it is read.
        screen.pause().stop().destroy();
        assertEquals("LIB-77", stored().getSerial_num());
        // The result is handed to the shelf directly, and settle lets it finish itself. A shelf
        // built afterward must use the second bookshelf theme.
        shadowOf(shelf).receiveResult(new Intent(shelf, AppSettingActivity.class), 14, null);
        settle();
        assertTrue(shelf.isDestroyed());
        BookShelfActivity themed = Robolectric.buildActivity(BookShelfActivity.class, new Intent()).setup().get();
        // getThemeResId is called by name through reflection, so renaming that method breaks this
        // line.
        assertEquals(R.style.AppTheme_Bookshelf2, (int) ReflectionHelpers.callInstanceMethod(themed, "getThemeResId"));
    }

    @Test
    public void theStartPageChosenOpensOverTheShelfAtTheNextStart() throws Exception {
        // Only the stored start page matters here, so the settings activity stays open while the
        // app is started again.
        AppSettingActivity settings = settingsFrom(launch()).get();
        pick(settings, R.id.appset_main_select, R.id.appset_main_select_spinner, 1);
        // The app is started with a main-launcher intent. The first activity must be the shelf,
        // and the next one opened over it the web view with the library page address.
        Activity shelf = StandIn.awaitNext(StandIn.launch(new Intent(Intent.ACTION_MAIN)));
        assertEquals(BookShelfActivity.class, shelf.getClass());
        Activity web = StandIn.next(shelf);
        assertEquals(WebViewActivity.class, web.getClass());
        assertEquals(AppEnvironment.B2BLIBRARY_PAGE, web.getIntent().getStringExtra("url"));

        // Position 0 makes the shelf the start page again, so no activity may follow it.
        pick(settings, R.id.appset_main_select, R.id.appset_main_select_spinner, 0);
        shelf = StandIn.awaitNext(StandIn.launch(new Intent(Intent.ACTION_MAIN)));
        assertEquals(BookShelfActivity.class, shelf.getClass());
        assertNull(StandIn.next(shelf));
    }
}
