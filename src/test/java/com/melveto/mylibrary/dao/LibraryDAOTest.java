/*
 * Checks LibraryDAO, which stores libraries under a text library id next to the numeric row id.
 * Tests cover lookup and delete by either id, null for absent libraries, and the two insert
 * failures: a repeated library id and a missing name.
 */
package com.melveto.mylibrary.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.SQLException;

import com.melveto.mylibrary.dto.LibraryDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryDAOTest {
    private final LibraryDAO dao = new LibraryDAO(RuntimeEnvironment.getApplication(), null);

    private LibraryDTO insert(String id, String name) {
        LibraryDTO dto = new LibraryDTO();
        dto.setLibrary_id(id);
        dto.setLibrary_name(name);
        return dao.insert(dto);
    }

    @Test
    public void libraryIsFoundByLibraryIdAndByRowIdAndNullWhenAbsent() {
        LibraryDTO dto = insert("L01", "City library");
        assertEquals("City library", dao.select("L01").getLibrary_name());
        assertEquals("L01", dao.select(dto.getId()).getLibrary_id());
        assertNull(dao.select("L02"));
        // Only one row exists, so the next row id matches nothing and gives null.
        assertNull(dao.select(dto.getId() + 1));
    }

    @Test
    public void deleteByLibraryIdOrRowIdRemovesOnlyThatLibrary() {
        LibraryDTO a = insert("L01", "a");
        insert("L02", "b");
        LibraryDTO c = insert("L03", "c");
        dao.delete("L01");
        dao.delete(c.getId());
        // Deleting an unknown library id is a no-op; only L01 and L03 are removed, so L02 stays.
        dao.delete("unknown");
        assertNull(dao.select(a.getId()));
        assertNull(dao.select("L03"));
        assertEquals("b", dao.select("L02").getLibrary_name());
    }

    @Test(expected = SQLException.class)
    public void repeatedLibraryIdIsRejected() {
        insert("L01", "a");
        insert("L01", "b");
    }

    @Test(expected = SQLException.class)
    public void missingLibraryNameIsRejected() {
        // A null library name makes the insert throw SQLException.
        insert("L01", null);
    }
}
