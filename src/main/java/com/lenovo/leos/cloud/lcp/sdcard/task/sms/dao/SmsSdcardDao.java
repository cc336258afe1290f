/*
 * Operations on the phone's messages: creating, adding, updating and deleting them, looking up
 * conversations and local numbers, and walking messages with a Visitor. Traversal methods take
 * SQL-style where, argument and order strings and hand each message to the visitor in turn.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.sms.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;

import java.util.List;
import java.util.Map;

public interface SmsSdcardDao {

    /**
     * Each call gets a message, its position and the total, which callers here turn into a
     * progress fraction. Returning false asks the traversal to stop, as callers here do on cancel.
     */
    static interface Visitor {
        boolean onVisit(Sms sms, int currentOrder, int allCount);
    }

    /* create sms in local */
    public String createSms(Sms sms);

    /**
     * Takes the uid-to-{id, locked} map that the restore task builds from local messages.
     */
    public void addSms(Sms sms, Map<String, Integer[]> smsUid2Id);

    public void delSms(int id);

    public List<SmsConversation> getSmsConversation();

    public List<SmsConversation> getSmsConversation(List<String> sortOrderFromCloud);

    public String doQueryLocalSmsNumber(List<String> smsNumers);

    public String doQueryLocalSmsNumber();

    public void getSelectSms(Visitor visitor, String selection,
            String[] selectionArgs, String sortOrder, List<Boolean> isGroups,
            List<SmsConversation> smsCons);

    public void getSmsRestoreSelectSms(Visitor visitor, String selection,
            String[] selectionArgs, String sortOrder, List<Boolean> isGroups,
            List<SmsConversation> smsCons);

    public void traverseSms(Visitor visitor, String where, String[] args,
            String order);

    public void traverseAllSms(Visitor visitor, String order);

    public void delSmsOpertion(int id);

    public void commitDelSmsLastBatch(List<Integer> ids);

    public List<SmsConversation> getSmsConversationName(
            List<SmsConversation> conversions);

    public void updateSms(Sms sms);

}
