package com.lenovo.leos.cloud.lcp.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskGroupTest {

    @Test
    public void countsSurviveTheStoredJsonForm() {
        TaskGroup group = new TaskGroup();
        group.incrementTotal("contact", 3);
        group.incrementSuccess("contact");
        group.incrementSuccess("contact");
        group.incrementFail("contact");
        group.decrementSuccess("contact");
        group.incrementTotal("photo", 2);
        group.incrementTotal("", 5); // no module: ignored

        TaskGroup restored = TaskGroup.createFromJson(group.toJson());

        assertEquals(2, restored.getCount().size());
        TaskGroup.Count contact = restored.getCount().get("contact");
        assertEquals(3, contact.getTotal());
        assertEquals(1, contact.getSuccess());
        assertEquals(1, contact.getFailed());
        assertEquals(2, restored.getCount().get("photo").getTotal());
        assertEquals("", new TaskGroup().toJson());
        assertEquals(0, TaskGroup.createFromJson("not json").getCount().size());
    }
}
