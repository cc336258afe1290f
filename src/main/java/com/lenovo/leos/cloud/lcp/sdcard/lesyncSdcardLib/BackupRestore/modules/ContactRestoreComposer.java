package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.accounts.Account;
import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard.VCardEntryConstructor;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard.VCardInterpreter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * Restores the contacts ContactBackupComposer wrote to Contact/contact.vcf under
 * mParentFolderPath, handing each vCard entry to the interpreter, which stores it.
 */
public class ContactRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/ContactRestoreComposer";

    private VCardInterpreter mInterpreter;
    private List<VCard> mEntries;
    private int mIndex = 0;

    /**
     * Without an interpreter the contacts go to the phone's local account, as the SD-card task's
     * default does.
     */
    public ContactRestoreComposer(Context context, VCardInterpreter interpreter) {
        super(context);
        mInterpreter = interpreter != null ? interpreter
                : new VCardEntryConstructor(-1073741824, new Account("Phone", "Local Phone Account"));
    }

    @Override
    public int getModuleType() {
        return 1;
    }

    /**
     * Reads the whole file; a missing or unreadable file gives no entries and false. A file
     * without any vCard entry gives no entries too.
     */
    @Override
    public boolean init() {
        mIndex = 0;
        mEntries = new ArrayList<VCard>();
        File file = new File(mParentFolderPath + File.separator + "Contact" + File.separator + "contact.vcf");
        if (!file.isFile()) {
            MyLogger.logE(CLASS_TAG, "init(): no file " + file);
            return false;
        }
        try {
            List<VCard> all = Ezvcard.parse(file.toPath()).all();
            if (all != null) {
                mEntries.addAll(all);
            }
        } catch (IOException e) {
            LogUtil.w(e);
            if (mReporter != null) {
                mReporter.onErr(e);
            }
            return false;
        }
        MyLogger.logD(CLASS_TAG, "init(): count " + mEntries.size());
        return !mEntries.isEmpty();
    }

    @Override
    public int getCount() {
        return mEntries == null ? 0 : mEntries.size();
    }

    @Override
    public boolean isAfterLast() {
        return mEntries == null || mIndex >= mEntries.size();
    }

    @Override
    public void onStart() {
        super.onStart();
        mInterpreter.onVCardStarted(mContext);
    }

    @Override
    protected boolean implementComposeOneEntity() {
        if (isAfterLast() || isCancel()) {
            return false;
        }
        VCard entry = mEntries.get(mIndex);
        // Moves on even when the entry fails, so a bad entry is skipped, not retried.
        mIndex++;
        return mInterpreter.onEntry(entry);
    }

    @Override
    public void onEnd() {
        super.onEnd();
        mInterpreter.onVCardEnded();
        mEntries = null;
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }
}
