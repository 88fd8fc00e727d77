/*
 * Checks MessageDAO, whose rows hold a type, title, content, send time and optional user id and
 * image url. Tests cover a round trip through insert, select and delete, ordering and filtering by
 * send time, and an upgrade from a version 1 table laid down by DbTestSupport.createOldDatabase.
 */
package com.melveto.mylibrary.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.melveto.mylibrary.dto.MessageDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDAOTest {
    private final MessageDAO dao = new MessageDAO(RuntimeEnvironment.getApplication(), null);

    /**
     * Type is fixed at 2, and userid and img_url are never set, so the round trip can check they
     * come back null.
     */
    private MessageDTO insert(String title, String sendtime) {
        MessageDTO dto = new MessageDTO();
        dto.setType(2);
        dto.setTitle(title);
        dto.setContent("body of " + title);
        dto.setSendtime(sendtime);
        return dao.insert(dto);
    }

    @Test
    public void messageRoundTripsWithNullOptionalColumnsAndIsDeletedById() {
        MessageDTO dto = insert("hello", "2021-03-04 10:00:00");
        MessageDTO found = dao.select(dto.getId());
        assertEquals(2, found.getType());
        assertEquals("body of hello", found.getContent());
        assertNull(found.getUserid());
        assertNull(found.getImg_url());
        dao.delete(dto.getId());
        assertNull(dao.select(dto.getId()));
        // After the only message is deleted, both selectAll and selectFirst return null rather
        // than empty.
        assertNull(dao.selectAll());
        assertNull(dao.selectFirst());
    }

    @Test
    public void selectFirstReturnsEarliestSendtime() {
        insert("later", "2021-03-05 09:00:00");
        insert("earliest", "2021-03-04 23:59:59");
        insert("latest", "2021-12-01 00:00:00");
        // The earliest send time was inserted second, so order of insert plays no part; times in
        // this fixed-width year-first text form compare in time order.
        assertEquals("earliest", dao.selectFirst().getTitle());
    }

    @Test
    public void selectBeforeIncludesSendtimesUpToAndIncludingTheArgument() {
        insert("a", "2021-03-04 10:00:00");
        insert("b", "2021-03-05 10:00:00");
        insert("c", "2021-03-06 10:00:00");
        // Of the three times, the first two are at or before the argument, so the match includes
        // equality and gives 2.
        List<MessageDTO> list = dao.selectBefore("2021-03-05 10:00:00");
        assertEquals(2, list.size());
        // A time before every message gives null.
        assertNull(dao.selectBefore("2021-01-01 00:00:00"));
        assertEquals(3, dao.selectAll().size());
    }

    @Test
    public void upgradeFromVersion1AddsImgUrlAndKeepsRows() {
        // The version 1 table has no img_url column and holds one row.
        DbTestSupport.createOldDatabase("message", 1,
                "create table message (id integer primary key autoincrement, type integer not null,"
                        + " userid varchar(30), title nvarchar(100) not null, content nvarchar(500) not null,"
                        + " url varchar(500), sendtime varchar(19) not null)",
                "insert into message (type, title, content, sendtime) values (1, 'old', 'c', '2020-01-01 00:00:00')");
        // The row written before the upgrade is still readable afterwards.
        assertEquals("old", dao.selectFirst().getTitle());
        MessageDTO dto = new MessageDTO();
        dto.setTitle("new");
        dto.setContent("c");
        dto.setSendtime("2021-01-01 00:00:00");
        dto.setImg_url("http://img/1.png");
        // An image url written after the upgrade reads back unchanged, so the upgrade added the
        // column.
        assertEquals("http://img/1.png", dao.select(dao.insert(dto).getId()).getImg_url());
    }
}
