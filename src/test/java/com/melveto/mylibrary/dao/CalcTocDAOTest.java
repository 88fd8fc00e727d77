/*
 * Checks CalcTocDAO, which stores a page and height for each (content_id, link) pair. Tests insert
 * entries, then read them by the pair, by content id or by raw SQL count. They cover both update
 * forms, the handling of null and empty links, uniqueness of the pair, and truncate restarting
 * ids.
 */
package com.melveto.mylibrary.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.SQLException;

import com.melveto.mylibrary.dto.CalcTocDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalcTocDAOTest {
    private final CalcTocDAO dao = new CalcTocDAO(RuntimeEnvironment.getApplication(), null);

    private CalcTocDTO insert(long contentId, String link, int page, int height) {
        CalcTocDTO dto = new CalcTocDTO();
        dto.setContent_id(contentId);
        dto.setLink(link);
        dto.setPage(page);
        dto.setHeight(height);
        return dao.insert(dto);
    }

    @Test
    public void updateByIdChangesPageAndHeight() {
        CalcTocDTO dto = insert(1, "ch1.xhtml", 3, 30);
        dto.setPage(4);
        dto.setHeight(40);
        dao.update(dto);
        // The lookup by content id and link returns the same row the id-based update changed.
        CalcTocDTO found = dao.select(1, "ch1.xhtml");
        assertEquals(dto.getId(), found.getId());
        assertEquals(4, found.getPage());
        assertEquals(40, found.getHeight());
    }

    @Test
    public void updateByContentIdAndLinkChangesPageButKeepsHeight() {
        insert(1, "ch1.xhtml", 3, 30);
        // The three-argument update sets only the page; the height of 30 stays.
        dao.update(1, "ch1.xhtml", 9);
        CalcTocDTO found = dao.select(1, "ch1.xhtml");
        assertEquals(9, found.getPage());
        assertEquals(30, found.getHeight());
    }

    @Test
    public void nullLinkIsStoredAsNullAndFoundByANullLookup() {
        insert(1, null, 1, 0);
        // The null link is stored as SQL NULL, and select(1, null) still finds it, which a plain =
        // comparison with NULL would never do in SQL.
        assertEquals(1, DbTestSupport.scalar(dao, "select count(*) from calctoc where link is null"));
        assertEquals(1, dao.select(1, null).getPage());

        // A row inserted with an empty link is reached by a null link in both update and select,
        // so empty and null links are treated alike.
        insert(2, "", 1, 0);
        dao.update(2, null, 8);
        assertEquals(8, dao.select(2, null).getPage());
    }

    @Test
    public void listHoldsEveryRowOfTheContentIdAndIsNullWhenEmpty() {
        assertNull(dao.selectList(1));
        insert(1, "a", 1, 0);
        insert(1, "b", 2, 0);
        insert(2, "a", 3, 0);
        // The links are collected into a set because the list's order is not asserted.
        Set<String> links = new HashSet<>();
        List<CalcTocDTO> list = dao.selectList(1);
        for (CalcTocDTO dto : list) {
            links.add(dto.getLink());
        }
        assertEquals(2, list.size());
        // Only content id 1's links a and b appear; content id 2's "a" is left out.
        assertEquals(Set.of("a", "b"), links);
    }

    @Test(expected = SQLException.class)
    public void repeatedContentIdAndLinkIsRejected() {
        insert(1, "a", 1, 0);
        // The same content id and link twice throws SQLException.
        insert(1, "a", 2, 0);
    }

    @Test
    public void truncateRemovesRowsAndRestartsIdsAtOne() {
        insert(1, "a", 1, 0);
        insert(1, "b", 1, 0);
        dao.truncate();
        assertNull(dao.selectList(1));
        // The first insert after truncate gets id 1 again, not 3.
        assertEquals(1, insert(1, "a", 1, 0).getId());
    }
}
