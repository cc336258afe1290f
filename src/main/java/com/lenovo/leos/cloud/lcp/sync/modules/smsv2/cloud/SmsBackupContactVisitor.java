/*
 * Turns each month-and-contacts entry passed to onVisit into a where clause and runs an SMS
 * traversal with it, handing every matching message to the SmsVisitor given at construction. The
 * clause joins a thread_id filter with a date range covering one calendar month. The thread ids
 * come from the conversation list, or from a per-number database lookup.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SmsBackupContactVisitor  implements ChecksumResponse.Visitor {
    private static final String TAG = "SmsBackupContactVisitor";
    /**
     * Parses the yyyyMM month keys; the same formatter instance is reused on every visit.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
    private SmsDaoV2 dao;
    private List<SmsConversation> smsConversation;
    private SmsVisitor visitor;

    public SmsBackupContactVisitor(SmsDaoV2 dao, List<SmsConversation> smsConversation, SmsVisitor visitor) {
        this.dao = dao;
        this.smsConversation = smsConversation;
        this.visitor = visitor;
    }
    @Override
    public void onVisit(float percent, String month, String... contact) {
        // Sorts the contact array in place, so thread ids enter the clause in sorted number order.
        Arrays.sort(contact);
        String dateWhere = buildMonthDateWhere(month);
        String threadWhere = buildSmsPhoneWhereByConvers(smsConversation, contact);
        // Example: " thread_id in ( '5','9' ) " plus " and date>=A and date<B". With a null
        // conversation list the thread part is " 1=1 ", so only the month range filters.
        String baseWhere = threadWhere +dateWhere;

        dao.traverseSms(visitor, baseWhere, null, null, -1, 0, null);
    }
    private String buildSmsPhoneWhereByConvers(List<SmsConversation> convers, String[] phoneNumbers){
        if(convers == null ){
            return " 1=1 ";
        }else{
            StringBuilder result = new StringBuilder();
            result.append(" thread_id in ( ");
            for(String pn : phoneNumbers){
                findThreadId(convers, result, pn);
            }
            // Each id is appended with a trailing comma, and this drops the last one, so '5','9',
            // becomes '5','9'.
            if (result.charAt(result.length() - 1) == ',') {
                result.setLength(result.length() - 1);
            }


            result.append(" ) ");
            return result.toString();
        }


    }

    private void findThreadId(List<SmsConversation> convers,  StringBuilder result,
            String pn) {
        boolean find = false;
        for(int i = 0; i < convers.size(); i++){
            SmsConversation sms = convers.get(i);
            // Numbers are matched against the formatted conversation address, and each matching
            // conversation adds its thread id, so one number can contribute several ids.
            if(pn.equals( SmsUtil.formatPhone(sms.getAddress()))){
                result.append("'");
                result.append(sms.getThreadId());
                result.append("',");
                find = true;
            }
        }
        // The DAO is asked for a thread id only when no conversation matched the number.
        if(!find){

            int threadId = dao.queryThreadIdByPhoneNumber(pn);
            result.append("'");
            result.append(threadId);
            result.append("',");
        }
    }

    private String buildMonthDateWhere(String yearMonth) {
        Calendar fromCalendar = Calendar.getInstance();
        try {
            fromCalendar.setTime(df.parse(yearMonth));
        } catch (ParseException e) {
            LogUtil.w(TAG, e);
        }

        String dateStart = String.valueOf(fromCalendar.getTimeInMillis());
        // A parsed month starts at its first millisecond in the default time zone, and adding one
        // month gives the exclusive end, e.g. 201403 covers March 1 up to April 1.
        fromCalendar.add(Calendar.MONTH, 1);
        String dateEnd = String.valueOf(fromCalendar.getTimeInMillis());

        return " and date>=" + dateStart + " and date<" + dateEnd;
    }
}
