/*
 * Checks CalcContentDAO, which keeps one page and height per (calc_id, atindex) pair. Tests insert
 * rows for one or two calc ids and show that every read, sum and delete stays within the given
 * calc id. Lists come back ordered by atindex, or null when empty. Updates work by row id or by
 * the pair and never add rows; a repeated pair is rejected, and truncate restarts ids.
 */
package com.melveto.mylibrary.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.SQLException;

import com.melveto.mylibrary.dto.CalcContentDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalcContentDAOTest {
    private final CalcContentDAO dao = new CalcContentDAO(RuntimeEnvironment.getApplication(), null);

    private CalcContentDTO insert(long calcId, int atindex, int page, int height) {
        CalcContentDTO dto = new CalcContentDTO();
        dto.setCalc_id(calcId);
        dto.setAtindex(atindex);
        dto.setPage(page);
        dto.setHeight(height);
        return dao.insert(dto);
    }

    @Test
    public void listIsOrderedByAtindexAndNullWhenEmpty() {
        // With no rows the list is null rather than empty.
        assertNull(dao.selectList(1));
        insert(1, 2, 20, 0);
        insert(1, 0, 10, 0);
        insert(2, 1, 99, 0);
        // The calc_id 2 row is left out; the two rows were inserted with atindex 2 then 0, and
        // come back as 0 then 2.
        List<CalcContentDTO> list = dao.selectList(1);
        assertEquals(2, list.size());
        assertEquals(0, list.get(0).getAtindex());
        assertEquals(2, list.get(1).getAtindex());
    }

    @Test
    public void updateByIdAndByCalcIdAndIndexChangePageAndHeightWithoutCreatingRows() {
        CalcContentDTO dto = insert(1, 0, 10, 100);
        dto.setPage(11);
        dto.setHeight(110);
        dao.update(dto);
        // The pair form of update runs after the id form and overwrites its 11 and 110 with 12 and
        // 120.
        dao.update(1, 0, 12, 120);
        // No row has atindex 5, and the update creates none, as the final null confirms.
        dao.update(1, 5, 50, 500);
        CalcContentDTO found = dao.select(1, 0);
        assertEquals(12, found.getPage());
        assertEquals(120, found.getHeight());
        assertNull(dao.select(1, 5));
    }

    @Test
    public void sumsCoverOnlyTheGivenCalcId() {
        insert(1, 0, 10, 100);
        insert(1, 1, 20, 200);
        insert(1, 2, 5, 50);
        insert(2, 0, 1000, 1000);
        // Pages 10+20+5 give 35 and heights 100+200+50 give 350; the calc_id 2 row with 1000 is
        // left out.
        assertEquals(35, dao.sumPage(1));
        assertEquals(350, dao.sumHeight(1));
        // A calc id with no rows sums to 0, not null.
        assertEquals(0, dao.sumPage(3));
    }

    @Test
    public void deleteKeepsIndexesUpToLastAndRemovesLaterOnes() {
        for (int i = 0; i < 7; i++) {
            insert(1, i, 1, 1);
        }
        insert(2, 9, 1, 1);
        // With atindex 0 to 6 stored, delete(1, 4) keeps 0 to 4 and drops 5 and 6, leaving five
        // rows; calc_id 2 keeps its row.
        dao.delete(1, 4);
        List<CalcContentDTO> list = dao.selectList(1);
        assertEquals(5, list.size());
        assertEquals(4, list.get(4).getAtindex());
        assertEquals(1, dao.selectList(2).size());
    }

    @Test(expected = SQLException.class)
    public void repeatedCalcIdAndIndexIsRejected() {
        insert(1, 0, 1, 1);
        // calc_id 1 with atindex 0 twice throws SQLException.
        insert(1, 0, 2, 2);
    }

    @Test
    public void truncateRemovesRowsAndRestartsIdsAtOne() {
        insert(1, 0, 1, 1);
        insert(1, 1, 1, 1);
        dao.truncate();
        assertNull(dao.selectList(1));
        // The first insert after truncate gets id 1 again, not 3.
        assertEquals(1, insert(1, 0, 1, 1).getId());
    }
}
