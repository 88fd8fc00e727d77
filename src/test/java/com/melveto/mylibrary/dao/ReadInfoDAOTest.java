/*
 * Checks ReadInfoDAO, which stores reading marks for a book key (book number, split number, file
 * type) under an info type: last read, bookmark, highlighter pen or memo. Rows also carry
 * soft-delete and upload flags and an upload id. Each test writes through the typed insert
 * methods, then reads back through the filtered selects or through raw counts with
 * DbTestSupport.scalar. The last two tests write a version 3 or 4 database with a separate memo
 * table and check that the upgrade folds each memo into readinfo rows.
 */
package com.melveto.mylibrary.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melveto.mylibrary.dto.ReadInfoDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReadInfoDAOTest {
    /**
     * Every mark shares this one book key; a different file type appears only in the file type
     * repair test.
     */
    private static final String B = "000000001", S = "001", F = "E";
    private final ReadInfoDAO dao = new ReadInfoDAO(RuntimeEnvironment.getApplication(), null);

    /**
     * Marks start neither deleted nor uploaded, and an end of 0 stands for a mark with no end
     * position.
     */
    private static ReadInfoDTO mark(long start, long end, String content) {
        ReadInfoDTO dto = new ReadInfoDTO();
        dto.setBook_num(B);
        dto.setSplit_num(S);
        dto.setFile_type(F);
        dto.setMark_position(start);
        dto.setMark_position_end(end);
        dto.setContent(content);
        dto.setDeleted(false);
        dto.setUploaded(false);
        return dto;
    }

    /**
     * Changes and returns the same DTO, so the call can wrap mark() inline.
     */
    private static ReadInfoDTO uploaded(ReadInfoDTO dto, long uploadId) {
        dto.setUploaded(true);
        dto.setUpload_id(uploadId);
        return dto;
    }

    /**
     * The where text is pasted into the SQL unchanged, so callers pass whole conditions.
     */
    private long count(String where) {
        return DbTestSupport.scalar(dao, "select count(*) from readinfo where " + where);
    }

    @Test
    public void lastReadIsTypeZeroAndStoresZeroPositionsAsNull() {
        ReadInfoDTO dto = dao.insertLastRead(mark(0, 0, "ch1.xhtml"));
        // Start and end positions of 0 are stored as NULL, and the last read row has info_type 0.
        assertEquals(1, count("info_type = 0 and mark_position is null and mark_position_end is null"));
        dto.setMark_position(40);
        dao.updateLastRead(dto);
        ReadInfoDTO found = dao.selectLastRead(B, S, F);
        assertEquals(dto.getId(), found.getId());
        assertEquals(40, found.getMark_position());
        // The end still stored as NULL reads back as 0, while the updated start reads back as 40.
        assertEquals(0, found.getMark_position_end());
    }

    @Test
    public void softDeleteHidesRowFromFilteredQueriesButNotFromPlainSelect() {
        ReadInfoDTO last = dao.insertLastRead(mark(5, 0, "ch1"));
        ReadInfoDTO bookmark = dao.insertBookMark(mark(10, 0, "ch1"));
        last.setDeleted(true);
        bookmark.setDeleted(true);
        dao.updateDeleted(last);
        dao.updateDeleted(bookmark);
        // The last read and bookmark lookups both skip soft-deleted rows and return null.
        assertNull(dao.selectLastRead(B, S, F));
        assertNull(dao.selectBookMark(B, S, F));
        // Looking up by book key alone still returns both deleted rows, and the id lookup reports
        // the deleted flag.
        assertEquals(2, dao.selectReadInfo(B, S, F).size());
        assertTrue(dao.selectReadInfo(bookmark.getId()).isDeleted());
    }

    @Test
    public void bookmarksAreTypeOneOnlyNewestFirst() {
        ReadInfoDTO first = dao.insertBookMark(mark(10, 0, "ch1"));
        ReadInfoDTO second = dao.insertBookMark(mark(20, 0, "ch1"));
        dao.insertHighlighterPen(mark(30, 40, "ch1"));
        // The highlighter row is left out, so only the two bookmarks come back.
        List<ReadInfoDTO> list = dao.selectBookMark(B, S, F);
        assertEquals(2, list.size());
        // The bookmark inserted second comes first.
        assertEquals(second.getId(), list.get(0).getId());
        assertEquals(first.getId(), list.get(1).getId());
        assertEquals(ReadInfoDTO.BOOKMARK, list.get(0).getInfo_type());
    }

    @Test
    public void bookmarkOverlapsByStartInRangeOrEndInsideAndByExactStartWithoutEnd() {
        // The stored ranges are 150-250, 50-150 and 200-300, each under its own content, and every
        // lookup below uses the range 100-200.
        dao.insertBookMark(mark(150, 250, "start-inside"));
        dao.insertBookMark(mark(50, 150, "end-inside"));
        dao.insertBookMark(mark(200, 300, "touching"));
        // Start 150 lies inside 100-200, so start-inside matches.
        assertEquals("start-inside", dao.selectBookMark(mark(100, 200, "start-inside")).getContent());
        // End 150 lies inside 100-200, so end-inside matches.
        assertEquals("end-inside", dao.selectBookMark(mark(100, 200, "end-inside")).getContent());
        // Start 200 against a range ending at 200 does not count; and since start-inside would
        // overlap here, the null also shows that content is part of the match.
        assertNull(dao.selectBookMark(mark(100, 200, "touching")));
        // A lookup with no end matches only a bookmark whose start equals 200 exactly.
        assertEquals("touching", dao.selectBookMark(mark(200, 0, "touching")).getContent());
        // Start 201 misses, so the match without an end is exact, not a range.
        assertNull(dao.selectBookMark(mark(201, 0, "touching")));
    }

    @Test
    public void highlighterListHoldsHighlightsAndMemosNewestFirst() {
        dao.insertHighlighterPen(mark(10, 20, "ch1"));
        ReadInfoDTO memo = mark(30, 40, "ch1");
        memo.setMemo("note");
        dao.insertMemo(memo);
        dao.insertBookMark(mark(50, 0, "ch1"));
        List<ReadInfoDTO> list = dao.selectHighlighterPen(B, S, F);
        // The highlight and the memo are both listed, and the bookmark is not.
        assertEquals(2, list.size());
        // The memo, inserted later, comes first, with its memo text.
        assertEquals(ReadInfoDTO.MEMO, list.get(0).getInfo_type());
        assertEquals("note", list.get(0).getMemo());
        assertEquals(ReadInfoDTO.HIGHLIGHTER_PEN, list.get(1).getInfo_type());
    }

    @Test
    public void overlappingHighlighterLookupReturnsEarliestMarkTime() {
        ReadInfoDTO later = mark(50, 150, "ch1");
        later.setMark_time("2021-03-05 10:00:00");
        ReadInfoDTO earlier = mark(120, 180, "ch1");
        earlier.setMark_time("2021-03-04 10:00:00");
        // The row with the later mark time is inserted first, so order of insert cannot decide the
        // result.
        dao.insertHighlighterPen(later);
        dao.insertHighlighterPen(earlier);
        // 100-200 overlaps both 50-150 and 120-180; the earlier mark time wins.
        assertEquals(earlier.getId(), dao.selectHighlighterPen(mark(100, 200, "ch1")).getId());
        // 60-100 overlaps only 50-150, so the later row is returned.
        assertEquals(later.getId(), dao.selectHighlighterPen(mark(60, 100, "ch1")).getId());
        // Nothing overlaps 300-400, so the result is null.
        assertNull(dao.selectHighlighterPen(mark(300, 400, "ch1")));
    }

    @Test
    public void hasHighlighterPenComparesContentNotPositions() {
        dao.insertHighlighterPen(mark(10, 20, "ch1"));
        dao.insertBookMark(mark(10, 0, "ch2"));
        // Positions 500-600 match no stored row, yet the result is true because a highlighter row
        // has content ch1.
        assertTrue(dao.hasHighlighterPen(mark(500, 600, "ch1")));
        // ch2 holds only a bookmark, so the result is false; only highlighter rows count.
        assertFalse(dao.hasHighlighterPen(mark(10, 20, "ch2")));
    }

    @Test
    public void migrationMemoTurnsRowIntoMemoRememberingItsOldType() {
        ReadInfoDTO pen = dao.insertHighlighterPen(mark(10, 20, "ch1"));
        pen.setMemo("note");
        // migrationMemo rewrites the existing row: its type becomes MEMO, old_type keeps
        // HIGHLIGHTER_PEN, and the memo text is stored.
        dao.migrationMemo(pen);
        ReadInfoDTO found = dao.selectReadInfo(pen.getId());
        assertEquals(ReadInfoDTO.MEMO, found.getInfo_type());
        assertEquals(ReadInfoDTO.HIGHLIGHTER_PEN, found.getOld_type());
        assertEquals("note", found.getMemo());
    }

    @Test
    public void batchInsertSetsIdsStoresZeroUploadIdAsNullAndBatchUpdateMatchesById() {
        ReadInfoDTO a = mark(1, 2, "a");
        a.setMark_string("kept");
        ReadInfoDTO b = mark(3, 4, "b");
        // The batch insert sets the generated ids on the DTOs themselves, as a.getId() is used
        // below.
        dao.insertReadInfo(new ArrayList<>(Arrays.asList(a, b)));
        // Neither row has an upload id, so the 0 upload id is stored as NULL, and old_type is NULL
        // as well.
        assertEquals(2, count("upload_id is null and old_type is null"));
        a.setContent("a2");
        a.setMark_string("ignored");
        a.setUpload_id(9);
        // The batch update finds row a by id; content and upload id change to a2 and 9, but
        // mark_string stays "kept".
        dao.updateReadInfo(new ArrayList<>(Arrays.asList(a)));
        ReadInfoDTO found = dao.selectReadInfo(a.getId());
        assertEquals("a2", found.getContent());
        assertEquals("kept", found.getMark_string());
        assertEquals(9, found.getUpload_id());
        // Row b was not in the update list and keeps its content.
        assertEquals("b", dao.selectReadInfo(b.getId()).getContent());
    }

    @Test
    public void hardDeleteRemovesSingleRowOrWholeList() {
        ReadInfoDTO a = dao.insertBookMark(mark(1, 0, "a"));
        ReadInfoDTO b = dao.insertBookMark(mark(2, 0, "b"));
        ReadInfoDTO c = dao.insertBookMark(mark(3, 0, "c"));
        dao.deleteReadInfo(a);
        dao.deleteReadInfo(new ArrayList<>(Arrays.asList(b, c)));
        // The single-row and list forms together remove all three rows, so the book key lookup
        // returns null.
        assertNull(dao.selectReadInfo(B, S, F));
    }

    @Test
    public void deleteNotIncludeUploadIdRemovesUnlistedUploadedRowsAndLastReadOnlyWhenAsked() {
        // Upload ids 12 and 15 go to bookmarks and 20 to the last read row; the fourth row was
        // never uploaded.
        ReadInfoDTO listed = dao.insertBookMark(uploaded(mark(1, 0, "listed"), 12));
        dao.insertBookMark(uploaded(mark(2, 0, "unlisted"), 15));
        dao.insertLastRead(uploaded(mark(3, 0, "last"), 20));
        dao.insertBookMark(mark(4, 0, "not uploaded"));

        // The list keeps upload id 12, and false spares last read, so only the uploaded bookmark
        // with id 15 is removed and returned.
        List<ReadInfoDTO> removed = dao.deleteReadInfoNotIncludeUploadId(B, S, F,
                new ArrayList<>(Arrays.asList(listed)), false);
        assertEquals(1, removed.size());
        assertEquals("unlisted", removed.get(0).getContent());

        // A null list keeps no upload id, and true includes last read, so the rows with 12 and 20
        // both go.
        removed = dao.deleteReadInfoNotIncludeUploadId(B, S, F, null, true);
        assertEquals(2, removed.size());
        // Only the row that was never uploaded remains.
        assertEquals("not uploaded", dao.selectReadInfo(B, S, F).get(0).getContent());
    }

    @Test
    public void missingFileTypeIsFoundAndRepaired() {
        ReadInfoDTO dto = mark(1, 0, "a");
        dto.setFile_type("");
        dao.insertReadInfo(new ArrayList<>(Arrays.asList(dto)));
        // The empty file type makes the row count as missing one.
        ReadInfoDTO missing = dao.findMissingFileType().get(0);
        missing.setFile_type(null);
        // A null file type leaves the row missing one, so it is still found.
        dao.updateFileType(new ArrayList<>(Arrays.asList(missing)));
        assertEquals(1, dao.findMissingFileType().size());
        // Repairing with "P" leaves no row missing a file type, so the next lookup gives null.
        missing.setFile_type("P");
        dao.updateFileType(new ArrayList<>(Arrays.asList(missing)));
        assertNull(dao.findMissingFileType());

        dao.insertBookMark(mark(2, 0, "b"));
        // The book-and-split form rewrites every file type under that pair, so the P row and the
        // new E row both become X.
        dao.updateFileType(B, S, "X");
        assertEquals(2, dao.selectReadInfo(B, S, "X").size());
    }

    @Test
    public void scrapListSkipsLastReadKeepsDeletedAndSortsByContentDescending() {
        dao.insertLastRead(mark(1, 0, "z"));
        ReadInfoDTO deleted = dao.insertBookMark(mark(2, 0, "a"));
        deleted.setDeleted(true);
        dao.updateDeleted(deleted);
        dao.insertHighlighterPen(mark(3, 4, "m"));
        // The last read row is left out, and the soft-deleted bookmark stays in.
        List<ReadInfoDTO> list = dao.selectScrapList(B, S, F);
        assertEquals(2, list.size());
        // Content is sorted descending, so m comes before a.
        assertEquals("m", list.get(0).getContent());
        assertEquals("a", list.get(1).getContent());
    }

    @Test
    public void queriesWithNoMatchReturnNull() {
        // Each lookup on an empty table returns null rather than an empty list.
        assertNull(dao.selectReadInfo(1));
        assertNull(dao.selectReadInfo(B, S, F));
        assertNull(dao.selectLastRead(B, S, F));
        assertNull(dao.selectHighlighterPen(B, S, F));
        assertNull(dao.selectScrapList(B, S, F));
        assertNull(dao.findMissingFileType());
    }

    @Test
    public void upgradeFromVersion4MovesEachMemoIntoItsOwnReadinfoRowWithFreshIds() {
        // Version 4 keeps memos in their own table; readinfo row 5 has two memos and row 6 has
        // none.
        DbTestSupport.createOldDatabase("readinfo", 4,
                "create table readinfo (id integer primary key autoincrement, book_num varchar(9) not null,"
                        + " split_num varchar(3) not null, file_type varchar(1) not null, info_type char(1) not null,"
                        + " mark_time varchar(19), content varchar(256), mark_position integer,"
                        + " mark_progress varchar(6), mark_string nvarchar(100), mark_position_end integer,"
                        + " color integer, deleted_yn char(1) not null default 'N',"
                        + " uploaded_yn char(1) not null default 'N', upload_id integer, old_type char(1))",
                "create table memo (id integer primary key autoincrement, memo_time varchar(19),"
                        + " readinfo_id integer not null, memo text)",
                "insert into readinfo (id, book_num, split_num, file_type, info_type, content)"
                        + " values (5, '" + B + "', '" + S + "', '" + F + "', '2', 'with memos')",
                "insert into readinfo (id, book_num, split_num, file_type, info_type, content)"
                        + " values (6, '" + B + "', '" + S + "', '" + F + "', '1', 'plain')",
                "insert into memo (readinfo_id, memo) values (5, 'm1')",
                "insert into memo (readinfo_id, memo) values (5, 'm2')");
        // The upgrade yields four rows: row 5's data, one row per memo, and the plain row.
        assertEquals(4, dao.selectReadInfo(B, S, F).size());
        // Content 'with memos' appears three times: once for the row itself and once in each memo
        // row.
        assertEquals(3, count("content = 'with memos'"));
        assertEquals(2, count("memo in ('m1', 'm2')"));
        // Neither old id survives, so every row was copied with a fresh id.
        assertEquals(0, count("id in (5, 6)"));
        // The memo table no longer exists after the merge.
        assertEquals(0, DbTestSupport.scalar(dao, "select count(*) from sqlite_master where name = 'memo'"));
    }

    @Test
    public void upgradeFromVersion3AddsTheColumnsTheMemoMergeReads() {
        // Version 3 lacks the deleted, uploaded, upload_id and old_type columns, which the memo
        // merge reads, so the upgrade must add them first.
        DbTestSupport.createOldDatabase("readinfo", 3,
                "create table readinfo (id integer primary key autoincrement, book_num varchar(9) not null,"
                        + " split_num varchar(3) not null, file_type varchar(1) not null, info_type char(1) not null,"
                        + " mark_time varchar(19), content varchar(256), mark_position integer,"
                        + " mark_progress varchar(6), mark_string nvarchar(100), mark_position_end integer, color integer)",
                "create table memo (id integer primary key autoincrement, memo_time varchar(19),"
                        + " readinfo_id integer not null, memo text)",
                "insert into readinfo (id, book_num, split_num, file_type, info_type, content)"
                        + " values (5, '" + B + "', '" + S + "', '" + F + "', '2', 'with memo')",
                "insert into memo (readinfo_id, memo) values (5, 'm1')");
        // The row and its single memo give two rows, and exactly one holds m1.
        assertEquals(2, dao.selectReadInfo(B, S, F).size());
        assertEquals(1, count("memo = 'm1'"));
    }
}
