/*
 * Maps one row of the sms_state table through ActiveAndroid, keyed by a unique sms_uid and
 * carrying the message's address, thread id and type, with type defaulting to 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

@Table(name = "sms_state")
public class SmsStateModel extends DBModel<SmsStateModel> {

    @Column(name = "sms_uid", unique = true)
    public String smsUid;

    @Column(name = "address")
    public String address;

    @Column(name = "thread_id")
    public int threadId;

    @Column(name = "type")
    public int type = 0;

    
    /**
     * The copy is a new, separate model with only these four columns set.
     */
    @Override
    public SmsStateModel clone() {
        SmsStateModel smsState = new SmsStateModel();
        smsState.smsUid = this.smsUid;
        smsState.address = this.address;
        smsState.threadId = this.threadId;
        smsState.type = this.type;
        return smsState;
    }
}
