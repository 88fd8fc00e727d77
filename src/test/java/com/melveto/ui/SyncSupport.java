package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.writeEpub;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/** The reading-info sync tests' shared steps. */
final class SyncSupport {
    static final String MEMBER = "M100";
    static final String BOOK = "201900010";

    private SyncSupport() {
    }

    static MyLibraryManager library() {
        return BookPlayer.getInstance().getMyLibraryManager();
    }

    /**
     * A book the member bought, put in the library as the server's book list puts it
     * (putMyLibraryBook), its EPUB downloaded into dir.
     */
    static DownloadDTO boughtBook(File dir) throws Exception {
        return boughtBook(writeEpub(dir, BOOK + ".epub", "Synced Book"), "U");
    }

    /** The same with the book's file of that file type (U an EPUB, B a PDF). */
    static DownloadDTO boughtBook(File file, String fileType) throws Exception {
        library().putMyLibraryBook(new JSONArray().put(new JSONObject().put("service_type", "buy").put("user_num", MEMBER)
                .put("order_num", "7").put("book_num", BOOK).put("title", "Synced Book").put("subtitle", "").put("split_num", "00")
                .put("name", "Synced Book").put("author", "A Writer").put("publisher", "A House").put("expire_date", "")
                .put("order_time", "2024-01-01 00:00:00").put("series_num", "").put("file_type", fileType)));
        DownloadDTO book = library().findBook(BOOK);
        book.setFile_name(file.getAbsolutePath());
        book.setDownload_time(BookPlayer.dateString(new Date()));
        library().updateDownloadTimeAndFilePath(book);
        return library().findBook(BOOK);
    }

    /** The book's reading-info rows on this device. */
    static ArrayList<ReadInfoDTO> rows() {
        ArrayList<ReadInfoDTO> rows = library().selectReadInfo(BOOK, "00", "U");
        return rows == null ? new ArrayList<>() : rows;
    }

    /** A reading-info row of the book, as the viewer's selection makes it (content, range, colour, text). */
    static ReadInfoDTO scrap(String content, long start, long end, int color, String text) {
        ReadInfoDTO dto = new ReadInfoDTO();
        dto.setBook_num(BOOK);
        dto.setSplit_num("00");
        dto.setFile_type("U");
        dto.setContent(content);
        dto.setMark_position(start);
        dto.setMark_position_end(end);
        dto.setColor(color);
        dto.setMark_string(text);
        dto.setMark_time(BookPlayer.dateString(new Date()));
        dto.setMark_progress("10.0");
        return dto;
    }
}
