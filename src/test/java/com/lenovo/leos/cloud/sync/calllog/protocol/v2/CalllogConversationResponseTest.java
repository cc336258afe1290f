package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import static org.junit.Assert.assertEquals;

import com.lenovo.leos.cloud.sync.calllog.dao.po.CalllogConversaion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The cloud call log list shown by the call log screen. */
@RunWith(RobolectricTestRunner.class)
public class CalllogConversationResponseTest {

    @Test
    public void eachDataEntryBecomesOneConversation() {
        CalllogConversationResponse r = new CalllogConversationResponse("{\"result\":0,\"data\":["
                + "{\"address\":\"138\",\"date\":1404202787768,\"type\":2,\"count\":5},"
                + "{\"address\":\"139\"}]}");

        List<CalllogConversaion> list = r.getCalllogConversations();

        assertEquals(0, r.getResult());
        assertEquals(2, list.size());
        assertEquals("138", list.get(0).getAddress());
        assertEquals(5, list.get(0).getCount());
        assertEquals(2, list.get(0).getType());
        assertEquals(1404202787768L, list.get(0).getDate());
        assertEquals(0, list.get(1).getCount());
    }

    @Test
    public void aReplyWithoutDataGivesAnEmptyListAndNoResultGivesMinusOne() {
        CalllogConversationResponse r = new CalllogConversationResponse("{}");
        assertEquals(-1, r.getResult());
        assertEquals(0, r.getCalllogConversations().size());
    }
}
