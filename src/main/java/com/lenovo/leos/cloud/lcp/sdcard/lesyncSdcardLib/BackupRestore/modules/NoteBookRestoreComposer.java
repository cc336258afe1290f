/*
 * Restores a notebook backup from the folder under mParentFolderPath, taking note records from
 * Notebook/notebook.xml and media files from Notebook/notebook.zip. init parses the XML into
 * mRecordList and lists the zip entries for the img, sound, video and other folders. onStart
 * clears the provider's notes and type_note tables and the four local media folders.
 * implementComposeOneEntity then does one step per call, chosen by mIdx: one insert per record,
 * then one step for each media kind that extracts all of its files. getCount and isAfterLast both
 * count the record list plus those four media steps.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupZip;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NoteBookRestoreComposer extends Composer {
	private static final String CLASS_TAG = "BackupRestore/NoteBookBackupComposer";
	/**
	 * All four media folders sit in one hidden folder below the notepad root from FileUtils, and
	 * each path ends with a separator so a bare file name can be appended.
	 */
	private static String mLenovoBackupRestore = FileUtils.getLenovoNotepadRoot() + File.separator + ".lenovonotepad"
			+ File.separator;
	private static String mImageFolderPatch = mLenovoBackupRestore + "img" + File.separator;
	private static String mSoundFolderPatch = mLenovoBackupRestore + "sound" + File.separator;
	private static String mVideoFolderPatch = mLenovoBackupRestore + "video" + File.separator;
	private static String mOtherFolderPatch = mLenovoBackupRestore + "other" + File.separator;
	/**
	 * Zip entry names for each media kind, filled by init; each list is extracted in a single
	 * step.
	 */
	private List<String> mImageFileNameList;
	private List<String> mSoundFileNameList;
	private List<String> mVideoFileNameList;
	private List<String> mOtherFileNameList;
	/**
	 * Set by init only when the Notebook folder exists; restoreMediaFiles extracts every entry
	 * from this archive.
	 */
	private String mZipFileName;
	/**
	 * Step cursor: values below mRecordList.size() select a record, the next four select image,
	 * sound, video and other files, and any larger value does nothing and returns false.
	 */
	private int mIdx;
	private List<NoteBookXmlInfo> mRecordList;
	/**
	 * Content URI of the notes table; deleteAllNoteBook clears the same URI.
	 */
	private Uri mUri = Uri.parse("content://com.lenovo.notepad.provider.NotePad/notes");

	public NoteBookRestoreComposer(Context context) {
		super(context);
	}

	/**
	 * Performs one step and advances mIdx. Example with 3 records: calls with mIdx 0, 1 and 2
	 * insert the records, 3 extracts images, 4 sound, 5 video and 6 other files, leaving mIdx at
	 * 7, where isAfterLast turns true.
	 */
	@Override
	protected boolean implementComposeOneEntity() {
		boolean ret = false;
		if (mIdx < mRecordList.size()) {
			NoteBookXmlInfo vo = mRecordList.get(mIdx++);
			ContentValues values = new ContentValues();
			String notetype = vo.getNoteType();
			String notetypenum = vo.getNoteTypeCount();
			// A record with neither a note type nor a type count is a note row. Otherwise it is a
			// type row for the type_note table, and that step reports false whatever the insert
			// returns.
			if (StringUtil.isEmpty(notetype) && StringUtil.isEmpty(notetypenum)) {
				values.put(NoteBookXmlInfo.TITLE, vo.getTitle());
				values.put(NoteBookXmlInfo.NOTE, vo.getNote());
				values.put(NoteBookXmlInfo.NOTE_SIZE, vo.getNoteSize());
				values.put(NoteBookXmlInfo.CREATED_DATE, vo.getCreated());
				values.put(NoteBookXmlInfo.MODIFIED_DATE, vo.getModified());
				values.put(NoteBookXmlInfo.LAST_SYNC_TIME, vo.getLastSyncTime());
				values.put(NoteBookXmlInfo.NOTE_TYPE_ID, vo.getNoteTypeID());
				values.put(NoteBookXmlInfo.IS_SEARCH_MARKED, vo.getIsSearchMarked());
				// The step succeeds only when the provider returns a row URI.
				ret = mContext.getContentResolver().insert(mUri, values) != null;
			} else {
				values.put(NoteBookXmlInfo.NOTE_TYPE, notetype);
				values.put(NoteBookXmlInfo.NOTE_TYPE_COUNT, notetypenum);
				mContext.getContentResolver().insert(
						Uri.parse("content://com.lenovo.notepad.provider.NotePad/type_note"), values);
				ret = false;
			}
		} else if (mIdx == mRecordList.size()) {
			restoreImageFiles();
			ret = true;
			mIdx++;
		} else if (mIdx == mRecordList.size() + 1) {
			restoreSoundFiles();
			ret = true;
			mIdx++;
		} else if (mIdx == mRecordList.size() + 2) {
			restoreVideoFiles();
			ret = true;
			mIdx++;
		} else if (mIdx == mRecordList.size() + 3) {
			restoreOtherFiles();
			ret = true;
			mIdx++;
		}
		MyLogger.logD(CLASS_TAG, "NoteBook: implementComposeOneEntity():" + ret);
		return ret;
	}

	/**
	 * Errors from the provider are logged and do not stop the folder cleanup below, so the media
	 * folders are emptied even if a table delete fails.
	 */
	private void deleteAllNoteBook() {
		try {
			mContext.getContentResolver().delete(mUri, null, null);
			Uri mUriType = Uri.parse("content://com.lenovo.notepad.provider.NotePad/type_note");
			mContext.getContentResolver().delete(mUriType, null, null);
		} catch (IllegalArgumentException e) {
			LogUtil.w(e);
		} catch (Exception e1) {
			LogUtil.w(e1);
		}
		FileUtils.deleteFoldsAllFile(mImageFolderPatch);
		FileUtils.deleteFoldsAllFile(mSoundFolderPatch);
		FileUtils.deleteFoldsAllFile(mVideoFolderPatch);
		FileUtils.deleteFoldsAllFile(mOtherFolderPatch);
	}

	/**
	 * With 3 records the count is 7, which matches the number of steps. With no records it is 0,
	 * and the media steps are not counted.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (mRecordList != null) {
			count = mRecordList.size();
			// four extra steps restore image, sound, video and other files
			if (count != 0)
				count += 4;
		}
		MyLogger.logD(CLASS_TAG, "getCount():" + count);
		return count;
	}

	/**
	 * Returns true once it completes. A missing or unreadable notebook.xml gives an empty record
	 * list, and each media list starts empty so that it stays empty if its zip listing throws
	 * IOException.
	 */
	@Override
	public boolean init() {

		String xml = readFileContent(mParentFolderPath + File.separator + "Notebook"
				+ File.separator + "notebook.xml");
		if (xml != null) {
			mRecordList = NoteBookXmlParser.parse(xml);
		} else {
			mRecordList = new ArrayList<NoteBookXmlInfo>();
		}
		String notePatch = mParentFolderPath + File.separator + "Notebook";
		File NotePatch = new File(notePatch);
		if (NotePatch.exists() && NotePatch.isDirectory()) {
			mZipFileName = notePatch + File.separator + "notebook.zip";
		}
		// Each list is filled from the archive using a pattern built from its folder name.
		mImageFileNameList = new ArrayList<String>();
		try {
			mImageFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, "img" + "/.*");
		} catch (IOException e2) {
		}
		mSoundFileNameList = new ArrayList<String>();
		try {
			mSoundFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, "sound" + "/.*");
		} catch (IOException e2) {
		}
		mVideoFileNameList = new ArrayList<String>();
		try {
			mVideoFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, "video" + "/.*");
		} catch (IOException e2) {
		}
		mOtherFileNameList = new ArrayList<String>();
		try {
			mOtherFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, "other" + "/.*");
		} catch (IOException e2) {
		}

		MyLogger.logD(CLASS_TAG, "init():" + "true" + ",count:" + mRecordList.size());
		return true;
	}

	/**
	 * Stays false until mIdx passes the last media step at mRecordList.size() + 3; a null list, as
	 * before init, counts as finished.
	 */
	@Override
	public boolean isAfterLast() {
		boolean ret = true;
		if (mRecordList != null && mIdx < (mRecordList.size() + 4))
			ret = false;
		MyLogger.logD(CLASS_TAG, "isAfterLast():" + ret);
		return ret;
	}

	/**
	 * Clears existing notes, note types and media folders after the base class start work, so
	 * restored rows are not added beside old ones.
	 */
	@Override
	public void onStart() {
		super.onStart();
		deleteAllNoteBook();
	}

	@Override
	public int getModuleType() {
		return 256;
	}

	/**
	 * Reads the whole file in 512-byte chunks and decodes it with the platform default charset.
	 * Returns null if the file is missing or reading fails, and closes the stream in either case.
	 */
	private String readFileContent(String fileName) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(fileName);

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count = 0;
			while ((count = in.read(buffer, 0, buffer.length)) != -1) {
				bo.write(buffer, 0, count);
			}
			return bo.toString();
		} catch (FileNotFoundException e) {
			// a missing file simply means there is nothing to restore
		} catch (IOException e) {
			LogUtil.w(e);
		} catch (Exception e) {
			LogUtil.w(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtil.w(e);
				}
			}
		}
		return null;
	}

	/**
	 * Extracts one zip entry into mediaFolderPath under its last path segment; for example, entry
	 * img/a.jpg becomes mImageFolderPatch + a.jpg. An IOException goes to mReporter when one is
	 * set, and other exceptions are only logged.
	 */
	private void restoreMediaFiles(String strFileName, String mediaFolderPath) {
		try {
			BackupZip.unZipFile(mZipFileName, strFileName, mediaFolderPath + strFileName
					.subSequence(strFileName.lastIndexOf(File.separator) + 1, strFileName.length()).toString());
		} catch (IOException e) {
			if (this.mReporter != null) {
				this.mReporter.onErr(e);
			}
		} catch (Exception e1) {
			LogUtil.w(e1);
		}
	}

	/**
	 * Extracts every non-empty entry name in the list. One failing file does not stop the others
	 * because restoreMediaFiles catches its own exceptions.
	 */
	private void restoreImageFiles() {
		int imageFilesNum = mImageFileNameList.size();
		if (imageFilesNum > 0) {
			for (int i = 0; i < imageFilesNum; i++) {
				String strFileName = mImageFileNameList.get(i);
				if (StringUtil.isEmpty(strFileName))
					continue;
				restoreMediaFiles(strFileName, mImageFolderPatch);
			}
		}
	}

	/**
	 * Same as restoreImageFiles, for the sound entries and folder.
	 */
	private void restoreSoundFiles() {
		int soundFilesNum = mSoundFileNameList.size();
		if (soundFilesNum > 0) {
			for (int i = 0; i < soundFilesNum; i++) {
				String strFileName = mSoundFileNameList.get(i);
				if (StringUtil.isEmpty(strFileName))
					continue;
				restoreMediaFiles(strFileName, mSoundFolderPatch);
			}
		}
	}

	/**
	 * Same as restoreImageFiles, for the video entries and folder.
	 */
	private void restoreVideoFiles() {
		int videoFilesNum = mVideoFileNameList.size();
		if (videoFilesNum > 0) {
			for (int i = 0; i < videoFilesNum; i++) {
				String strFileName = mVideoFileNameList.get(i);
				if (StringUtil.isEmpty(strFileName))
					continue;
				restoreMediaFiles(strFileName, mVideoFolderPatch);
			}
		}
	}

	/**
	 * Same as restoreImageFiles, for the other entries and folder.
	 */
	private void restoreOtherFiles() {
		int otherFilesNum = mOtherFileNameList.size();
		if (otherFilesNum > 0) {
			for (int i = 0; i < otherFilesNum; i++) {
				String strFileName = mOtherFileNameList.get(i);
				if (StringUtil.isEmpty(strFileName))
					continue;
				restoreMediaFiles(strFileName, mOtherFolderPatch);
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
