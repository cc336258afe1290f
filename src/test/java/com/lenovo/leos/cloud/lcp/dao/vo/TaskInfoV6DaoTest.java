package com.lenovo.leos.cloud.lcp.dao.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskInfoV6DaoTest {

    private static TaskInfoV6 task(int taskId, int status, int result) {
        TaskInfoV6 t = new TaskInfoV6();
        t.puid = "center-1";
        t.uuid = "task-" + taskId;
        t.holderType = 3;
        t.taskId = taskId;
        t.status = status;
        t.result = result;
        t.type = 1;
        return t;
    }

    @Test
    public void taskStatusRowsAreFoundByStatusRangeAndFailure() {
        ContextUtil.init(RuntimeEnvironment.getApplication());
        TaskInfoV6Dao dao = new TaskInfoV6Dao();
        List<TaskInfoV6> rows = new ArrayList<TaskInfoV6>();
        rows.add(task(1, PersistentTask.ADD_STATUS, 0));
        rows.add(task(2, PersistentTask.RUNNING_STATUS, 0));
        rows.add(task(3, PersistentTask.FINISH_STATUS, 0));
        rows.add(task(4, PersistentTask.FINISH_STATUS, 699));
        assertTrue(dao.save(rows));

        // an exclusive range: between INIT and FINISH are the unfinished tasks
        List<TaskInfoV6> unfinished = dao.queryByHolderType(3, "center-1",
                new int[]{PersistentTask.INIT_STATUS, PersistentTask.FINISH_STATUS});
        assertEquals(2, unfinished.size());
        List<TaskInfoV6> failed = dao.queryFailTaskByHolderType(3, "center-1");
        assertEquals(1, failed.size());
        assertEquals(4, failed.get(0).taskId);
        assertEquals(PersistentTask.RUNNING_STATUS, dao.queryByHolderType(3, "center-1", 2).status);

        dao.deleteByTaskId(3, "center-1", 4);
        assertEquals(0, dao.queryFailTaskByHolderType(3, "center-1").size());
        assertEquals(3, dao.queryByHolderType(3, "center-1", (int[]) null).size());
    }

    @Test
    public void tasksAreCountedByTheirUuids() {
        ContextUtil.init(RuntimeEnvironment.getApplication());
        TaskInfoV6Dao dao = new TaskInfoV6Dao();
        List<TaskInfoV6> rows = new ArrayList<TaskInfoV6>();
        rows.add(task(1, PersistentTask.ADD_STATUS, 0));
        rows.add(task(2, PersistentTask.ADD_STATUS, 0));
        rows.add(task(3, PersistentTask.ADD_STATUS, 0));
        assertTrue(dao.save(rows));

        assertEquals(2, dao.queryTaskCountByUUID(3, "center-1", new String[]{"task-1", "task-3"}));
    }
}
