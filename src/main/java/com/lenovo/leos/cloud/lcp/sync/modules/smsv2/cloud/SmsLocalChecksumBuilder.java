/*
 * Builds a ChecksumResponse on the device, without a request round trip, for the messages in the
 * chosen conversations. One newest-first traversal queues adjacent duplicate uids for deletion and
 * excludes messages whose backed-up locked value is unchanged. Every other message is filed under
 * its yyyyMM month in a JSON body of the form {"c_add":[{"month":…,"phone":[…]}],"result":0},
 * which is returned together with excludeIds. The uid-to-locked cache and the body are instance
 * state, filled in as side effects.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud;

import android.content.Context;

import com.lenovo.base.lib.ex.ThreadSimEx;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.CancelAble;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SmsIncrementalBackupManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsLocalChecksumBuilder implements ChecksumBuilder {
    private SmsDaoV2 smsDao;
    private List<SmsConversation> smsConversation;
    /**
     * Created once per instance, so a second buildLocalCheckSumResponse call adds to the months
     * and phones already gathered.
     */
    private JSONObject requestBody = new JSONObject();
    private Context context = ContextUtil.getContext();
    private Map<String, Integer> cacheSmsKey2Locks;
    private List<Integer> excludeIds;

    public List<Integer> getExcludeIds() {
        return excludeIds;
    }

    public SmsLocalChecksumBuilder(SmsDaoV2 smsDao) {
        this.smsDao = smsDao;
        cacheSmsKey2Locks = new HashMap<String, Integer>();
        excludeIds = new ArrayList<Integer>();
    }
    public void setSmsConversation(List<SmsConversation> smsConversation) {
        this.smsConversation = smsConversation;
    }

    @Override
    public ChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener, CancelAble cancel) {
        // Always returns null; buildLocalCheckSumResponse is the entry point here.
        return null;
    }

    public ChecksumResponse buildLocalCheckSumResponse(final StepProgressListener stepProgressListener, CancelAble cancel){
        HashMap<String, Integer> backedUpSmsUids = new HashMap<String, Integer>();
        // The backed-up uid map comes from the incremental backup manager, so unchanged messages
        // go to excludeIds, which the response hands to the backup step, and stay out of c_add.
        batchQuerySms2Request(SmsIncrementalBackupManage.getInstance().getBackedUpSmsUids(), stepProgressListener, cancel);


        // result is set after the traversal even when it was cancelled, so a cancelled run still
        // returns a response with whatever c_add holds.
        try {
            requestBody.put("result", 0);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }



        return new ChecksumResponse(requestBody.toString(), excludeIds, true);
    }

    private void batchQuerySms2Request(final HashMap<String, Integer> backedUpSmsUids, final StepProgressListener stepProgressListener, CancelAble cancel) {
        // Always the conversation-based clause; this builder has no restore mode.
        final String where = buildWhereByBackupOrRestore();
        final int allTotal = smsDao.getSmsSize(where, null);

        final List<Integer> delSmsList = new ArrayList<Integer>();
        final List<String> delSmsStateList = new ArrayList<String>();

        SmsVisitor visitor = new SmsVisitor() {

            String lastSmsUid = "";

            @Override
            public boolean onVisit(Sms sms, int index, int arrIndex, int processOffset) {
                String smsUid = SmsUtil.getSmsUid(sms);

                if (smsUid.equals(lastSmsUid)) {
                    delSmsList.add(sms.getId());
                    return true;
                }

                // An unchanged locked value skips the message entirely, so it never reaches c_add.
                // A changed one queues the stored state for removal, and the message is still
                // added.
                Integer backedLocked = backedUpSmsUids.get(smsUid);

                if (backedLocked != null) {
                    if (backedLocked == sms.getLocked()) {
                        excludeIds.add(sms.getId());
                        return true;
                    }
                    else {
                        delSmsStateList.add(smsUid);
                    }
                }

                addSms(sms);
                lastSmsUid = smsUid;
                putCacheSmsKey(sms, smsUid);

                // The listener's boolean is returned as the visit result; skipped and duplicate
                // rows report no progress.
                return stepProgressListener.onStepProgress(index + processOffset, allTotal, null);
            }
            private void putCacheSmsKey(Sms sms, String smsUid) {
                cacheSmsKey2Locks.put(smsUid, sms.getLocked());
            }
        };

        // Newest first, so months appear in c_add in the order they are first seen, newest first.
        smsDao.traverseSms(visitor, where, null, " date DESC,body ", -1, 0, cancel);

        // Cancellation skips both deletion queues.
        if (cancel.isCancelled()) {
            return;
        }

        if (!delSmsList.isEmpty()) {
            deleteSmsList2Asyn(delSmsList);
        }

        if (!delSmsStateList.isEmpty()) {
            deleteSmsStateList2Asyn(delSmsStateList);
        }
    }


    private void deleteSmsList2Asyn(final List<Integer> delSmsList) {
        if (delSmsList == null || delSmsList.isEmpty()) {
            return;
        }

        // The deletion runs on a named thread, is not awaited, and only its counts are logged.
        new ThreadSimEx("deleteSmsList2Asyn",new Runnable() {
            @Override
            public void run() {
                int realDel = smsDao.asycDeleteSms(delSmsList);
                LogUtil.d("SmsDaoImpl", "应该删除：" + delSmsList.size() + ",-----实际删除重复短信个数：" + realDel);
            }
        }).start();
    }

    private void deleteSmsStateList2Asyn(final List<String> delSmsStateList) {
        if (delSmsStateList == null || delSmsStateList.isEmpty()) {
            return;
        }

        new ThreadSimEx(new Runnable() {
            @Override
            public void run() {
                SmsIncrementalBackupManage.getInstance().asyncDeleteSmsState(delSmsStateList);
            }
        }).start();
    }

    private String buildWhereByBackupOrRestore() {
        return  SmsUtil.buildSmsConversWhere(smsConversation);
    }

    public Map<String, Integer> getCacheSmsKey2Locks() {
        return cacheSmsKey2Locks;
    }

    public void setCacheSmsKey2Locks(Map<String, Integer> cacheSmsKey2Locks) {
        this.cacheSmsKey2Locks = cacheSmsKey2Locks;
    }

    /**
     * Records the sender under its month. A null message is ignored, and each number appears at
     * most once per month: two messages from one number in 201403 and one in 201404 give two month
     * entries, each holding that number once.
     */
    private void addSms(Sms sms){
        if(sms == null){
            return;
        }
        String phone = sms.getAddress();
        // Uses the same yyyyMM pattern that the contact visitor parses back into a date range.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
        String mon = df.format(sms.getDate());
        try {
            JSONObject monthData = getMonthDataHolder(mon);
            JSONArray phones = monthData.optJSONArray("phone");
            boolean find = false;
            // Linear scan, so each added message costs one pass over that month's numbers.
            for(int i = 0 ; i < phones.length();i++){
                 if(phone.equals(phones.getString(i))){
                     find = true;
                     break;
                 }
            }
            if(!find){
                phones.put(phone);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    /**
     * Creates the c_add array in the body on first use and returns that same array afterwards.
     */
    private JSONArray getAddArray() throws JSONException {
        JSONArray deletedArray = requestBody.optJSONArray("c_add");
        if(deletedArray == null){
            deletedArray = new JSONArray();
            requestBody.put("c_add", deletedArray);
        }
        return deletedArray;
    }

    /**
     * Returns the entry whose month matches, scanning linearly. Otherwise it appends a new entry
     * with an empty phone array, which addSms needs to be present.
     */
    public JSONObject getMonthDataHolder(String month) throws JSONException{
        JSONArray m_o_arr = getAddArray();
        for(int i = 0; i < m_o_arr.length(); i++ ){
            JSONObject m_obj = m_o_arr.getJSONObject(i);
            String m_ = m_obj.optString("month");
            if(m_ != null && m_.equals(month)){
                return m_obj;
            }
        }
        JSONObject m_obj = new JSONObject();
        m_obj.put("month", month);
        m_obj.put("phone", new JSONArray());
        m_o_arr.put(m_obj);
        return m_obj;
    }
}
