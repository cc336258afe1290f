/*
 * Computes the contact sync checksum, with a fast path that needs no server compare. When the
 * fast-check setting is on, the server version equals the last stored one, a local change exists
 * and the user has stored contact sids, a response is mocked from local changes. Otherwise the
 * full checksum runs, and onPostChecksum then drops server-diff sids whose crc and adler match the
 * local checksum. Cancellation is reported when either the task itself or the supplied CancelAble
 * is cancelled.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.CancelAble;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.IChecksumMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactBubbleChecksumPerformer extends ContactChecksumPerformer {
    /**
     * Key looked up in problemResolver to override the last server version.
     */
    public static final String CONTACT_BUBBLE_LAST_SERVER_VERSION  = "CONTACT_BUBBLE_LAST_SERVER_VERSION";

    private CancelAble cancelAble;

    public ContactBubbleChecksumPerformer(StepProgressListener stepProgressListener) {
        super(stepProgressListener);
    }

    public ContactBubbleChecksumPerformer(StepProgressListener stepProgressListener, CancelAble cancelAble) {
        super(stepProgressListener);
        this.cancelAble = cancelAble;

    }

    /**
     * A non-null resolver value takes precedence and is parsed through toString; a non-numeric
     * value throws NumberFormatException. Otherwise the stored version is read.
     */
    @Override
    protected long getLastServerVersion() {
        long serverVersion = 0L;
        if( problemResolver != null ){
            Object tmp = problemResolver.resolve(CONTACT_BUBBLE_LAST_SERVER_VERSION, null);
            if( tmp != null){
                serverVersion = Long.valueOf(tmp.toString());
                return serverVersion;
            }
        }
        serverVersion = ContactDButil.readLastServerVersion();

        return serverVersion;
    }

    @Override
    protected void startTask() throws BusinessException, IOException {

        // Short-circuit order means isLocalChange and the sid lookup run only when the setting is
        // true.
        boolean fast = SettingTools.readBoolean("CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false);
        if( fast && isLocalChange() && PrivateContactData.containsContactSid( getUserName() ) ) {
            checksumWhenCloudNoChange();
        }else {
            super.startTask();
        }
    }

    @Override
    public boolean isCancelled() {
        if( super.isCancelled()){
            return true;
        }else if(cancelAble != null && cancelAble.isCancelled() ){
            return true;
        }
        return false;
    }

    /**
     * 得到最新的本地修改。
     */
    private boolean isLocalChange() {
        // 获取服务器当前版本version
        // 获取客户端保存的最后一次执行sync(checksum+backup/restore)的版本
        long serverVersion = ContactUtil.getServerVersion();
        // A local change counts only when the two versions are equal. For example, 12 and 12 with
        // a change gives true, while 13 against 12 gives false whatever the local state.
        long stKServerVersion = ContactDButil.readLastServerVersion();

        // Fetched even when the versions differ, although only read when they are equal.
        LocalChange localChange = ContactMetadataManagerImpl.getInstance().getLastestLocalChange(this);

        boolean hasChange = false;
        // 只有当前version==celVersion时,即有可能没有服务器更新，才考虑客户端更新情况
        if (serverVersion == stKServerVersion) {

            if (localChange.hasChange()) {
                hasChange = true;
            }
        }

        return hasChange;
    }

    /**
     * 移除一些 和云端一样的sid.
     */
    @Override
    protected void onPostChecksum() throws UserCancelException {
        super.onPostChecksum();

        // The server sends crc and adler for each diff sid. Each sid is mapped to its local cid,
        // and if both values equal the local checksum the contents are identical and the sid is
        // dropped. remove(Long) removes the element, not an index.
        JSONArray sdiff_array = checksumResponse.getSDiffChecksumArray();
        if (sdiff_array != null) {
            List<Long> contactSDiff = checksumResponse.getContactSDiff();
            Map<Integer, CheckSumVO> md5Index = localChecksumResult.allContactChecksumObjectMap;
            int count = sdiff_array.length();
            for (int i = 0; i < count; i++) {
                JSONObject jObj = sdiff_array.optJSONObject(i);
                String sid = jObj.optString("sid");
                String adler = jObj.optString("adler");
                String crc = jObj.optString("crc");
                CheckSumVO vo = md5Index.get(PrivateContactData.getContactCid(sid, getUserName()));
                if (vo != null) {
                    if (vo.crc.equals(crc) && vo.alger.equals(adler)) {
                        contactSDiff.remove(Long.valueOf(sid));
                    }
                }
            }
            // The pruned list is written back so later steps only see real differences.
            checksumResponse.setContactSDiff(contactSDiff);
        }

    }

    /**
     * 云端没有变化的情况时执行.
     *
     * @throws BusinessException
     * @throws IOException
     */
    public void checksumWhenCloudNoChange() throws BusinessException, IOException {

        long s1 = System.currentTimeMillis();
        // The response comes from local changes alone. The request carries only the locally
        // deleted sids.
        LocalChange localChange = ContactMetadataManagerImpl.getInstance().getLastestLocalChange(this);
        IChecksumMocker ckm = new ContactChecksumMocker();

        SyncChecksumResponse mockResponse = ckm.checksum(localChange);
        SyncChecksumRequest req = new SyncChecksumRequest();
        for(Long l: localChange.delList ){
            req.addContactLocalDeleteSid(l);
        }

        // Both are set on this performer so later stages read them as they would a real compare.
        this.setChecksumRequest(req);
        this.setChecksumResponse(mockResponse);
        long s2 = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG", "mock contact checksum:" + (s2 - s1));

    }

    /**
     * Checksum merging is turned off for this performer.
     */
    @Override
	public boolean getChecksumMergeFlag() {
		return false;
	}
}
