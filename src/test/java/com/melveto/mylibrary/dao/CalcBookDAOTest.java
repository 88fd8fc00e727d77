/*
 * Checks CalcBookDAO, whose rows are found by four keys: book number, split number, file type and
 * calc type. Rows carry progress figures (content count, completion flag, page, height). The tests
 * cover lookup by the four keys, an update that leaves the key columns alone, rejection of a
 * repeated key, and truncate resetting the id sequence.
 */
package com.melveto.mylibrary.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.SQLException;

import com.melveto.mylibrary.dto.CalcBookDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalcBookDAOTest {
    private final CalcBookDAO dao = new CalcBookDAO(RuntimeEnvironment.getApplication(), null);

    /**
     * Book, split and file type are fixed, so rows made here differ only in calcType, and lookups
     * must tell them apart by it.
     */
    private CalcBookDTO insert(String calcType, int page) {
        CalcBookDTO dto = new CalcBookDTO();
        dto.setBook_num("000000001");
        dto.setSplit_num("001");
        dto.setFile_type("E");
        dto.setCalc_type(calcType);
        dto.setContent_count(10);
        dto.setPage(page);
        dto.setHeight(800);
        return dao.insert(dto);
    }

    @Test
    public void rowIsFoundByItsFourKeys() {
        insert("page", 1);
        CalcBookDTO other = insert("char", 2);
        CalcBookDTO found = dao.select("000000001", "001", "E", "char");
        assertEquals(other.getId(), found.getId());
        assertEquals(2, found.getPage());
        assertEquals(800, found.getHeight());
        // The same keys but file type "P" instead of "E" match nothing, so file type is part of
        // the key.
        assertNull(dao.select("000000001", "001", "P", "char"));
    }

    @Test
    public void updateChangesOnlyProgressColumnsOfTheRowWithThatId() {
        CalcBookDTO dto = insert("page", 1);
        dto.setCalc_type("changed");
        dto.setContent_count(99);
        dto.setComplete_yn(1);
        dto.setPage(7);
        dto.setHeight(1200);
        // The DTO's calc_type is now "changed", yet the next lookup still finds the row under
        // "page", so update leaves calc_type as stored.
        dao.update(dto);
        CalcBookDTO found = dao.select("000000001", "001", "E", "page");
        assertEquals(99, found.getContent_count());
        assertEquals(1, found.getComplete_yn());
        assertEquals(7, found.getPage());
        assertEquals(1200, found.getHeight());
    }

    @Test(expected = SQLException.class)
    public void repeatedKeyIsRejected() {
        insert("page", 1);
        // Both rows share all four keys, so the second insert throws SQLException.
        insert("page", 2);
    }

    @Test
    public void truncateRemovesRowsAndRestartsIdsAtOne() {
        insert("page", 1);
        insert("char", 1);
        dao.truncate();
        assertNull(dao.select("000000001", "001", "E", "page"));
        // Two rows were inserted before truncate, so without a reset the next id would be 3; the
        // DAO makes it 1 again.
        assertEquals(1, insert("page", 1).getId());
    }
}
