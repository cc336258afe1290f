package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The message module: SMS and/or MMS backed up one after the other. msgType 0 is SMS only, 1 MMS
 * only, -1 both.
 */
public class MessageBackupComposer extends Composer {
    private final List<Composer> mComposers = new ArrayList<Composer>();

    public MessageBackupComposer(Context context, int msgType) {
        super(context);
        if (msgType != 1) {
            mComposers.add(new SmsBackupComposer(context));
        }
        if (msgType != 0) {
            mComposers.add(new MmsBackupComposer(context));
        }
    }

    @Override
    public int getModuleType() {
        return 64;
    }

    @Override
    public void setParentFolderPath(String parent) {
        super.setParentFolderPath(parent);
        for (Composer composer : mComposers) {
            composer.setParentFolderPath(parent);
        }
    }

    @Override
    public void setBackupMsgParams(List<String> smsInboxParams, List<String> smsSentboxParams,
            List<String> mmsInboxParams, List<String> mmsSentboxParams) {
        super.setBackupMsgParams(smsInboxParams, smsSentboxParams, mmsInboxParams, mmsSentboxParams);
        for (Composer composer : mComposers) {
            composer.setBackupMsgParams(smsInboxParams, smsSentboxParams, mmsInboxParams, mmsSentboxParams);
        }
    }

    @Override
    public void setCancel(boolean isCancel) {
        super.setCancel(isCancel);
        for (Composer composer : mComposers) {
            composer.setCancel(isCancel);
        }
    }

    /**
     * Every child is initialised even after one fails; false if any failed.
     */
    @Override
    public boolean init() {
        boolean result = true;
        for (Composer composer : mComposers) {
            result = composer.init() && result;
        }
        return result;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Composer composer : mComposers) {
            total += composer.getCount();
        }
        return total;
    }

    @Override
    public boolean isAfterLast() {
        for (Composer composer : mComposers) {
            if (!composer.isAfterLast()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        for (Composer composer : mComposers) {
            composer.onStart();
        }
    }

    /**
     * Children are drained in order: every SMS before any MMS.
     */
    @Override
    protected boolean implementComposeOneEntity() {
        for (Composer composer : mComposers) {
            if (!composer.isAfterLast()) {
                return composer.composeOneEntity();
            }
        }
        return false;
    }

    @Override
    public void onEnd() {
        super.onEnd();
        for (Composer composer : mComposers) {
            composer.onEnd();
        }
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }
}
