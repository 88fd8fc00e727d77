/*
 * Checks LendDAO, which keeps loan records keyed by the pair of download id and series id, each
 * with times and file paths. Most tests go through the DAO alone; the last two first write an
 * older database with DbTestSupport.createOldDatabase, so the DAO opens it and must upgrade it
 * before any query. These show which upgrades rebuild the table and which only add a column, and
 * how old rows come through.
 */
package com.melveto.mylibrary.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.SQLException;

import com.melveto.mylibrary.dto.LendDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LendDAOTest {
    private final LendDAO dao = new LendDAO(RuntimeEnvironment.getApplication(), null);

    /**
     * Each text column gets its own prefix plus the tag, so a read-back value shows both which
     * column wrote it and which call did.
     */
    private static LendDTO lend(long downloadId, long seriesId, String tag) {
        LendDTO dto = new LendDTO();
        dto.setDownload_id(downloadId);
        dto.setSeries_id(seriesId);
        dto.setCreate_time("create-" + tag);
        dto.setExpire_time("expire-" + tag);
        dto.setLicense_path("license-" + tag);
        dto.setContents_path("contents-" + tag);
        dto.setLendinfo_path("lendinfo-" + tag);
        dto.setMw_view_path("mw-" + tag);
        return dto;
    }

    @Test
    public void rowsAreFoundByDownloadIdAndByPairAndNullWhenAbsent() {
        // On an empty table the list, the pair and the series lookups all return null.
        assertNull(dao.select(1));
        assertNull(dao.select(1, 10));
        assertNull(dao.selectSeriesLimit1(1));
        LendDTO a = dao.insert(lend(1, 10, "a"));
        dao.insert(lend(1, 20, "b"));
        dao.insert(lend(2, 10, "c"));
        // Two of the three rows have download id 1, so two come back.
        assertEquals(2, dao.select(1).size());
        LendDTO found = dao.select(1, 10);
        assertEquals(a.getId(), found.getId());
        assertEquals("mw-a", found.getMw_view_path());
        // Rows with series 10 exist for downloads 1 and 2; the argument 1 picks a single row of
        // download 1, so it is matched as a download id.
        assertEquals(1, dao.selectSeriesLimit1(1).getDownload_id());
    }

    @Test(expected = SQLException.class)
    public void repeatedDownloadAndSeriesPairIsRejected() {
        dao.insert(lend(1, 10, "a"));
        dao.insert(lend(1, 10, "b"));
    }

    @Test
    public void updateOverwritesEveryColumnOfThePairIncludingNulls() {
        dao.insert(lend(1, 10, "a"));
        LendDTO change = lend(1, 10, "new");
        // The null license path is written over "license-a" instead of being skipped, as the
        // assertNull below shows.
        change.setLicense_path(null);
        dao.update(change);
        LendDTO found = dao.select(1, 10);
        assertEquals("expire-new", found.getExpire_time());
        assertEquals("contents-new", found.getContents_path());
        assertNull(found.getLicense_path());
    }

    @Test
    public void updateWithoutExpireTimeKeepsExpireTimeAndWritesEachOtherColumnToItsOwnPlace() {
        dao.insert(lend(1, 10, "a"));
        // Every column but expire time is checked one by one, so a value written into the wrong
        // column would show up.
        dao.updateWithoutExpireTime(lend(1, 10, "new"));
        LendDTO found = dao.select(1, 10);
        // The expire time stays "expire-a" from the first insert.
        assertEquals("expire-a", found.getExpire_time());
        assertEquals("create-new", found.getCreate_time());
        assertEquals("license-new", found.getLicense_path());
        assertEquals("contents-new", found.getContents_path());
        assertEquals("lendinfo-new", found.getLendinfo_path());
        assertEquals("mw-new", found.getMw_view_path());
    }

    @Test
    public void updatePackageMovesTheRowWithThatIdToAnotherSeries() {
        LendDTO dto = dao.insert(lend(1, 10, "a"));
        dto.setSeries_id(30);
        // updatePackage finds the row by its id and changes its series, so the old pair (1, 10) no
        // longer exists.
        dao.updatePackage(dto);
        assertNull(dao.select(1, 10));
        assertEquals(dto.getId(), dao.select(1, 30).getId());
    }

    @Test
    public void deleteRemovesOnlyThePair() {
        dao.insert(lend(1, 10, "a"));
        dao.insert(lend(1, 20, "b"));
        dao.delete(1, 10);
        // Deleting a pair with no row is a no-op and throws nothing.
        dao.delete(9, 9);
        List<LendDTO> left = dao.select(1);
        assertEquals(1, left.size());
        assertEquals(20, left.get(0).getSeries_id());
    }

    @Test
    public void selectDownloadNotSeriesFindsOnlySeriesZero() {
        dao.insert(lend(1, 10, "a"));
        // A row with series 10 does not count; only series 0 rows are found.
        assertNull(dao.selectDownloadNotSeries(1));
        dao.insert(lend(1, 0, "b"));
        assertEquals("create-b", dao.selectDownloadNotSeries(1).getCreate_time());
    }

    @Test
    public void upgradeFromVersion1RebuildsTableGivingOldRowsSeriesZero() {
        // Version 1 has no series_id, no path columns and no unique index; its single row has id
        // 7.
        DbTestSupport.createOldDatabase("lend", 1,
                "create table lend (id integer primary key autoincrement, download_id integer not null,"
                        + " create_time varchar(19), expire_time varchar(19))",
                "insert into lend (id, download_id, create_time, expire_time) values (7, 5, 'c', 'e')");
        // The first DAO call triggers the upgrade; selectDownloadNotSeries finds the old row, so
        // it was given series 0.
        LendDTO old = dao.selectDownloadNotSeries(5);
        assertEquals("e", old.getExpire_time());
        // The old table had no license path, so the rebuilt row holds null there.
        assertNull(old.getLicense_path());
        // The rebuilt row has id 1 instead of 7, so this upgrade does not carry old ids across.
        assertEquals(1, old.getId());
        // A full insert, mw_view_path included, now works, so the rebuilt table has the current
        // columns.
        dao.insert(lend(5, 10, "new"));
        assertEquals("mw-new", dao.select(5, 10).getMw_view_path());
    }

    @Test
    public void upgradeFromVersion4AddsMwViewPathAndKeepsRows() {
        // Version 4 already has series_id, the paths and the unique pair index; only mw_view_path
        // is missing.
        DbTestSupport.createOldDatabase("lend", 4,
                "create table lend (id integer primary key autoincrement, download_id integer not null,"
                        + " series_id integer not null, create_time varchar(19), expire_time varchar(19),"
                        + " license_path varchar(300), contents_path varchar(300), lendinfo_path varchar(300))",
                "create unique index ux_lend on lend(download_id, series_id)",
                "insert into lend (id, download_id, series_id, license_path) values (7, 5, 3, 'lic')");
        LendDTO old = dao.select(5, 3);
        // Unlike the version 1 upgrade, this one keeps the row's id of 7.
        assertEquals(7, old.getId());
        assertEquals("lic", old.getLicense_path());
        // The added column is null for the old row.
        assertNull(old.getMw_view_path());
    }
}
