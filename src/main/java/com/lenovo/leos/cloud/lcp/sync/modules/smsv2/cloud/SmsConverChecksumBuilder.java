/*
 * Collects local messages into a ChecksumRequest for either a backup or a restore, as chosen by
 * the restore flag. One traversal of the SMS table adds each distinct message to the request and
 * records its uid-to-locked value in a shared cache. A message whose uid repeats the previous one
 * is queued for deletion instead. After the traversal, queued deletions run on background threads
 * and the request gets its type and phone list. Both setters are read during buildChecksumRequest,
 * so they only take effect if called before it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud;

import android.content.Context;

import com.lenovo.base.lib.ex.ThreadSimEx;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.CancelAble;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SmsIncrementalBackupManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmsConverChecksumBuilder implements ChecksumBuilder {
    private SmsDaoV2 smsDao;
    private List<SmsConversation> smsConversation;
    private boolean isRestore;
    private Context context = ContextUtil.getContext();
    /**
     * Maps each added message's uid to its locked value. It is never cleared here, so entries
     * build up across calls unless the map is replaced through the setter.
     */
    private Map<String, Integer> cacheSmsKey2Locks;
    /**
     * Ids of messages left out because the backed-up map held the same locked value.
     */
    private List<Integer> excludeIds;

    public void setSmsConversation(List<SmsConversation> smsConversation) {
        this.smsConversation = smsConversation;
    }

    public void setRestore(boolean isRestore) {
        this.isRestore = isRestore;
    }

    public boolean isRestore() {
        return isRestore;
    }

    public List<Integer> getExcludeIds() {
        return excludeIds;
    }

    public SmsConverChecksumBuilder(SmsDaoV2 smsDao) {
        this.smsDao = smsDao;
        cacheSmsKey2Locks = new HashMap<String, Integer>();
        excludeIds = new ArrayList<Integer>();
    }

    @Override
    public ChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener, CancelAble cancel) {
        ChecksumRequest checksum = newChecksumRequest();
        // The map passed on is always empty. In this call the visitor therefore never excludes a
        // message or queues a state deletion, and excludeIds gains nothing.
        HashMap<String, Integer> backedUpSmsUids = new HashMap<String, Integer>(); // no sms backed up
        batchQuerySms2Request(checksum, stepProgressListener, backedUpSmsUids, cancel);
        return checksum;
    }

    private ChecksumRequest newChecksumRequest() {
        String deviceId = LsfWrapper.getDeviceId();
        return new ChecksumRequest(deviceId, "-1");
    }

    private void batchQuerySms2Request(final ChecksumRequest checksum, final StepProgressListener stepProgressListener,
            final HashMap<String, Integer> backedUpSmsUids, CancelAble cancel) {
        final String where = buildWhereByBackupOrRestore();
        // Total matching rows, used only as the denominator for progress.
        final int allTotal = smsDao.getSmsSize(where, null);

        final List<Integer> delSmsList = new ArrayList<Integer>();
        final List<String> delSmsStateList = new ArrayList<String>();
        final Set<String> phoneList = new HashSet<String>();

        SmsVisitor visitor = new SmsVisitor() {

            // Uid of the last message added. Duplicates are found only by comparing with this one,
            // so they are caught only when they arrive next to each other.
            String lastSmsUid = "";

            @Override
            public boolean onVisit(Sms sms, int index, int arrIndex, int processOffset) {
                String smsUid = SmsUtil.getSmsUid(sms);

                // A repeat of the previous uid is queued for deletion and skipped without
                // reporting progress, e.g. three adjacent rows with one uid add the first and
                // queue the other two.
                if (smsUid.equals(lastSmsUid)) {
                    delSmsList.add(sms.getId());
                    return true;
                }

                Integer backedLocked = backedUpSmsUids.get(smsUid);

                // A backed-up uid with the same locked value is excluded. A changed locked value
                // queues its stored state for removal, and the message is still added.
                if (backedLocked != null) {
                    if (backedLocked == sms.getLocked()) {
                        excludeIds.add(sms.getId());
                        return true;
                    }
                    else {
                        delSmsStateList.add(smsUid);
                    }
                }

                checksum.addSms2Request(sms);
                lastSmsUid = smsUid;
                // Both the raw and the formatted address go into the set, so the phone list holds
                // each number in both forms.
                phoneList.add(sms.getAddress());
                phoneList.add(SmsUtil.formatPhone(sms.getAddress()));

                putCacheSmsKey(sms, smsUid);

                // Progress counts index plus processOffset against allTotal, and the listener's
                // boolean becomes the visit result.
                return stepProgressListener.onStepProgress(index + processOffset, allTotal, null);
            }

            private void putCacheSmsKey(Sms sms, String smsUid) {
                cacheSmsKey2Locks.put(smsUid, sms.getLocked());
            }
        };

        // Orders by date descending, then body, which is the order the adjacent-duplicate check
        // depends on.
        smsDao.traverseSms(visitor, where, null, " date DESC,body ", -1, 0, cancel);

        // On cancel it returns before the deletions and before any type or phone list is added to
        // the request.
        if (cancel.isCancelled()) {
            return;
        }

        if (!delSmsList.isEmpty()) {
            deleteSmsList2Asyn(delSmsList);
        }

        if (!delSmsStateList.isEmpty()) {
            deleteSmsStateList2Asyn(delSmsStateList);
        }

        buildPhonelist(checksum, phoneList);
    }

    private void deleteSmsList2Asyn(final List<Integer> delSmsList) {
        if (delSmsList == null || delSmsList.isEmpty()) {
            return;
        }

        // The deletion runs on its own thread and is not awaited, so the request can be returned
        // before the duplicates are gone. The log records the expected and actual deleted counts.
        new ThreadSimEx(new Runnable() {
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

    /**
     * A restore uses the address-based clause and a backup the conversation-based one, both built
     * from smsConversation.
     */
    private String buildWhereByBackupOrRestore() {
        return isRestore ? SmsUtil.buildSmsAddressWhere(smsConversation) : SmsUtil.buildSmsConversWhere(smsConversation);
    }

    private void buildPhonelist(ChecksumRequest checksum, Set<String> phoneSet) {
        if (isRestore) {
            buildRestorePhoneList(checksum);
        }
        else {
            buildBackupPhoneList(checksum, phoneSet);
        }
    }

    private void buildBackupPhoneList(ChecksumRequest checksum, Set<String> phoneSet) {
        // Type all is sent only when nothing was added and nothing was excluded, as with no
        // matching rows. Otherwise type phone is sent with every collected number.
        if (phoneSet.size() == 0 && excludeIds.size() == 0) {
            checksum.addType("all");
        }
        else {
            checksum.addType("phone");

            for (String phone : phoneSet) {
                checksum.addPhotoList(phone);
            }
        }
    }

    private void buildRestorePhoneList(ChecksumRequest checksum) {
        // For a restore the phone list comes from the unformatted conversation addresses, not from
        // the traversed messages, and a null list means restore all.
        if (smsConversation == null) // all restore
            checksum.addType("all");
        else {
            checksum.addType("phone");

            for (int i = 0; i < smsConversation.size(); i++) {
                String photo = smsConversation.get(i).getAddress();
                checksum.addPhotoList(photo);
            }
        }
    }

    public Map<String, Integer> getCacheSmsKey2Locks() {
        return cacheSmsKey2Locks;
    }

    /**
     * After the map is replaced, later traversals write their uid entries into the caller's map.
     */
    public void setCacheSmsKey2Locks(Map<String, Integer> cacheSmsKey2Locks) {
        this.cacheSmsKey2Locks = cacheSmsKey2Locks;
    }

}
