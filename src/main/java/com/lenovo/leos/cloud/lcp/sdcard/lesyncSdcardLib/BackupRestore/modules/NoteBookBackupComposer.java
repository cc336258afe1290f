/*
 * Backs up the notepad content provider into a Notebook folder: note rows and note-type rows
 * become records in one XML document, and the notepad's img, sound, video and other media folders
 * are copied into notebook.zip. The expected call order is init to open both cursors, then
 * onStart, which calls getCount to fix mTotal, clears old files and opens the zip and XML
 * composer. Next, implementComposeOneEntity runs once per step while isAfterLast is false, and
 * finally onEnd writes notebook.xml, closes the cursors and finishes the zip. mCurPosition is the
 * single step counter shared by every phase: notes come first, then note types, then the four
 * folder steps.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupZip;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NoteBookBackupComposer extends Composer {
    private final static String CLASS_TAG = "BackupRestore/NoteBookBackupComposer";
    private static final String COLUMN_NAME_TITLE = "title";
    private static final String COLUMN_NAME_NOTE = "note";
    private static final String COLUMN_NAME_CREATED = "created";
    private static final String COLUMN_NAME_MODIFIED = "modified";
    private static final String COLUMN_NAME_GROUP = "notegroup";

    /**
     * Rows of the notes table, read one per step and closed in onEnd.
     */
    private Cursor mCursor = null;
    /**
     * Rows of the type_note table, read only after the notes cursor is exhausted.
     */
    private Cursor mTypeNoteCur;
    /**
     * Step count set by getCount: notes plus 4 folder steps plus type rows, or 0 when there are no
     * notes.
     */
    private int mTotal = 0;
    /**
     * Index of the next step; its distance from mTotal decides which phase
     * implementComposeOneEntity runs.
     */
    private int mCurPosition = 0;

    private NoteBookXmlComposer mXmlComposer;
    private BackupZip mZipFileHandler;
    public static final String LENOVO_NOTEPAD_ROOT = ".lenovonotepad";
    private static final String LENOVO_NOTEPAD_FOLDER =  "lenovonotepad";
    public static final String IMG_FOLDER_PATH = "img";
    public static final String SOUND_FOLDER_PATH = "sound";
    public static final String VIDEO_FOLDER_PATH = "video";
    public static final String OTHER_FOLDER_PATH = "other";
    private static final String DATABASE_FOLDER_PATH = "sqldatabase";


    public NoteBookBackupComposer(Context context) {
        super(context);
    }

    @Override
    public final boolean init() {
        // Both queries are attempted independently. An exception in either leaves that cursor
        // null, and the result is true if at least one cursor opened.
        boolean isOk = false;
        Uri uri = Uri.parse("content://com.lenovo.notepad.provider.NotePad/notes");
        try {
            mCursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (mCursor != null) {
                // Positions on the first row so that implementComposeOneEntity can read without
                // moving first; on an empty cursor this leaves it after last.
                mCursor.moveToFirst();
                isOk = true;
            }
        } catch (Exception e) {
            isOk = false;
            mCursor = null;
        }

        uri = Uri.parse("content://com.lenovo.notepad.provider.NotePad/type_note");
        try{
            mTypeNoteCur = mContext.getContentResolver().query(uri,null,null,null,null);
            if(mTypeNoteCur != null){
                mTypeNoteCur.moveToFirst();
                isOk = true;
            }
        }catch (Exception e){
            mTypeNoteCur = null;
        }

        MyLogger.logD(CLASS_TAG,"init():" + isOk + ",count::" + (mCursor != null?mCursor.getCount():0));
        return isOk;
    }

    @Override
    public final int getCount() {
        int count = 0;
        // Skipped only when the notes cursor is open and empty; then 0 is returned and mTotal
        // keeps its previous value.
        if(mCursor == null || mCursor.isClosed() || mCursor.getCount() != 0){
            if(mCursor != null && !mCursor.isClosed()){
                count = mCursor.getCount();
                if(count != 0) {
                    // For example, 5 notes give 9 here; with 2 type rows added below the total
                    // becomes 11, so steps 0-4 are notes, 5-6 are types and 7-10 are the four
                    // folders.
                    count = count + 4;// 4 is note_img note_sound note_video note_other
                }
                mTotal = count;
            }
            if(mTypeNoteCur != null && !mTypeNoteCur.isClosed()){
                // Type rows are counted only when there are notes, so without notes the total
                // stays 0 even if types exist.
                if(count != 0){
                    count = count + mTypeNoteCur.getCount();
                }
                mTotal = count;
            }
            MyLogger.logD(CLASS_TAG,"getCount():" + count);
        }
        return count;
    }

    @Override
    public final boolean isAfterLast() {
        boolean isAfter = true;
        // True once every step counted in mTotal has run; before getCount has set mTotal it is 0,
        // so this reports true.
        if (mCurPosition < mTotal) {
            isAfter = false;
        }
        MyLogger.logD(CLASS_TAG,"isAfterLast():" + isAfter);
        return isAfter;
    }

    @Override
    public final boolean implementComposeOneEntity() {
        // Nothing is composed once all steps have run, or before onStart has created the XML
        // composer.
        if (mCurPosition >= mTotal) {
            return false;
        }

        if (mXmlComposer == null) {
            return false;
        }

        boolean isAppended = false;
        if (mCursor != null && !mCursor.isAfterLast()) {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column; the row
            // is then not added but still counts as a step.
            try {
                String title = mCursor.getString(mCursor.getColumnIndexOrThrow(COLUMN_NAME_TITLE));
                String note = mCursor.getString(mCursor.getColumnIndexOrThrow(COLUMN_NAME_NOTE));
                String noteSize = mCursor.getString(mCursor.getColumnIndexOrThrow("note_size"));
                String created = mCursor.getString(mCursor.getColumnIndexOrThrow(COLUMN_NAME_CREATED));
                String modified = mCursor.getString(mCursor.getColumnIndexOrThrow(COLUMN_NAME_MODIFIED));
                String synctime = mCursor.getString(mCursor.getColumnIndexOrThrow("synctime"));
                String notetypeId = mCursor.getString(mCursor.getColumnIndexOrThrow("notetype_id"));
                String markStr = mCursor.getString(mCursor.getColumnIndexOrThrow("isSearchMarked"));

                // Note records leave the two type fields empty; type records below do the reverse
                // and leave every note field empty.
                NoteBookXmlInfo noteBookXmlInfo = new NoteBookXmlInfo("","",title,note,noteSize,created,
                        modified,synctime,notetypeId,markStr);
                mXmlComposer.addOneMmsRecord(noteBookXmlInfo);

                isAppended = true;
            } catch (IllegalArgumentException e) {
                isAppended = false;
            }
            // The cursor and step counter advance even when reading failed, so one bad row cannot
            // hold the loop on the same position.
            mCursor.moveToNext();
            mCurPosition++;
        }else {
            //store note_type here
            if(mTypeNoteCur != null && !mTypeNoteCur.isAfterLast()){
                isAppended = false;
                try {
                    String notetype = mTypeNoteCur.getString(mTypeNoteCur.getColumnIndexOrThrow("notetype"));
                    String notetype_num = mTypeNoteCur.getString(mTypeNoteCur.getColumnIndexOrThrow("notetype_num"));

                    NoteBookXmlInfo noteBookXmlInfo = new NoteBookXmlInfo(notetype,notetype_num,"","","","",
                        "","","","");
                    mXmlComposer.addOneMmsRecord(noteBookXmlInfo);
                    isAppended = true;
                }catch (IllegalArgumentException e){
                    isAppended = false;
                }
                mTypeNoteCur.moveToNext();
                mCurPosition++;
            }else if(mCurPosition == mTotal -4) {
                backupNoteImgDir();
                mCurPosition++;
                return true;
            } else if(mCurPosition == mTotal -3) {
                backupNoteSoundDir();
                mCurPosition++;
                return true;
            } else if(mCurPosition == mTotal -2) {
                backupNoteVideoDir();
                mCurPosition++;
                return true;
            } else if(mCurPosition == mTotal -1) {
                backupNoteOtherDir();
                mCurPosition++;
                return true;
            } else {
                // Reached when both cursors are exhausted but the position is not one of the last
                // four steps; returns false without advancing mCurPosition.
                return false;
            }
        }
        return isAppended;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getCount also sets mTotal, so it must run before any entity is composed; with zero steps
        // no folder, zip or XML composer is created and implementComposeOneEntity later returns
        // false.
        int count = getCount();
        if (count > 0) {
            File noteFloder = new File(mParentFolderPath + File.separator
                    + "Notebook");
            if (noteFloder.exists()){
                File[] listFiles = noteFloder.listFiles();
                if (listFiles != null && listFiles.length > 0){
                    for (File file : listFiles) {
                        // Only plain files left by an earlier backup are deleted; subfolders stay
                        // in place.
                        if (file != null && file.isFile()){
                            file.delete();
                        }
                    }
                }
            } else {
                noteFloder.mkdirs();
            }
            try {
                mZipFileHandler = new BackupZip(noteFloder + File.separator + "notebook.zip");
            } catch (IOException e) {
                // If the zip cannot be created, the error is reported and the backup goes on;
                // folder steps then add nothing because mZipFileHandler stays null.
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
                e.printStackTrace();
            }
            mXmlComposer = new NoteBookXmlComposer();
            if (mXmlComposer != null) {
                mXmlComposer.startCompose();
                // Resets the step counter so a fresh pass starts at the first note.
                mCurPosition = 0;
            }
        }
    }

    @Override
    public void onEnd() {
        super.onEnd();
        if (mXmlComposer != null) {
            mXmlComposer.endCompose();
            String mmsContent = mXmlComposer.getXmlInfo();
            // The XML is written only when getComposed, from Composer, is above zero; an
            // IOException from writing is reported and does not stop the cleanup below.
            if (getComposed() > 0 && mmsContent != null) {
                try {
                    writeToFile(mmsContent);
                } catch (IOException e) {
                    if (mReporter != null) {
                        mReporter.onErr(e);
                    }
                    e.printStackTrace();
                }
            }
        }

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        if(mTypeNoteCur != null && !mTypeNoteCur.isClosed()){
            mTypeNoteCur.close();
            mTypeNoteCur = null;
        }
        // finish completes the zip archive; the field is cleared in finally whether or not that
        // succeeds.
        if (mZipFileHandler != null) {
            try {
                mZipFileHandler.finish();
                mZipFileHandler = null;
            } catch (IOException e) {
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
                e.printStackTrace();
            } finally {
                mZipFileHandler = null;
            }
        }
    }

    /**
     * The XML is encoded with the platform default charset. I/O errors are printed here and passed
     * to the caller.
     */
    private void writeToFile(String xmlString) throws IOException {
        FileOutputStream osw = null;
        try {
            // Overwrites notebook.xml in the same Notebook folder that holds notebook.zip.
            // Exceptions other than IOException are printed and swallowed rather than passed on.
            osw = new FileOutputStream((mParentFolderPath
                    + File.separator + "Notebook")
                    + File.separator + "notebook.xml");
            byte[] strBytes = xmlString.getBytes();
            osw.write(strBytes, 0, strBytes.length);
            osw.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(osw);
        }
    }

    @Override
    public void sendStartBroadcast() {

    }

    @Override
    public void sendFinishBroadcast() {

    }

    @Override
    public final int getModuleType() {
        return 256;
    }

    /**
     * backup dir of img
     */
    private void backupNoteImgDir() {
        // Media folders sit under the notepad root in a .lenovonotepad subfolder, so this step
        // reads <root>/.lenovonotepad/img/.
        String path = FileUtils.getLenovoNotepadRoot() + File.separator + ".lenovonotepad" + File.separator;
        String mImgPath = path + IMG_FOLDER_PATH + File.separator;
        backupNoteDir(IMG_FOLDER_PATH,mImgPath);
    }

    /**
     * backup dir of sound
     */
    private void backupNoteSoundDir() {
        String path = FileUtils.getLenovoNotepadRoot() + File.separator + ".lenovonotepad" + File.separator;
        String mSoundPath = path + SOUND_FOLDER_PATH + File.separator;
        backupNoteDir(SOUND_FOLDER_PATH,mSoundPath);
    }

    /**
     * backup dir of video
     */
    private void backupNoteVideoDir() {
        String path = FileUtils.getLenovoNotepadRoot() + File.separator + ".lenovonotepad" + File.separator;
        String mVideoPath = path + VIDEO_FOLDER_PATH + File.separator;
        backupNoteDir(VIDEO_FOLDER_PATH,mVideoPath);
    }

    /**
     * backup dir of other noteType file
     */
    private void backupNoteOtherDir() {
        String path = FileUtils.getLenovoNotepadRoot() + File.separator + ".lenovonotepad" + File.separator;
        String mOtherPath = path + OTHER_FOLDER_PATH + File.separator;
        backupNoteDir(OTHER_FOLDER_PATH,mOtherPath);
    }

    /**
     * adds the files of one notepad folder to the zip under the given folder name
     */
    private void backupNoteDir(String folderPath,String sPath) {
        String path = sPath;
        // A missing or empty folder adds nothing. listFiles returns only the direct entries of the
        // folder, and each entry is stored in the zip as folderPath/name, for example img/a.jpg.
        File imgFile = new File(path);
        if (imgFile.exists()){
            File[] imgList = imgFile.listFiles();
            if (imgList != null && imgList.length > 0){
                for (File img_file : imgList) {
                    try {
                        if (mZipFileHandler != null && img_file != null){
                            mZipFileHandler.addFileByFileName(img_file.getAbsolutePath(), folderPath + File.separator
                                    + img_file.getName());
                        }
                    } catch (IOException e) {
                        // A failed entry is reported and the loop moves on to the next one.
                        if (mReporter != null) {
                            mReporter.onErr(e);
                        }
                    }
                }
            }
        }

    }

    /**
     * Counts steps with the same formula as getCount but with its own short-lived cursors, so a
     * caller can learn the total without init. Any query exception is ignored and the count
     * reached so far is returned; for example, if the type query fails after 5 notes, 9 is
     * returned.
     */
    public static int peekTotal(Context context) {
        int count = 0;
        Cursor mCursor = null;
        Cursor mTypeNoteCur = null;
        try {
            Uri uri = Uri.parse("content://com.lenovo.notepad.provider.NotePad/notes");
            mCursor = context.getContentResolver().query(uri, null, null, null, null);
            if (mCursor != null && !mCursor.isClosed()) {
                count = mCursor.getCount();
                if(count != 0) {
                    count = count + 4; // 4 is note_img note_sound note_video note_other
                }
            }
            uri = Uri.parse("content://com.lenovo.notepad.provider.NotePad/type_note");
            mTypeNoteCur = context.getContentResolver().query(uri,null,null,null,null);
            if(mTypeNoteCur != null && !mTypeNoteCur.isClosed()){
                if(count != 0) {
                    count = count + mTypeNoteCur.getCount();
                }
            }
        } catch (Exception e) {
            //ignore here
        } finally {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
            if(mTypeNoteCur != null && !mTypeNoteCur.isClosed()){
                mTypeNoteCur.close();
            }

        }
        return count;
    }
}
