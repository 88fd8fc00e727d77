/*
 * Pins the PDF viewer's page rules using the book that PdfTestSupport writes. It covers taps,
 * drags and volume keys at both ends of a left-to-right book and a right-to-left comic, the
 * pairing of pages two at a time in landscape, hiding search when no page has text, and the error
 * dialog for protected files. Books are opened straight through LoadActivity with load and follow,
 * skipping the shelf. Each step reads the page index from the PdfPlayer and the latest toast, so
 * the order of taps and key presses inside a test matters.
 */
package com.melveto.ui;

import static com.melveto.ui.PdfTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The rules the PDF jobs rest on: page moves at both ends and in each direction, two-page pairing, DRM refusal. */
@RunWith(RobolectricTestRunner.class)
public class PdfRulesTest {
    @Test
    public void pagesStopAtBothEndsAndFollowTheReadingDirection() throws Exception {
        // follow(load(...)) builds the viewer that LoadActivity starts for the book.
        Activity viewer = follow(load(addBook("pdf1", "Fruit pages", "L")));
        viewer.findViewById(R.id.booknavi_ltr).performClick();
        // In a left-to-right book a tap near the left edge goes back; on page 0 the viewer stays
        // and shows the firstPage toast.
        tap(viewer, 0.05f, 0.5f);
        assertEquals(0, shownPage(viewer));
        assertEquals(viewer.getString(R.string.firstPage), ShadowToast.getTextOfLatestToast());
        // Four volume-down presses step from index 0 to 4, the last of five pages.
        for (int i = 0; i < 4; i++) key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, shownPage(viewer));
        // A drag to the left turns forward here, so on the last page the viewer stays and shows
        // lastPage.
        drag(viewer, -0.3f, 0);
        assertEquals(4, shownPage(viewer));
        assertEquals(viewer.getString(R.string.lastPage), ShadowToast.getTextOfLatestToast());
        // Back leaves this viewer before the comic's viewer is opened.
        viewer.onBackPressed();

        // a right-to-left comic ("R") turns forward with a tap on the left or a drag to the right
        Activity comic = follow(load(addBook("pdf2", "Comic pages", "R")));
        // Reader type R shows the right-to-left guide instead of the left-to-right one.
        View guide = comic.findViewById(R.id.booknavi_rtl);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        // Mirrored: a left-edge tap goes 0 to 1 and a rightward drag 1 to 2; then a right-edge tap
        // and a leftward drag go back to 0, and one more right-edge tap stays with firstPage.
        tap(comic, 0.05f, 0.5f);
        assertEquals(1, shownPage(comic));
        drag(comic, 0.3f, 0);
        assertEquals(2, shownPage(comic));
        tap(comic, 0.95f, 0.5f);
        drag(comic, -0.3f, 0);
        assertEquals(0, shownPage(comic));
        tap(comic, 0.95f, 0.5f);
        assertEquals(0, shownPage(comic));
        assertEquals(comic.getString(R.string.firstPage), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Landscape shows two pages at once; the loop runs once for each reading direction with a
     * newly written book.
     */
    @Test
    @Config(qualifiers = "land")
    public void twoPagesPairAndTheLastOddPageStandsAlone() throws Exception {
        // the menu names a pair by its first page, right to left by its second (its slider is
        // mirrored on the screen, the same on the slider)
        for (String readerType : new String[] {"L", "R"}) {
            boolean rtl = readerType.equals("R");
            Activity viewer = follow(load(addBook("pdf" + readerType, "Pages " + readerType, readerType)));
            // Indexes 0 and 1 form the first pair: spreadAspect(0) is (612 + 842 * 792 / 595) /
            // 792, about 2.19.
            assertEquals(spreadAspect(0), shownAspect(viewer), 0.01f);
            // The percentage follows the page the ratio names, read left to right from the first
            // page and right to left from the second: 3 of 5 is 60%, 4 of 5 is 80%, and the
            // opening left-to-right pair reads 0%.
            assertEquals(rtl ? "1-2/5(40%)" : "1-2/5(0%)", progress(viewer));
            // One volume-down moves a whole pair, to indexes 2 and 3.
            key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals(spreadAspect(2), shownAspect(viewer), 0.01f);
            assertEquals(rtl ? "3-4/5(80%)" : "3-4/5(60%)", progress(viewer));
            // a bookmark set on the pair is shown on it
            Activity menu = menu(viewer);
            menu.findViewById(R.id.bookmarkBtn).performClick();
            returnTo(menu, viewer);
            assertEquals(View.VISIBLE, ((View) pageImage(viewer).getParent()).findViewById(R.id.bookmarkBig).getVisibility());
            // the slider's thumbnail shows the pair, and the last page alone, it is dragged to
            menu = menu(viewer);
            // Right to left the menu has its own slider, progressBarRtl; x() measures progress
            // from the left padding for both.
            SeekBar slider = menu.findViewById(rtl ? R.id.progressBarRtl : R.id.progressBar);
            ImageView thumbnail = menu.findViewById(R.id.thumbnailToc);
            // Progress 1 shows the pair 0-1 and progress 3 the pair 2-3, while progress 5 shows
            // only index 4, SIZES[4] at 300 by 400, since an odd fifth page has no partner.
            slide(slider, 0, 1);
            assertTrue(thumbnail.isShown());
            assertEquals(spreadAspect(0), thumbAspect(thumbnail), 0.01f);
            slide(slider, 1, 3);
            assertEquals(spreadAspect(2), thumbAspect(thumbnail), 0.01f);
            slide(slider, 3, 5);
            assertEquals((float) SIZES[4][0] / SIZES[4][1], thumbAspect(thumbnail), 0.01f);
            release(slider, 5);
            settle();
            // Released at 5, the viewer shows the lone last page at 5/5(100%); volume-down there
            // gives lastPage, and volume-up goes back to the pair 2-3.
            assertEquals((float) SIZES[4][0] / SIZES[4][1], shownAspect(viewer), 0.01f);
            assertEquals("5/5(100%)", progress(viewer));
            key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals(viewer.getString(R.string.lastPage), ShadowToast.getTextOfLatestToast());
            key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals(spreadAspect(2), shownAspect(viewer), 0.01f);
            viewer.onBackPressed();
        }
    }

    @Test
    public void searchIsOfferedOnlyForPagesWithText() throws Exception {
        // Five empty texts write pages without text content, as in a scanned book.
        File scan = writePdf(new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/scan.ppdf"), new String[] {"", "", "", "", ""});
        Activity viewer = follow(load(addBook(scan, "scan", "Scanned pages", "L")));
        // No page has text, so the menu hides search entirely (GONE) rather than leaving an empty
        // space.
        assertEquals(View.GONE, menu(viewer).findViewById(R.id.searchBtn).getVisibility());
    }

    @Test
    public void protectedPdfsAreRefused() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
        // a PDF book (.bpdf) without its certificate, with a certificate (.hsc), and a KPDF with a lending certificate (.hul)
        String[] files = {"drm1.bpdf", "drm2.bpdf", "drm3.kpdf"};
        // Each case pairs a file with an optional three-byte certificate and the error code its
        // message must contain.
        String[] certificates = {null, "drm2.hsc", "drm3.hul"};
        String[] codes = {"(오류코드:2)", "(오류코드:" + shadows.pdfreader.ShadowPdfPlayer.DRM_REFUSED + ")", "(오류코드:1)"};
        for (int i = 0; i < files.length; i++) {
            File book = writePdf(new File(dir, files[i]));
            if (certificates[i] != null) Files.write(new File(dir, certificates[i]).toPath(), new byte[] {1, 2, 3});
            Activity load = load(addBook(book, "drm" + i, "Locked " + i, "L"));
            // The load screen shows an error dialog instead of the viewer: no next screen is
            // started and BookPlayer holds no PdfPlayer.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            assertEquals(load.getString(R.string.app_error_raise), title.getText().toString());
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.startsWith("책읽기가 실패하였습니다.") && message.contains(codes[i]));
            assertNull(shadowOf(load).getNextStartedActivity());
            assertNull(BookPlayer.getInstance().getPdfPlayer());
            // The dialog's positive button finishes the load screen before the next case runs.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(load.isFinishing());
        }
    }

    /**
     * Reads the menu's progress text, then backs out of the menu so that the viewer receives the
     * next key or tap.
     */
    private static String progress(Activity viewer) throws InterruptedException {
        Activity menu = menu(viewer);
        String text = ((TextView) menu.findViewById(R.id.progressRatio)).getText().toString();
        menu.onBackPressed();
        return text;
    }
}
