/*
 * Drives the app's deep links end to end under Robolectric. Each test writes rows and files into
 * the StandIn data folder, launches IntentActivity with a VIEW intent built from SCHEME plus a
 * path and query, and follows the screens it starts. It then checks both what those screens show
 * and what MyLibraryManager stored. The @Before hook empties the data folder so no test sees
 * another's rows. The helpers build the link intent, encode nested URLs, reach the library through
 * the BookPlayer singleton and read the shelf's first title, and Messages records each text the
 * launcher shows.
 */
package com.melveto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.ui.BookShelfActivity;
import com.melveto.ui.InitActivity;
import com.melveto.ui.LoadActivity;
import com.melveto.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's deep links (scheme bookcubedigitallibrary) through the launcher, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * Prefix that link() puts before every path, so tests pass only the path and query after it.
     */
    private static final String SCHEME = "bookcubedigitallibrary://";

    /**
     * Runs before each test so rows or files left by an earlier test can't answer this test's
     * requests.
     */
    @Before
    public void emptyServer() {
        StandIn.clear();
    }

    /**
     * Builds the intent the system would deliver for a tapped link; its data URI is SCHEME
     * followed by the given path and query.
     */
    private static Intent link(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME + link));
    }

    /**
     * A nested URL travels as a single query value, so its own ?, & and = are percent-encoded;
     * URLEncoder also turns spaces into +.
     */
    private static String encode(String url) {
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    /**
     * The library hangs off the BookPlayer singleton, so it holds what earlier steps of the same
     * test stored.
     */
    private static MyLibraryManager library() {
        return BookPlayer.getInstance().getMyLibraryManager();
    }

    /**
     * Starts the app again through ACTION_MAIN, which must land on the shelf, and reads the text
     * of the list's first row view; if the list has no child yet, getChildAt(0) returns null and
     * the call throws NullPointerException.
     */
    private static String firstShelfTitle() throws InterruptedException {
        Activity shelf = StartTest.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(BookShelfActivity.class, shelf.getClass());
        RecyclerView list = shelf.findViewById(R.id.bookshelf_book_list_fragment);
        return ((TextView) list.getChildAt(0).findViewById(R.id.row_text)).getText().toString();
    }

    @Test
    public void anOrderPutsItsBooksInTheLibraryAndReportsTheLicenceRefusal() throws Exception {
        // StandIn.row URL-encodes each value and joins the name=value pairs with &, one row per
        // line of the orders file.
        StandIn.rows("orders/5001.txt", StandIn.row("user_num", "M0001", "order_num", "5001", "book_num", "201900002",
                "split_num", "00", "file_type", "6", "title", "주문한 책", "service_type", "buy", "order_time", "2024-01-02 10:00:00"));
        StandIn.put("covers/201900002.jpg", StandIn.jpeg());

        // The order link is handled inside InitActivity, which ends in the dialog awaited on the
        // next line.
        Activity init = StandIn.launch(link("melveto/order?order_num=5001&view=Y"));
        AlertDialog error = StandIn.awaitDialog();

        assertEquals(InitActivity.class, init.getClass());
        assertTrue(StandIn.message(error), StandIn.message(error).contains("책파일 다운로드가 실패하였습니다.(오류코드:9001)"));
        // The book is expected in the library although its file download failed, so the order rows
        // are stored before the file fetch ends.
        DownloadDTO ordered = library().findBook("201900002");
        assertEquals("M0001", ordered.getUser_num());
        assertEquals(5001, ordered.getOrder_num());
        assertTrue(new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath(), "201900002.jpg").isFile());
        // The positive button finishes InitActivity; a fresh start afterwards must show the
        // ordered title as the shelf's first row.
        StandIn.click(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(init.isFinishing());
        assertEquals("주문한 책", firstShelfTitle());
    }

    @Test
    public void aSerialOrderFetchesTheCoverAndDownloadsTheEpisodeToView() throws Exception {
        // Two episode rows of one serial, splits 001 and 002; the rows file name joins the order
        // number and serial number with a hyphen.
        StandIn.rows("orders/6205-se0000901.txt",
                StandIn.row("user_num", "M0001", "order_num", "6205", "serial_num", "se0000901", "split_num", "001", "file_type", "6",
                        "title", "연재물", "name", "1화", "serialcount", "2", "view_yn", "Y", "download_yn", "Y"),
                StandIn.row("user_num", "M0001", "order_num", "6205", "serial_num", "se0000901", "split_num", "002", "file_type", "6",
                        "title", "연재물", "name", "2화", "serialcount", "2", "view_yn", "Y", "download_yn", "Y"));
        StandIn.put("covers/se0000901.jpg", StandIn.jpeg());

        Activity init = StandIn.launch(link("melveto/order?order_num=6205&serial_num=se0000901&view=Y"));
        AlertDialog error = StandIn.awaitDialog();

        assertEquals(InitActivity.class, init.getClass());
        assertTrue(StandIn.message(error), StandIn.message(error).contains("책파일 다운로드가 실패하였습니다.(오류코드:9001)"));
        // The cover is stored under the serial number, since these rows carry no book_num.
        assertTrue(new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath(), "se0000901.jpg").isFile());
    }

    @Test
    public void aDownloadCallbackPutsItsBooksOnTheShelf() throws Exception {
        StandIn.rows("orders/5002.txt", StandIn.row("user_num", "M0001", "order_num", "5002", "book_num", "201900005",
                "split_num", "00", "file_type", "6", "title", "받을 책", "service_type", "rental", "view_yn", "N"));
        // The cb value is a whole URL with its own query, encoded below so its & stays inside the
        // single cb parameter.
        String cb = "https://www.ebook-shop.example/xml/b2c_order_book_file_list.asp?os=android&order_num=5002";

        // awaitNext fails at once with the dialog's message if a dialog appears instead of a next
        // screen.
        Activity shelf = StandIn.awaitNext(StandIn.launch(link("melveto/down?cb=" + encode(cb))));

        assertEquals(BookShelfActivity.class, shelf.getClass());
        // The row sends the text rental as service_type, yet the stored book is expected to hold
        // the number 6.
        assertEquals(6, library().findBook("201900005").getService_type());
        RecyclerView list = shelf.findViewById(R.id.bookshelf_book_list_fragment);
        assertEquals("받을 책", ((TextView) list.getChildAt(0).findViewById(R.id.row_text)).getText().toString());
    }

    @Test
    public void aLibraryLendingLinkPutsTheLentBookOnTheShelf() throws Exception {
        // One lending row carrying the library's id and name, three per-lend paths and an expiry
        // far in the future.
        StandIn.rows("lends/7.txt", StandIn.row("library_id", "LIB01", "library_name", "시립도서관", "book_num", "201900003",
                "split_num", "00", "file_type", "6", "title", "빌린 책", "author", "저자", "publisher", "출판사",
                "create_time", "2024-01-01 00:00:00", "expire_time", "2099-01-15 00:00:00",
                "license_path", "https://library.store.example/lend/license.asp?id=7",
                "contents_path", "https://library.store.example/lend/contents.asp?id=7",
                "lendinfo_path", "https://library.store.example/lend/lendinfo.asp?id=7"));
        String callUrl = "https://library.store.example/mobile/b2b/lend.asp?lend_num=7&view_yn=N";

        // Unlike the order, down and preview links, this path sits directly after SCHEME rather
        // than under melveto/.
        Activity shelf = StandIn.awaitNext(StandIn.launch(link("b2b?callUrl=" + encode(callUrl))));

        assertEquals(BookShelfActivity.class, shelf.getClass());
        DownloadDTO lent = library().findBook("201900003");
        assertEquals(3, lent.getService_type());
        // The lend record is looked up by the stored book's id and must keep license_path exactly
        // as the row sent it.
        assertEquals("https://library.store.example/lend/license.asp?id=7", library().findLend(lent.getId()).getLicense_path());
        assertEquals("시립도서관", library().getLibrary("LIB01").getLibrary_name());
        RecyclerView list = shelf.findViewById(R.id.bookshelf_book_list_fragment);
        assertEquals("빌린 책", ((TextView) list.getChildAt(0).findViewById(R.id.row_text)).getText().toString());
    }

    @Test
    public void aPreviewLinkDownloadsThePreviewWithProgressAndOpensIt() throws Exception {
        StandIn.rows("books/201900004.txt", StandIn.row("book_num", "201900004", "title", "미리보기 책",
                "preview_url", "https://pre.store.example/preview/201900004.epub"));
        // 300,000 zero bytes, enough for the download to report many distinct percentages, which
        // the count check further down requires.
        byte[] preview = new byte[300_000];
        StandIn.put("files/preview/201900004.epub", preview);

        Activity init = StandIn.launch(link("melveto/preview?book_num=201900004"));
        // The watcher is attached only after launch returns, so it records texts set from then on;
        // each change adds the whole current text.
        List<String> messages = new ArrayList<>();
        ((TextView) init.findViewById(R.id.init_message)).addTextChangedListener(new Messages(messages));
        // awaitNext lets the preview download run while InitActivity rewrites its message.
        Activity load = StandIn.awaitNext(init);

        assertEquals(LoadActivity.class, load.getClass());
        DownloadDTO book = load.getIntent().getParcelableExtra("book");
        assertEquals("미리보기 책", book.getTitle());
        assertEquals(4, book.getService_type());
        // The preview row has no split_num, yet the file is expected as the book number followed
        // by 00: 201900004 gives 20190000400.epub.
        assertTrue(book.getFile_name(), book.getFile_name().endsWith("/20190000400.epub"));
        assertArrayEquals(preview, Files.readAllBytes(new File(book.getFile_name()).toPath()));
        // Each progress text is counted once after distinct(), since the same percentage can be
        // shown more than once.
        assertTrue(messages.toString(), messages.stream().filter(m -> m.endsWith("%) 진행중")).distinct().count() > 10);
        // The last progress text is the string resource, a newline, the title and 100% with the
        // same suffix.
        assertTrue(messages.toString(), messages.contains(init.getString(R.string.download_bookfile_progress) + "\n미리보기 책(100%) 진행중"));
        // The bytes are no EPUB: LoadActivity's load ends in its error within this test.
        assertNotNull(StandIn.awaitDialog());
    }

    @Test
    public void aPrelistenLinkDownloadsTheAudioPreviewAndOpensIt() throws Exception {
        // The prelisten URL ends in .baud; the stored book is expected to carry file type D.
        StandIn.rows("books/201900006.txt", StandIn.row("book_num", "201900006", "title", "들을 책",
                "prelisten_url", "https://pre.store.example/prelisten/201900006.baud"));
        StandIn.put("files/prelisten/201900006.baud", new byte[2048]);

        Activity load = StandIn.awaitNext(StandIn.launch(link("melveto/prelisten?book_num=201900006")));

        assertEquals(LoadActivity.class, load.getClass());
        DownloadDTO book = load.getIntent().getParcelableExtra("book");
        assertEquals("D", book.getFile_type());
        // Same naming as the preview file: book number plus 00, here with the .baud extension.
        assertTrue(book.getFile_name(), book.getFile_name().endsWith("/20190000600.baud"));
        assertEquals(2048, new File(book.getFile_name()).length());
        // The bytes are no audio book: LoadActivity's load ends in its error within this test.
        assertNotNull(StandIn.awaitDialog());
    }

    @Test
    public void aMoveLinkOpensItsPageOverTheShelf() throws Exception {
        // The page URL has its own query, which must come through intact as the url extra after
        // encoding.
        String page = "https://www.store.example/event/view.asp?num=3&from=app";

        Activity shelf = StandIn.awaitNext(StandIn.launch(link("move?url=" + encode(page))));

        assertEquals(BookShelfActivity.class, shelf.getClass());
        // The shelf itself starts WebViewActivity, so next() builds it from the shelf's recorded
        // intent.
        Activity web = StandIn.next(shelf);
        assertEquals(WebViewActivity.class, web.getClass());
        assertEquals(page, web.getIntent().getStringExtra("url"));
        assertNotNull(web);

        // A link with no query at all goes to the shelf.
        assertEquals(BookShelfActivity.class, StandIn.awaitNext(StandIn.launch(link("move"))).getClass());
    }

    /**
     * Collects every text of the launcher's message view in order; only afterTextChanged records,
     * because it sees the finished text.
     */
    private static class Messages implements android.text.TextWatcher {
        private final List<String> messages;

        Messages(List<String> messages) {
            this.messages = messages;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(android.text.Editable s) {
            messages.add(s.toString());
        }
    }
}
