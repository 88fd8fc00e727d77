/*
 * Drives a series reader through Robolectric from a volume's last page into what follows it. A
 * volume or serial episode already in the library opens through ViewNextBookActivity. A volume the
 * store offers is shown in OrderTypeActivity and OrderActivity, and a paid order puts it in the
 * library. A book with no volumes gets the review page, and a preview opens through LoadActivity.
 * Each test seeds StandIn's rows and the library, reaches the last page with lastPage, taps past
 * it, and builds each next screen from the intent the previous one started, waiting on background
 * work with settle and settleUntil.
 */
package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.document;
import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.importThroughFileList;
import static com.melveto.ui.ReaderTestSupport.openFromShelf;
import static com.melveto.ui.ReaderTestSupport.openFromSeries;
import static com.melveto.ui.ReaderTestSupport.series;
import static com.melveto.ui.ReaderTestSupport.settle;
import static com.melveto.ui.ReaderTestSupport.settleUntil;
import static com.melveto.ui.ReaderTestSupport.shelf;
import static com.melveto.ui.ReaderTestSupport.tap;
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melveto.StandIn;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.B2COrder;
import com.melveto.hyoyeon.job.FindBookInfo;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * At the last page of a series volume the viewer opens the next volume from the library, or
 * asks the store for it (ContinuousOrderCheckHelper, b2c_order_next.asp) and offers it through
 * OrderTypeActivity / OrderActivity, where billing refuses; the review page; a preview.
 */
@RunWith(RobolectricTestRunner.class)
public class NextVolumeTest {

    /**
     * Runs before every test so rows put by one test (offers, coupons, billing) are not served to
     * the next.
     */
    @Before
    public void clearServer() {
        StandIn.clear();
    }


    /** Opens the shelf's first row (the series or serial), then its entry with this title at its last page. */
    private static ActivityController<Epub30ViewerActivity> lastPageOf(String title) throws Exception {
        ActivityController<Epub30ViewerActivity> controller = openFromSeries(title);
        lastPage(controller);
        return controller;
    }

    /**
     * Moves the open viewer to its last page through the menu, as a reader drags the progress bar,
     * then feeds the intent the menu started back into the viewer's controller with newIntent.
     */
    private static void lastPage(ActivityController<Epub30ViewerActivity> controller) throws Exception {
        Epub30ViewerActivity viewer = controller.get();
        EpubMenuActivity menu = menu(viewer);
        SeekBar seekBar = menu.findViewById(R.id.progressBar);
        // setProgress alone reports the change as not from the user; calling onStartTrackingTouch
        // and onStopTrackingTouch around it reproduces a finger drag that ends on the maximum.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seekBar.getMax());
        drag.onStopTrackingTouch(seekBar);
        // getNextStartedActivity also removes the intent from the shadow's queue, so a later check
        // sees only newer starts.
        controller.newIntent(shadowOf(menu).getNextStartedActivity());
        settle();
        // Page numbers count from zero, so the last page is the total minus one; a 10-page
        // document ends on page 9.
        assertEquals(document().getTotalPageCount() - 1, document().getTotalPageNum());
    }

    /** A tap in the middle of the page opens the menu. */
    private static EpubMenuActivity menu(Epub30ViewerActivity viewer) throws InterruptedException {
        // Half the decor width at y 200 lands mid-page; the menu is whatever the viewer starts
        // next, built here from that intent.
        tap(viewer, viewer.getWindow().getDecorView().getWidth() / 2, 200);
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EpubMenuActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EpubMenuActivity.class, intent).setup().get();
    }

    /** A tap on the right edge: the next page, or past the last one. */
    private static void tapNext(Epub30ViewerActivity viewer) throws InterruptedException {
        // Ten pixels in from the right edge counts as a next-page tap; the wait uses peek, leaving
        // the intent queued for started() to take.
        tap(viewer, viewer.getWindow().getDecorView().getWidth() - 10, 200);
        settleUntil(() -> shadowOf(viewer).peekNextStartedActivity() != null);
    }

    /** The screen `from` started, built from the intent it sent. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // This consumes the intent, so successive calls take successive starts; assertNotNull
        // gives a readable failure when nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " is started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The store's b2c_order_next.asp reply for the volume after v1: name, value, ... */
    private static void offer(String... pairs) throws Exception {
        // Twenty fixed strings describe volume v2 of series S1 and the added pairs follow them in
        // one row, so offer("price", "3000") yields 22 strings; bookcash 5000 here is the book
        // cash OrderActivity later shows as available.
        String[] item = {"book_num", "v2", "series_num", "S1", "split_num", "00", "file_type", "U", "title", "Volume 2",
                "sell_yn", "N", "sell_able_yn", "Y", "bookcash", "5000", "savemoney", "1000", "gift_card", "0"};
        String[] all = new String[item.length + pairs.length];
        System.arraycopy(item, 0, all, 0, item.length);
        System.arraycopy(pairs, 0, all, item.length, pairs.length);
        StandIn.rows("offers/v1-next.txt", StandIn.row(all));
    }

    @Test
    public void theNextVolumeInTheLibraryOpensFromTheLastPage() throws Exception {
        series(2, 2);
        Epub30ViewerActivity viewer = lastPageOf("Volume 1").get();

        // With v2 in the library, tapping past the last page starts ViewNextBookActivity carrying
        // v2's SeriesDTO and finishes this viewer.
        tapNext(viewer);
        ViewNextBookActivity next = started(viewer, ViewNextBookActivity.class);
        assertEquals("v2", ((SeriesDTO) next.getIntent().getParcelableExtra("series")).getBook_num());
        assertTrue("the viewer closes for the next volume", viewer.isFinishing());
        // ViewNextBookActivity starts the viewer only after its own work, so the test waits for
        // that start before building it.
        settleUntil(() -> shadowOf(next).peekNextStartedActivity() != null);
        Epub30ViewerActivity volume2 = started(next, Epub30ViewerActivity.class);
        settle();
        assertEquals("Volume 2", document().getTitle());
        assertEquals("Text/c1.xhtml", document().getContentName());
        // The new volume opens at its beginning: the first content file and page 0.
        assertEquals(0, document().getTotalPageNum());

        // Before the first page: the volume before.
        tap(volume2, 10, 200);
        // A tap at x 10 is the left edge; before the first page it leads back to v1 through
        // another ViewNextBookActivity.
        settleUntil(() -> shadowOf(volume2).peekNextStartedActivity() != null);
        ViewNextBookActivity prev = started(volume2, ViewNextBookActivity.class);
        assertEquals("v1", ((SeriesDTO) prev.getIntent().getParcelableExtra("series")).getBook_num());
        settleUntil(() -> shadowOf(prev).peekNextStartedActivity() != null);
        // Only that a viewer is started is checked, with peek, without building it.
        assertEquals(Epub30ViewerActivity.class.getName(), shadowOf(prev).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNextEpisodeOfASerialInTheLibraryOpensFromTheLastPage() throws Exception {
        File dir = importFolder();
        // The library as the server's order list puts a serial in it, its episodes downloaded.
        JSONArray episodes = new JSONArray();
        // Two rows for serial SR1, serialcount 1 and 2 with split_num 001 and 002, in the shape
        // putMyLibrarySerial reads.
        for (int i = 1; i <= 2; i++) {
            episodes.put(new JSONObject().put("serial_num", "SR1").put("user_num", "u1").put("order_num", "2")
                    .put("title", "Serial Story").put("author", "A Writer").put("publisher", "A House")
                    .put("serialcount", "" + i).put("split_num", "00" + i).put("file_type", "U").put("name", "Episode " + i));
        }
        MyLibraryManager library = BookPlayer.getInstance().getMyLibraryManager();
        library.putMyLibrarySerial(episodes);
        // The serial is found by its serial_num; its id then finds each episode by serialcount and
        // file type.
        DownloadDTO serial = library.findBook("SR1");
        for (int i = 1; i <= 2; i++) {
            SerialSplitDTO episode = library.findSerialBySerialCount(serial.getId(), i, "U");
            episode.setFile_name(writeEpub(dir, "e" + i + ".epub", "Episode " + i).getAbsolutePath());
            episode.setDownload_time("2024-01-02 00:00:00");
            // Saving a file path and download time for each episode lets the tap past episode 1
            // find episode 2 in the library.
            library.updateSerialDownloadTimeAndFilePath(episode);
        }
        Epub30ViewerActivity viewer = lastPageOf("Episode 1").get();

        tapNext(viewer);
        ViewNextBookActivity next = started(viewer, ViewNextBookActivity.class);
        // For a serial the extra is named serial and carries the episode's count, here 2, instead
        // of a series entry.
        assertEquals(2, ((SerialSplitDTO) next.getIntent().getParcelableExtra("serial")).getSerialcount());
        settleUntil(() -> shadowOf(next).peekNextStartedActivity() != null);
        started(next, Epub30ViewerActivity.class);
        settle();
        assertEquals("Episode 2", document().getTitle());
    }

    @Test
    public void aVolumeNotInTheLibraryIsOfferedAndTheCartRefuses() throws Exception {
        series(1, 1);
        // All three sell types come with prices; sell_type buy decides which radio starts checked,
        // and id fills the reader's name.
        offer("id", "reader1", "sell_type", "buy", "price", "3000", "own_able_yn", "Y", "own_price", "3000",
                "rental_able_yn", "Y", "rental_price", "1000", "rental_term", "7",
                "long_term_rental_able_yn", "Y", "long_term_rental_price", "2000");
        Epub30ViewerActivity viewer = lastPageOf("Volume 1").get();
        // Once the offer is in, the menu's next-book button is enabled.
        assertTrue("the store offers a next volume", menu(viewer).findViewById(R.id.move_next_book).isEnabled());

        tapNext(viewer);
        OrderTypeActivity types = started(viewer, OrderTypeActivity.class);
        assertEquals("reader1", text(types, R.id.userIdTv));
        assertEquals("다음 권을 ", text(types, R.id.prevNextTv));
        assertEquals("Volume 2", text(types, R.id.titleNameTv));
        assertEquals(View.GONE, types.findViewById(R.id.typeFreeticket).getVisibility());
        // Each price goes to its own field: long_term_rental_price 2000 to rental10Tv,
        // rental_price 1000 to rentalTv, rental_term 7 to rentalTerm.
        assertEquals(types.getString(R.string.sell_price, "3000"), text(types, R.id.buyTv));
        assertEquals(types.getString(R.string.sell_price, "2000"), text(types, R.id.rental10Tv));
        assertEquals(types.getString(R.string.sell_price, "1000"), text(types, R.id.rentalTv));
        assertEquals(types.getString(R.string.term_rental, "7"), text(types, R.id.rentalTerm));
        CompoundButton buy = types.findViewById(R.id.buyRadio);
        CompoundButton rental = types.findViewById(R.id.rentalRadio);
        assertTrue("the store's sell type is chosen", buy.isChecked());
        // Clicking rental unchecks buy, so the radios act as one group.
        rental.performClick();
        assertTrue(rental.isChecked());
        assertFalse(buy.isChecked());

        // Without billing rows the cart refuses: a toast appears, the screen stays open and no
        // volume reaches the library.
        types.findViewById(R.id.confirmBtn).performClick();
        settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("결제할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse("the refused order keeps the screen open", types.isFinishing());
        assertNull(BookPlayer.getInstance().getMyLibraryManager().findSeries("v2", "00", "U"));
    }

    @Test
    public void theOrderScreenShowsCouponsAndDiscountAndChecksThePassword() throws Exception {
        series(1, 1);
        // With this offer the tap past the last page starts OrderActivity itself, not
        // OrderTypeActivity, and password_input_yn Y turns the password check on.
        offer("sell_type", "buy", "price", "3000", "own_able_yn", "Y", "own_price", "3000", "password_input_yn", "Y");
        StandIn.rows("coupons.txt", StandIn.row("member_coupon_num", "c1", "name", "500원 할인", "discount", "500"),
                StandIn.row("member_coupon_num", "c2", "name", "반값", "discount", "1500"));
        Epub30ViewerActivity viewer = lastPageOf("Volume 1").get();

        tapNext(viewer);
        OrderActivity order = started(viewer, OrderActivity.class);
        settle();
        assertEquals("Volume 2", text(order, R.id.titleNameTv));
        assertEquals(order.getString(R.string.buy), text(order, R.id.serviceTypeTv));
        assertEquals("3000" + order.getString(R.string.won), text(order, R.id.amountTv));
        assertEquals(order.getString(R.string.available_bookcash) + " 5,000" + order.getString(R.string.won), text(order, R.id.bookcashTv));
        // The 5000 book cash covers the 3000 price, so book cash is preselected and mileage is
        // disabled.
        assertTrue("the book cash covers the price", ((CompoundButton) order.findViewById(R.id.bookcashRadio)).isChecked());
        assertFalse(order.findViewById(R.id.mileageRadio).isEnabled());
        Spinner coupons = order.findViewById(R.id.couponSpinner);
        // Three entries: one leading entry and then the two coupons, which puts coupon c2 at
        // position 2.
        assertEquals(3, coupons.getAdapter().getCount());
        assertEquals("반값", ((B2COrder.Coupon) coupons.getAdapter().getItem(2)).getName());

        // Choosing the 1500 coupon: 3000 minus 1500 leaves 1500, shown with the discount in
        // brackets once the pay button is enabled again.
        coupons.setSelection(2);
        settle();
        settleUntil(() -> order.findViewById(R.id.payBtn).isEnabled());
        assertEquals("1500" + order.getString(R.string.won) + "(할인 1500" + order.getString(R.string.won) + ")", text(order, R.id.amountTv));

        assertTrue("the store asks for the password", ((CompoundButton) order.findViewById(R.id.confirmPasswdCheckBox)).isChecked());
        // The first click with an empty password field is refused at once with the need_passwd
        // toast.
        order.findViewById(R.id.payBtn).performClick();
        assertEquals(order.getString(R.string.need_passwd), ShadowToast.getTextOfLatestToast());
        ((EditText) order.findViewById(R.id.passwdText)).setText("secret");
        order.findViewById(R.id.payBtn).performClick();
        // The second toast comes after background work, so the wait is for any toast other than
        // the first; the password secret is reported as mismatched.
        settleUntil(() -> !order.getString(R.string.need_passwd).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(order.getString(R.string.mismatched_passwd), ShadowToast.getTextOfLatestToast());
        assertFalse(order.isFinishing());
    }

    @Test
    public void aPaidOrderPutsTheVolumeInTheLibraryAndStartsIt() throws Exception {
        series(1, 1);
        offer("id", "reader1", "sell_type", "buy", "price", "3000", "own_able_yn", "Y", "own_price", "3000",
                "rental_able_yn", "Y", "rental_price", "1000", "password_view_yn", "N");
        // Billing set to paid, by the test alone: the cart accepts and the payment returns the volume.
        StandIn.rows("billing/paid.txt", StandIn.row("user_num", "u1", "order_num", "8", "book_num", "v2", "title", "Volume 2",
                "split_num", "00", "file_type", "U", "service_type", "buy", "series_num", "S1", "series_title", "The Series",
                "series_count", "2", "expire_date", "2099-12-31 00:00:00", "order_time", "2024-02-01 00:00:00", "view_yn", "Y"));
        Epub30ViewerActivity viewer = lastPageOf("Volume 1").get();

        tapNext(viewer);
        // Peeked before started() consumes it, because receiveResult needs that same intent to
        // route OrderTypeActivity's result back to the viewer.
        Intent sentTypes = shadowOf(viewer).peekNextStartedActivity();
        OrderTypeActivity types = started(viewer, OrderTypeActivity.class);
        types.findViewById(R.id.confirmBtn).performClick();
        settleUntil(types::isFinishing);
        assertEquals("the cart took it: on to the payment", 9, shadowOf(types).getResultCode());
        // Passing result code 9 on to the viewer makes it start OrderActivity, whose intent is
        // peeked for the same reason.
        shadowOf(viewer).receiveResult(sentTypes, 9, shadowOf(types).getResultIntent());
        Intent sent = shadowOf(viewer).peekNextStartedActivity();
        OrderActivity order = started(viewer, OrderActivity.class);
        settle();
        assertEquals(order.getString(R.string.buy), text(order, R.id.serviceTypeTv));
        order.findViewById(R.id.payBtn).performClick();
        settleUntil(order::isFinishing);
        // OrderActivity finishes with code 7 once payment returns the volume; the library then
        // holds v2 with series_count 2, taken from the billing row.
        assertEquals(7, shadowOf(order).getResultCode());
        SeriesDTO bought = BookPlayer.getInstance().getMyLibraryManager().findSeries("v2", "00", "U");
        assertNotNull("the bought volume is in the library", bought);
        assertEquals(2, bought.getSeries_count());

        // Handing code 7 to the viewer starts ViewNextBookActivity for v2.
        shadowOf(viewer).receiveResult(sent, 7, shadowOf(order).getResultIntent());
        ViewNextBookActivity next = started(viewer, ViewNextBookActivity.class);
        assertEquals("v2", ((SeriesDTO) next.getIntent().getParcelableExtra("series")).getBook_num());
        // Its file comes from the licence server, which always refuses.
        AlertDialog refused = StandIn.awaitDialog();
        assertNotNull(refused);
        // The dialog's message must contain this code; the assertion shows the message when it
        // does not.
        assertTrue(StandIn.message(refused), StandIn.message(refused).contains("9001"));
    }

    @Test
    public void theLastPageOfABookWithoutVolumesEndsAndTheMenuOpensTheReviewPage() throws Exception {
        // A single epub imported through the file list belongs to no series or serial.
        importThroughFileList(writeEpub(importFolder(), "single.epub", "Single Book"));
        ActivityController<Epub30ViewerActivity> controller = openFromShelf(shelf(), "Single Book");
        Epub30ViewerActivity viewer = controller.get();
        lastPage(controller);

        tap(viewer, viewer.getWindow().getDecorView().getWidth() - 10, 200);
        // With no next volume, the tap past the last page only shows the lastPage toast.
        assertEquals("this build is not the store's (IS_B2C): the last page is told", viewer.getString(R.string.lastPage),
                ShadowToast.getTextOfLatestToast());
        EpubMenuActivity menu = menu(viewer);
        menu.findViewById(R.id.reviewBtn).performClick();
        ReviewActivity review = started(menu, ReviewActivity.class);
        // The book number matches the imported file's name without its extension.
        assertEquals("single", review.getIntent().getStringExtra("book_num"));
        String url = shadowOf((WebView) review.findViewById(R.id.webView)).getLastLoadedUrl();
        // The URL is checked by its prefix only; further parameters may follow.
        assertTrue(url, url.startsWith("https://www.ebookstore.example/mRoute.asp?site=melveto&page_type=review&book_num=single"));
        review.findViewById(R.id.backBtn).performClick();
        assertTrue(review.isFinishing());
    }

    @Test
    public void aPreviewIsDownloadedAndOpenedOnce() throws Exception {
        importFolder();
        // The book row gives the preview's URL, and the epub bytes are put under the matching file
        // path for the download.
        StandIn.rows("books/p1.txt", StandIn.row("book_num", "p1", "title", "Preview Book",
                "preview_url", "https://pre.store.example/preview/p1.epub"));
        StandIn.put("files/preview/p1.epub", Files.readAllBytes(writeEpub(importFolder(), "p1.epub", "Preview Book").toPath()));
        // The preview entry as the program builds one (InitActivity.downloadPreview).
        DownloadDTO preview = new DownloadDTO();
        preview.setService_type(4);
        preview.setUser_num(BookPlayer.getInstance().getPreference().getDevice_key());
        preview.setBook_num("p1");
        preview.setSplit_num("00");
        preview.setFile_type("");
        // findBookInfo looks up p1 and fills the entry before the preview screen gets it.
        new FindBookInfo().findBookInfo("p1", preview);

        ActivityController<ViewPreviewActivity> controller = Robolectric.buildActivity(ViewPreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPreviewActivity.class)
                        .putExtra("book", preview)).setup();
        ViewPreviewActivity first = controller.get();
        // The screen downloads the file, starts LoadActivity and finishes; running the controller
        // to destroy first makes the single-start check cover teardown too.
        settleUntil(first::isFinishing);
        controller.pause().stop().destroy();
        Intent load = shadowOf(first).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), load.getComponent().getClassName());
        assertNull("LoadActivity is started once", shadowOf(first).getNextStartedActivity());
        DownloadDTO book = load.getParcelableExtra("book");
        // This entry, with its file name, is handed back below to open the preview a second time.
        assertTrue(book.getFile_name(), book.getFile_name().endsWith("/p100.epub"));

        Activity loading = Robolectric.buildActivity(LoadActivity.class, load).setup().get();
        settleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        started(loading, Epub30ViewerActivity.class);
        settle();
        assertEquals("Preview Book", document().getTitle());

        // The preview already downloaded opens at once, also once.
        controller = Robolectric.buildActivity(ViewPreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPreviewActivity.class).putExtra("book", book)).setup();
        ViewPreviewActivity screen = controller.get();
        // With the file already on disk the screen is finishing right after setup, without a wait.
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(LoadActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull("LoadActivity is started once", shadowOf(screen).getNextStartedActivity());
    }
}
