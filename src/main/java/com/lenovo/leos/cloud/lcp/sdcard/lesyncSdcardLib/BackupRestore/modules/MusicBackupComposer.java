package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupZip;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Backs the phone's music files up into Music/music.zip under mParentFolderPath, one audio file
 * per entity; names that repeat get a "~n" suffix.
 */
public class MusicBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/MusicBackupComposer";
    private static final String[] PROJECTION = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};

    private Cursor mCursor;
    private BackupZip mZipFileHandler;
    private final Set<String> mFileNames = new HashSet<String>();

    public MusicBackupComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return 128;
    }

    @Override
    public boolean init() {
        try {
            mCursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, null);
        } catch (Exception e) {
            LogUtil.w(e);
            mCursor = null;
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        mFileNames.clear();
        MyLogger.logD(CLASS_TAG, "init(): count " + getCount());
        return mCursor != null;
    }

    @Override
    public int getCount() {
        return mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

    @Override
    public boolean isAfterLast() {
        return mCursor == null || mCursor.isClosed() || mCursor.isAfterLast();
    }

    @Override
    protected boolean implementComposeOneEntity() {
        if (isAfterLast()) {
            return false;
        }
        String data = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        // The cursor moves on first, so an unreadable file is skipped, not retried.
        mCursor.moveToNext();
        if (data == null || mZipFileHandler == null || isCancel()) {
            return false;
        }
        String name = uniqueName(new File(data).getName());
        try {
            mZipFileHandler.addFileByFileName(data, name);
            mFileNames.add(name);
            return true;
        } catch (IOException e) {
            if (mReporter != null) {
                mReporter.onErr(e);
            }
            MyLogger.logD(CLASS_TAG, "copy file fail " + data);
            return false;
        }
    }

    private String uniqueName(String name) {
        if (!mFileNames.contains(name)) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + "~" + i + ext;
            if (!mFileNames.contains(candidate)) {
                return candidate;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getCount() > 0) {
            File folder = new File(mParentFolderPath + File.separator + "Music");
            if (!folder.exists() && !folder.mkdirs()) {
                LogUtil.d("mkdirs fail." + folder.getAbsolutePath());
            }
            try {
                mZipFileHandler = new BackupZip(folder + File.separator + "music.zip");
            } catch (IOException e) {
                LogUtil.w(e);
            }
        }
    }

    @Override
    public void onEnd() {
        super.onEnd();
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        if (mZipFileHandler != null) {
            try {
                mZipFileHandler.finish();
            } catch (IOException e) {
                LogUtil.w(e);
            } finally {
                mZipFileHandler = null;
            }
        }
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }
}
