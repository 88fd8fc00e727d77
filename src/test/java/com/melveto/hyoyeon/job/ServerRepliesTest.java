/*
 * Runs the app's server clients against StandIn, whose served files and rows each test sets up,
 * and checks how replies become results or exceptions. Each test builds only the clients it needs
 * and calls them with composed URLs. It asserts on return values, exception messages and the files
 * left on disk. StandIn is cleared and the books folder is made before each test. The callback
 * collects every DTO a downloader reports, so an empty list shows that a failed download reported
 * nothing.
 */
package com.melveto.hyoyeon.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melveto.StandIn;
import com.melveto.bookplayer.AppEnvironment;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.OrderInformationException;
import com.melveto.hyoyeon.manage.UpdateLendInfo;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.SeriesInfo;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.BookFileDownloadCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the app reads the servers' replies by, and their error paths, against the stand-in
 * server: licence and billing refusals, preview checks, malformed and error replies, the update
 * check, lend info, covers and the series list.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {
    /**
     * Filled only by the callback below, in the order the downloader reports.
     */
    private final List<Object> reported = new ArrayList<>();
    /**
     * Each overload records its argument, so the tests can check what was reported whatever its
     * type.
     */
    private final BookFileDownloadCallback callback = new BookFileDownloadCallback() {
        public void onReceivedDownloadInfo(DownloadDTO download) {
            reported.add(download);
        }

        public void onReceivedDownloadInfo(SeriesDTO series) {
            reported.add(series);
        }

        public void onReceivedDownloadInfo(SerialSplitDTO split) {
            reported.add(split);
        }
    };
    private File folder;

    @Before
    public void emptyServer() {
        StandIn.clear();
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
        folder.mkdirs();
    }

    /**
     * Builds a request for member M0001 at split "00" with service type 1. Only the book number
     * and file type vary between tests.
     */
    private static DownloadDTO book(String bookNum, String fileType) {
        DownloadDTO book = new DownloadDTO();
        book.setService_type(1);
        book.setUser_num("M0001");
        book.setBook_num(bookNum);
        book.setSplit_num("00");
        book.setFile_type(fileType);
        return book;
    }

    @Test
    public void theLicenceServerRefusesBooksAndEpisodesWithItsCode() {
        BookFileDownloader downloader = new BookFileDownloader(folder.getPath(), folder.getPath());
        SerialSplitDTO episode = new SerialSplitDTO();
        episode.setSplit_num("003");
        episode.setFile_type("6");

        // The licence refusal reaches the caller as OrderInformationException on both the book
        // path and the serial path.
        OrderInformationException book = assertThrows(OrderInformationException.class,
                () -> downloader.downloadBookFile(book("201900021", "6"), "dev-ice-key", callback, null));
        OrderInformationException serial = assertThrows(OrderInformationException.class,
                () -> downloader.downloadSerialFile(book("se0000021", "6"), episode, "dev-ice-key", callback, null));

        // The message carries code 9001 in its prefix, and both paths give the same text. Nothing
        // reaches the callback and no file is left behind, so a refusal leaves no partial
        // download.
        assertTrue(book.getMessage(), book.getMessage().startsWith("책파일 다운로드가 실패하였습니다.(오류코드:9001)"));
        assertEquals(book.getMessage(), serial.getMessage());
        assertTrue(reported.isEmpty());
        assertEquals(0, folder.list().length);
    }

    @Test
    public void billingLeavesEveryOrderUnpaid() throws IOException {
        B2COrder billing = new B2COrder();
        // Query parameters shared by every billing call below, each joined to its URL constant
        // along with any per-call extras.
        String item = "&member_num=M0001&book_num=201900022&split_num=00&file_type=6&service_type=buy";

        B2COrder.Order next = billing.getOrder(AppEnvironment.ORDER_NEXT_URL + item + "&flag=next");
        // The item is buyable but not bought. The cart, payment, free ticket and password steps
        // all come back flagged with an error, so none of them completes a purchase.
        assertFalse(next.isBuyDone());
        assertTrue(next.isBuyable());
        assertTrue(billing.orderCart(AppEnvironment.ORDER_CART_URL + item).hasError());
        assertTrue(billing.payProcess(AppEnvironment.ORDER_PROCESS_URL + item + "&price=1000").get(0).hasError());
        assertTrue(billing.freeticket(AppEnvironment.ORDER_FREETICKET_URL + item).get(0).hasError());
        assertTrue(billing.validatePassword(AppEnvironment.ORDER_VALIDATE_PASSWORD_URL + "?member_num=M0001&password=x").hasError());
        // The coupon discount comes back as the string "0", not as an error.
        assertEquals("0", billing.getCouponDiscountAmount(AppEnvironment.ORDER_COUPON_DISCOUNT_URL + item));
    }

    @Test
    public void aPreviewIsFetchedOnlyWhenTheServerFlagsOneThatExists() throws IOException {
        // Book 201900023's row has no preview_url; 201900024's names one that nothing serves.
        StandIn.rows("books/201900023.txt", StandIn.row("book_num", "201900023", "title", "미리보기 없음"));
        StandIn.rows("books/201900024.txt", StandIn.row("book_num", "201900024",
                "preview_url", "https://pre.store.example/preview/201900024.epub"));
        BookFileDownloader downloader = new BookFileDownloader(folder.getPath(), folder.getPath());

        IOException none = assertThrows(IOException.class, () -> downloader.downloadPreviewFile("201900023", "00", null, null));
        IOException missing = assertThrows(IOException.class, () -> downloader.downloadPreviewFile("201900024", "00", "", null));

        // Without the flag the downloader throws its own message without calling out. With the
        // flag, the fetch's 404 surfaces with the URL in the message.
        assertEquals("책파일이 존재하지 않습니다.", none.getMessage());
        assertEquals("https://pre.store.example/preview/201900024.epub Call Error:404", missing.getMessage());
    }

    @Test
    public void malformedRepliesFailAndErrorRepliesCarryTheirCode() throws IOException {
        // The row element is never closed, so the first reply is malformed. The second is a
        // well-formed error element with a code and a description.
        StandIn.put("files/replies/bad.xml", "<root><row book_num=\"201900025\"></root>".getBytes());
        StandIn.put("files/replies/error.xml", "<error><code>E-7</code><desc>대출 불가</desc></error>".getBytes());
        // Two lend rows for lend 8, splits 01 and 02, and only the second carries a licence path.
        StandIn.rows("lends/8.txt", StandIn.row("library_id", "LIB02", "library_name", "구립도서관", "book_num", "201900026", "split_num", "01"),
                StandIn.row("library_id", "LIB02", "library_name", "구립도서관", "book_num", "201900026", "split_num", "02",
                        "license_path", "https://library.store.example/lend/license.asp?id=8"));

        assertThrows(IOException.class, () -> new B2CDownService("https://pre.store.example/replies/bad.xml").process());
        // B2BWebService reads its reply in the constructor, so a malformed reply makes
        // construction itself throw.
        assertThrows(IOException.class, () -> new B2BWebService("KEY", "https://pre.store.example/replies/bad.xml"));
        B2BWebService refused = new B2BWebService("KEY", "https://pre.store.example/replies/error.xml");
        // An error reply does not throw: its code is kept and no download is built.
        assertEquals("E-7", refused.getErrorCode());
        assertNull(refused.getDownload());
        B2BWebService lent = new B2BWebService("KEY", "https://library.store.example/mobile/b2b/lend.asp?lend_num=8&view_yn=Y");
        assertNull(lent.getErrorCode());
        // With view_yn=Y in the request, isOpenViewer is expected true. Each row becomes one
        // series entry and one lend entry, in row order, and the library comes from the rows.
        assertTrue(lent.isOpenViewer());
        assertEquals(2, lent.getSeries().size());
        assertEquals("02", lent.getSeries().get(1).getSplit_num());
        assertEquals("https://library.store.example/lend/license.asp?id=8", lent.getLends().get(1).getLicense_path());
        assertEquals("구립도서관", lent.getLibrary().getLibrary_name());
    }

    @Test
    public void theUpdateCheckNeedsAServedFileOfAKnownFormat() throws IOException {
        // For type 6 with no served file the check throws. For the unknown type Z it returns false
        // without failing.
        assertThrows(IOException.class, () -> new CheckBookFileUpdated("201900027", "00", "6").isUpdated("2024-03-01 12:00:00"));
        assertFalse(new CheckBookFileUpdated("201900027", "00", "Z").isUpdated("2024-03-01 12:00:00"));
        File served = StandIn.put("files/2019/00027/20190002700.epb", new byte[4]);
        // The served file is dated 86,400,000 ms, one day, in the past, so a local date of now is
        // newer and is not reported as updated. An empty local date also gives false.
        served.setLastModified(System.currentTimeMillis() - 86_400_000L);
        assertFalse(new CheckBookFileUpdated("201900027", "00", "6").isUpdated(BookPlayer.dateString(new java.util.Date())));
        assertFalse(new CheckBookFileUpdated("201900027", "00", "6").isUpdated(""));
    }

    @Test
    public void theLendInfoRefusalLeavesTheLendAsItWas() throws Exception {
        StandIn.rows("lends/9.txt", StandIn.row("library_id", "LIB03", "library_name", "도서관", "book_num", "201900028",
                "split_num", "00", "file_type", "6", "title", "빌린 책", "expire_time", "2099-01-15 00:00:00",
                "license_path", "https://library.store.example/lend/license.asp?id=9",
                "contents_path", "https://library.store.example/lend/contents.asp?id=9",
                "lendinfo_path", "https://library.store.example/lend/lendinfo.asp?id=9"));
        B2BWebService reply = new B2BWebService("KEY", "https://library.store.example/mobile/b2b/lend.asp?lend_num=9");
        MyLibraryManager library = BookPlayer.getInstance().getMyLibraryManager();
        // Stores the lend in the library from the reply's library, download and lend parts, and
        // returns the download row whose id the update uses.
        DownloadDTO lent = library.pubMyLibraryLend(reply.getLibrary(), reply.getDownload(), reply.getLend());

        UpdateLendInfo update = new UpdateLendInfo(lent.getId(), 0);
        update.run();

        // The lend-info reply carries code 9001, yet the stored expiry and contents path stay as
        // they were, so a refused update writes nothing.
        assertTrue(update.getResponse(), update.getResponse().contains("<code>9001</code>"));
        LendDTO lend = library.findLend(lent.getId());
        assertEquals("2099-01-15 00:00:00", lend.getExpire_time());
        assertEquals("https://library.store.example/lend/contents.asp?id=9", lend.getContents_path());
        // The B2B download fails on the licence URL with status 403, which the message names.
        IOException contents = assertThrows(IOException.class, () -> new BookFileDownloader(folder.getPath(), folder.getPath())
                .downloadB2bFile("201900028", "00", false, lend.getLicense_path(), lend.getContents_path(), null));
        assertEquals("https://library.store.example/lend/license.asp?id=9 Call Error:403", contents.getMessage());
    }

    @Test
    public void coversNeedABookNumberAndAreNotFetchedAgainAtTheSameSize() throws IOException {
        BookImgDownloader covers = new BookImgDownloader(folder.getPath());
        byte[] cover = StandIn.jpeg();
        StandIn.put("covers/201900029.jpg", cover);
        File kept = new File(folder, "201900029.jpg");
        byte[] sameSize = new byte[cover.length];
        // Writes a local cover of zero bytes with exactly the served JPEG's length.
        Files.write(kept.toPath(), sameSize);

        // A number as short as 2019 is rejected with its own message. A well-formed number with no
        // served cover fails with IOException.
        assertEquals("잘못된 북넘 번호 입니다.", assertThrows(IOException.class, () -> covers.downloadBookImg("2019", 1f, null)).getMessage());
        assertThrows(IOException.class, () -> covers.downloadBookImg("201900030", 1f, null));
        covers.downloadBookImg("201900029", 3.5f, null);
        // The local file is untouched, so a cover whose size equals the served one counts as
        // current. The serial cover, absent locally, is written with the served bytes.
        assertArrayEquals(sameSize, Files.readAllBytes(kept.toPath()));
        StandIn.put("covers/se0000031.jpg", cover);
        covers.downloadSerialImg("se0000031", 2f, null);
        assertArrayEquals(cover, Files.readAllBytes(new File(folder, "se0000031.jpg").toPath()));
    }

    @Test
    public void theSeriesListStartsAtItsLowestVolumeAndFailsWhenUnreadable() throws Exception {
        // The volumes arrive out of order, series_count 2 first. aud_count is empty in one and "0"
        // in the other, so both forms must parse.
        StandIn.put("series/77.json", ("{\"name\":\"시리즈\",\"complete_yn\":\"Y\",\"book\":["
                + "{\"series_count\":\"2\",\"aud_count\":\"\",\"book_num\":\"201900032\",\"split_num\":\"00\",\"file_type\":\"6\",\"title\":\"둘\",\"split_name\":\"2권\"},"
                + "{\"series_count\":\"1\",\"aud_count\":\"0\",\"book_num\":\"201900031\",\"split_num\":\"00\",\"file_type\":\"6\",\"title\":\"하나\",\"split_name\":\"1권\"}]}").getBytes());
        StandIn.put("series/78.json", "{\"name\":".getBytes());

        SeriesInfo series = new SeriesInfo("M0001", "77");
        series.setSeriesInfo(BookPlayer.findSeriesInfo("77"));

        // getFirst picks the lowest series_count, 1, not the first entry. It takes its name from
        // split_name and turns complete_yn "Y" into 1.
        assertEquals("201900031", series.getFirst().getBook_num());
        assertEquals("1권", series.getFirst().getName());
        assertEquals(1, series.getFirst().isComplete_yn());
        assertEquals(2, series.getList().size());
        // Cut-off JSON and a series with no served file both throw IOException.
        assertThrows(IOException.class, () -> BookPlayer.findSeriesInfo("78"));
        assertThrows(IOException.class, () -> BookPlayer.findSeriesInfo("79"));
    }
}
