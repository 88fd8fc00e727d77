/*
 * Checks how ManagementDAO stores scheduled jobs in the app database under Robolectric. Each test
 * inserts rows through insert, which fixes every field except system, job id and sub id. It then
 * reads them back through selectList and exists, and uses DbTestSupport.scalar to query the
 * management table directly.
 */
package com.melveto.hyoyeon.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melveto.mylibrary.dao.DbTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagementDAOTest {
    private final ManagementDAO dao = new ManagementDAO(RuntimeEnvironment.getApplication(), null);

    /**
     * Returns the DTO from dao.insert, whose id the first test uses to find and delete the row.
     */
    private ManagementDTO insert(int system, long jobId, long subId) {
        ManagementDTO dto = new ManagementDTO();
        dto.setInsert_time("2021-03-04 10:00:00");
        dto.setSchedule_mode(ManagementDTO.SCHEDULE);
        dto.setSystem(system);
        dto.setJob_id(jobId);
        dto.setSub_id(subId);
        dto.setBackground(true);
        dto.setWait_finished(false);
        dto.setCancel_all_job(false);
        return dao.insert(dto);
    }

    @Test
    public void jobRoundTripsAndIsDeletedById() {
        // An empty table makes selectList return null, not an empty list.
        assertNull(dao.selectList());
        ManagementDTO dto = insert(ManagementDTO.UPLOAD_READINFO, 7, 3);
        ManagementDTO found = dao.selectList().get(0);
        assertEquals(dto.getId(), found.getId());
        assertEquals(ManagementDTO.SCHEDULE, found.getSchedule_mode());
        assertEquals(3, found.getSub_id());
        assertTrue(found.isBackground());
        assertFalse(found.isWait_finished());
        dao.delete(dto.getId());
        assertNull(dao.selectList());
    }

    @Test
    public void subIdZeroIsStoredAsNullAndExistsMatchesZeroAgainstNull() {
        insert(1, 7, 0);
        // Sub id 0 is written as SQL NULL, and exists treats a 0 argument as matching that NULL. A
        // nonzero sub id must match exactly.
        assertEquals(1, DbTestSupport.scalar(dao, "select count(*) from management where sub_id is null"));
        assertTrue(dao.exists(1, 7, 0));
        assertFalse(dao.exists(1, 7, 3));
        insert(1, 7, 3);
        assertTrue(dao.exists(1, 7, 3));
        assertFalse(dao.exists(2, 7, 3));
    }

    @Test
    public void filteredListIgnoresSubIdWhenZero() {
        insert(1, 7, 3);
        insert(1, 7, 4);
        insert(1, 8, 3);
        // A sub id of 0 drops the sub id filter, so both rows for system 1 and job 7 come back and
        // the job 8 row does not. System 0 matches nothing and gives null.
        List<ManagementDTO> all = dao.selectList(1, 7, 0);
        assertEquals(2, all.size());
        assertEquals(4, dao.selectList(1, 7, 4).get(0).getSub_id());
        assertNull(dao.selectList(0, 7, 0));
    }
}
