/*
 * Checks ObjectFactory's mapping of cursor rows onto DTOs, using an in-memory MatrixCursor with no
 * database. Columns are matched to setters by name, numeric setters take text, and the list forms
 * read from the cursor's current row, either to the end or over a one-based range. A class that
 * cannot be built yields null.
 */
package com.melveto.mylibrary.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.MatrixCursor;

import com.melveto.mylibrary.dto.MessageDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObjectFactoryTest {

    // Robolectric adds a no-argument constructor to the classes it instruments (com.melveto.).
    @DoNotInstrument
    public static class NoDefaultConstructor {
        /**
         * The only constructor takes an int, so building an instance without arguments must fail.
         */
        public NoDefaultConstructor(int unused) {}
    }

    /**
     * "ID" and "Title" are in odd case to check case-blind matching, and "no_such_setter" has no
     * setter and must be passed over; the cursor is moved to the first row because the mappers
     * read from the current one.
     */
    private static MatrixCursor messages(int rows) {
        MatrixCursor c = new MatrixCursor(new String[] {"ID", "Title", "no_such_setter"});
        for (int i = 1; i <= rows; i++) {
            c.addRow(new Object[] {i, "t" + i, "x"});
        }
        c.moveToFirst();
        return c;
    }

    @Test
    public void setterIsMatchedToColumnIgnoringCase() {
        MessageDTO dto = ObjectFactory.resultSet2DTO(MessageDTO.class, null, messages(1));
        assertEquals(1, dto.getId());
        assertEquals("t1", dto.getTitle());
    }

    @Test
    public void numericSetterParsesTextAndFallsBackToZero() {
        MatrixCursor c = new MatrixCursor(new String[] {"type", "id"});
        // The text "7" is parsed into the int type, and a null id becomes 0.
        c.addRow(new Object[] {"7", null});
        // "abc" cannot be parsed, so type falls back to 0 instead of failing.
        c.addRow(new Object[] {"abc", 5});
        c.moveToFirst();
        List<MessageDTO> list = ObjectFactory.resultSet2DTOList(MessageDTO.class, null, c);
        assertEquals(7, list.get(0).getType());
        assertEquals(0, list.get(0).getId());
        assertEquals(0, list.get(1).getType());
    }

    @Test
    public void listMapsEveryRowFromTheCurrentOneInOrder() {
        // Starting on the first row, all three rows map in cursor order, t1 to t3.
        List<MessageDTO> list = ObjectFactory.resultSet2DTOList(MessageDTO.class, null, messages(3));
        assertEquals(3, list.size());
        assertEquals("t1", list.get(0).getTitle());
        assertEquals("t3", list.get(2).getTitle());
    }

    @Test
    public void rangeIsOneBasedInclusiveAndLeavesCursorOnLastMappedRow() {
        MatrixCursor c = messages(5);
        // Range 3 to 4 is one-based and inclusive, giving t3 and t4; position 3 is the zero-based
        // index of the fourth row, the last one mapped.
        List<MessageDTO> list = ObjectFactory.resultSet2DTOList(MessageDTO.class, null, c, 3, 4);
        assertEquals(2, list.size());
        assertEquals("t3", list.get(0).getTitle());
        assertEquals("t4", list.get(1).getTitle());
        assertEquals(3, c.getPosition());
    }

    @Test
    public void classThatCannotBeCreatedGivesNull() {
        // The failed creation gives null rather than an exception.
        assertNull(ObjectFactory.resultSet2DTO(NoDefaultConstructor.class, null, messages(1)));
    }
}
