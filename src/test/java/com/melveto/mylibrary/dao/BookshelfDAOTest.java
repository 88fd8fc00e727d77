/*
 * Checks BookshelfDAO against a real SQLite database run under Robolectric. Each test adds shelves
 * through the insert helper and reads them back through the DAO's own lookups, and once through
 * raw SQL via DbTestSupport.scalar. Together the tests fix the DAO's contract: lookup by id and by
 * name, ascending sort with 0 stored as NULL, defaults for limit and offset, null instead of an
 * empty list, and a unique shelf name.
 */
package com.melveto.mylibrary.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.SQLException;

import com.melveto.mylibrary.dto.BookshelfDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookshelfDAOTest {
    /**
     * Built from the Robolectric application; JUnit makes a new test object for each test method,
     * so each test gets its own DAO.
     */
    private final BookshelfDAO dao = new BookshelfDAO(RuntimeEnvironment.getApplication(), null);

    /**
     * Returns whatever dao.insert returns, and the tests rely on that object carrying the
     * generated id.
     */
    private BookshelfDTO insert(String name, int sort) {
        BookshelfDTO dto = new BookshelfDTO();
        dto.setName(name);
        dto.setSort(sort);
        return dao.insert(dto);
    }

    private static String names(List<BookshelfDTO> list) {
        StringBuilder sb = new StringBuilder();
        for (BookshelfDTO dto : list) {
            sb.append(dto.getName()).append(' ');
        }
        // trim drops the trailing space, so three shelves compare as "zero a c".
        return sb.toString().trim();
    }

    @Test
    public void shelfIsFoundByIdAndNameThenUpdatedAndDeletedById() {
        BookshelfDTO dto = insert("novels", 2);
        assertEquals("novels", dao.select(dto.getId()).getName());
        assertEquals(dto.getId(), dao.select("novels").getId());

        dto.setName("poems");
        dto.setSort(5);
        dao.update(dto);
        BookshelfDTO updated = dao.select(dto.getId());
        assertEquals("poems", updated.getName());
        assertEquals(5, updated.getSort());

        dao.delete(dto.getId());
        assertNull(dao.select(dto.getId()));
        // The count can only be 0 if the table held nothing but this shelf when the test began.
        assertEquals(0, dao.count());
    }

    @Test
    public void listSortsAscendingWithZeroSortStoredAsNullFirst() {
        insert("c", 3);
        insert("a", 1);
        insert("zero", 0);
        // Limit 0 and offset 0 are both non-positive, so they fall back to ten and zero and all
        // three rows come back.
        List<BookshelfDTO> list = dao.selectList(0, 0);
        // "zero" comes first because its 0 is stored as NULL, and SQLite sorts NULL before every
        // number in ascending order.
        assertEquals("zero a c", names(list));
        // The stored NULL is read back as 0, so callers never see the NULL.
        assertEquals(0, list.get(0).getSort());
        assertEquals(1, DbTestSupport.scalar(dao, "select count(*) from bookshelf where sort is null"));
        // The maximum is 3 from "c"; the NULL row takes no part.
        assertEquals(3, dao.selectMaxSort());
    }

    @Test
    public void listTakesLimitAndOffsetAndDefaultsNonPositiveOnesToTenAndZero() {
        for (int i = 1; i <= 12; i++) {
            insert("s" + i, i);
        }
        // Twelve rows with limit -1: the limit falls back to ten, so ten rows come back.
        assertEquals(10, dao.selectList(0, -1).size());
        // Offset -5 falls back to zero, so the first shelf, s1, leads.
        assertEquals("s1", dao.selectList(-5, 0).get(0).getName());
        // Offset 2 skips s1 and s2, and limit 3 then takes s3, s4 and s5.
        assertEquals("s3 s4 s5", names(dao.selectList(2, 3)));
    }

    @Test
    public void queriesWithNoMatchReturnNullNotEmptyList() {
        assertNull(dao.selectList(0, 0));
        assertNull(dao.select(42));
        assertNull(dao.select("missing"));
        // The cast selects the String overload of select; a null name finds nothing.
        assertNull(dao.select((String) null));
    }

    @Test(expected = SQLException.class)
    public void duplicateNameIsRejected() {
        insert("same", 1);
        // The second insert with the same name throws android.database.SQLException, which the
        // test expects.
        insert("same", 2);
    }
}
