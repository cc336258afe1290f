/*
 * Stores each incoming SMS delivery in the system SMS provider. onReceive decodes the PDUs of an
 * SMS_DELIVER broadcast and takes address, timestamp and status from the first part. It hands the
 * resulting Sms row to SmsDaoV2Impl, which turns it into insert operations. commit then applies
 * those operations as one batch from the Runnable handed to WeakRunUtil.
 */
package com.lenovo.leos.cloud.sync.smsv2.auto;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;

import java.util.ArrayList;
import java.util.List;

public class SmsReceivedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        LogUtil.i("SmsReceivedReceiver onReceive:" + intent.getAction());
        // Any other action is only logged; the PDU handling below runs for SMS_DELIVER alone.
        if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each element of the "pdus" extra is the raw byte array of one PDU, hence the
                // casts in the loop.
                Object[] objs = (Object[]) bundle.get("pdus");
                if (objs != null && objs.length > 0) {
                    // The PDUs of one delivery are parts of a single message; their bodies are
                    // joined and stored as one row in one batch.
                    SmsMessage first = null;
                    StringBuilder body = new StringBuilder();
                    for (Object obj : objs) {
                        byte[] pdu = (byte[]) obj;
                        SmsMessage sms = SmsMessage.createFromPdu(pdu);
                        if (first == null) {
                            first = sms;
                        }
                        String part = sms.getMessageBody();
                        if (part != null) {
                            body.append(part);
                        }
                    }
                    // covert2Smsdbvo also sets the body from the first part alone; the next line
                    // overwrites it with the joined text of all parts.
                    final Sms smsdbvo = covert2Smsdbvo(first);
                    smsdbvo.setBody(body.toString());
                    SmsDaoV2 smsDao = new SmsDaoV2Impl();
                    final List<ContentProviderOperation> opertions = new ArrayList<>();
                    // Appends the insert operations for smsdbvo to the fresh list; nothing touches
                    // the provider until commit runs.
                    smsDao.buildInsertSms2Opertions(opertions, smsdbvo);
                    // The provider write runs off the broadcast thread; each delivery gets its own
                    // operation list, so batches never share state.
                    WeakRunUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            commit(context, opertions);
                        }
                    });
                }
            }
        }
    }

    /**
     * Copies address, service-centre timestamp in epoch milliseconds and status from the decoded
     * part, and fixes type and read so the row lands in the inbox as unread.
     */
    private Sms covert2Smsdbvo(SmsMessage sms) {
        Sms smsdbvo = new Sms();
        smsdbvo.setAddress(sms.getOriginatingAddress());
        smsdbvo.setBody(sms.getMessageBody());
        smsdbvo.setDate(sms.getTimestampMillis());
        smsdbvo.setStatus(sms.getStatus());
        // inbox
        smsdbvo.setType(1);
        // unread
        smsdbvo.setRead(0);
        return smsdbvo;
    }

    private void commit(Context context, List<ContentProviderOperation> operations) {
        if (operations == null || operations.size() == 0) {
            return;
        }
        try {
            // The cast holds because onReceive passes the ArrayList it built; the authority comes
            // from SmsDaoV2.SMS_URI, so the batch targets the provider the operations were built
            // for.
            context.getContentResolver().applyBatch(SmsDaoV2.SMS_URI.getAuthority(), (ArrayList<ContentProviderOperation>) operations);
        } catch (RemoteException e) {
            // Each caught exception is only logged; nothing is retried or stored elsewhere.
            LogUtil.w(e);
        } catch (OperationApplicationException e) {
            LogUtil.w(e);
        } catch (UnsupportedOperationException e) {
            LogUtil.w(e);
        } catch (Exception e) {
            LogUtil.w(e);
        } finally {
            // The list is emptied whether the batch succeeded or threw.
            operations.clear();
        }
    }
}
