/*
 * Backs up the device's images from the media store into one zip archive. init queries the
 * internal image table and, when an external backup path exists, the external one. External rows
 * whose path contains /storage/sdcard1/ are left out. onStart creates the Picture folder and
 * picture.zip only if those cursors hold rows. Each implementComposeOneEntity call adds the
 * current row's file under a name unique within this run and advances that cursor, and onEnd
 * closes the cursors and finishes the archive. peekTotal repeats the queries on its own just to
 * count rows.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupZip;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PictureBackupComposer extends Composer {

	private static final String CLASS_TAG = "BackupRestore/PictureBackupComposer";

	private static final String[] PROJECTION = new String[] { Media._ID, Media.DATA };

	/**
	 * Index order matters: each cursor in mPictureCursorArray sits at the same index as its uri,
	 * and internal rows are drained before external ones.
	 */
	private static final Uri[] PICTUREURIARRAY = new Uri[] { Media.INTERNAL_CONTENT_URI, Media.EXTERNAL_CONTENT_URI };

	/**
	 * An entry stays null when its query was skipped, threw or returned null.
	 */
	private Cursor[] mPictureCursorArray = new Cursor[] { null, null };

	private BackupZip mZipFileHandler;

	/**
	 * Names already written into the zip; init creates it, so init must run before any entity is
	 * composed.
	 */
	private List<String> mFileNameList = null;

	public PictureBackupComposer(Context context) {
		super(context);
	}

	@Override
	public int getModuleType() {
		return 32;
	}

	@Override
	public int getCount() {
		int count = 0;

		// Null or closed cursors add nothing, so after onEnd the count is 0.
		for (Cursor cursor : mPictureCursorArray) {
			if (null != cursor && !cursor.isClosed()) {
				if (cursor.getCount() > 0) {
					count += cursor.getCount();
				}
			}
		}

		MyLogger.logD(CLASS_TAG, "getCount():" + count);
		return count;
	}

	public boolean isAfterLast() {
		boolean returnValue = true;
		for (Cursor cursor : mPictureCursorArray) {
			// A null cursor counts as exhausted, so the result is true only when no cursor has
			// rows left.
			if (null == cursor || cursor.isAfterLast()) {
				continue;
			}
			returnValue = false;
			break;
		}
		MyLogger.logD(CLASS_TAG, "isAfterLast():" + returnValue);
		return returnValue;
	}

	public boolean implementComposeOneEntity() {
		boolean fileFlag = false;
		int index = 0;
		for (index = 0; index < mPictureCursorArray.length; index++) {
			if (null != mPictureCursorArray[index] && !mPictureCursorArray[index].isAfterLast()) {
				break;
			}
		}
		// No cursor has entries left.
		if (index >= mPictureCursorArray.length) {
			return fileFlag;
		}

		int dataColumn = mPictureCursorArray[index].getColumnIndexOrThrow(Media.DATA);
		String data = mPictureCursorArray[index].getString(dataColumn);

		String destName = null;
		try {
			// Keeps the last separator, e.g. "/sdcard/DCIM/a.jpg" gives "/a.jpg". A path without a
			// separator makes lastIndexOf return -1, the substring throws, and destName stays
			// null.
			destName = data.subSequence(data.lastIndexOf(File.separator), data.length()).toString();
			destName = getDestinationName(destName);
		} catch (StringIndexOutOfBoundsException e) {
			MyLogger.logD(CLASS_TAG, "data OutOfBoundsException:data" + data);
		} catch (Exception e3) {
			LogUtil.w(e3);
		}

		try {
			// A null destName (bad path or no free rename) or a missing zip skips the file and
			// returns false.
			if (null != destName && null != mZipFileHandler) {
				mZipFileHandler.addFileByFileName(data, destName);
				fileFlag = true;
				mFileNameList.add(destName);
			}
		} catch (IOException e2) {
			if (null != mReporter) {
				mReporter.onErr(e2);
			}
			MyLogger.logD(CLASS_TAG, "copy file fail");
		}

		MyLogger.logD(CLASS_TAG, "pic:" + data + ",destName:" + destName);
		// The cursor advances even on failure, so a bad row is not retried forever.
		mPictureCursorArray[index].moveToNext();

		return fileFlag;
	}

	private String getDestinationName(String originName) {
		// Compute a destination path.
		String destPath = originName;
		if (mFileNameList.contains(destPath)) {
			destPath = rename(originName);
		}

		return destPath;
	}

	// Append numbers until a unique destination path is generated.
	private String rename(String originPath) {
		int nameEndIndex = originPath.lastIndexOf('.');
		if (nameEndIndex < 0) {
			nameEndIndex = originPath.length();
		}
		// Tries suffixes ~1 to ~4095 and returns null once all of them are taken.
		for (int itemNo = 1; itemNo < 4096; itemNo++) {
			// Room needed for the suffix and extension: "/a.jpg" with itemNo 1 gives 1 digit + 1
			// for "~" + 4 for ".jpg" = 6. cutIndex stays 2, so the result is "/a~1.jpg". The cap
			// keeps names at most 255 characters long.
			int appendLength = Integer.toString(itemNo).length() + 1 + originPath.length() - nameEndIndex;
			int cutIndex = nameEndIndex;
			if (cutIndex > 255 - appendLength) {
				cutIndex = 255 - appendLength;
			}
			String destPath = originPath.subSequence(0, cutIndex) + "~" + itemNo
					+ originPath.subSequence(nameEndIndex, originPath.length());
			if (!mFileNameList.contains(destPath)) {
				return destPath;
			}
		}
		return null;
	}

	public boolean init() {
		boolean returnValue = false;
		for (int i = 0; i < mPictureCursorArray.length; i++) {
			// A reference comparison works here because the array holds this very constant.
			if (PICTUREURIARRAY[i] == Media.EXTERNAL_CONTENT_URI) {
				if (null != SDCardUtils
						.getExternalBackupPath(this.mContext)) {
					// With "not like", this pattern excludes every image whose path contains
					// /storage/sdcard1/.
					String selection = "%/storage/sdcard1" + File.separator + "%";
					try {
						mPictureCursorArray[i] = mContext.getContentResolver().query(PICTUREURIARRAY[i], PROJECTION,
								"_data not like ?", new String[] { selection }, null);
					} catch (Exception e) {
						LogUtil.w(e);
					}
				}
			} else {
				try {
					mPictureCursorArray[i] = mContext.getContentResolver().query(PICTUREURIARRAY[i], PROJECTION, null,
							null, null);
				} catch (Exception e) {
				}
			}

			// An empty cursor reports after-last, so implementComposeOneEntity skips it. A cursor
			// that is present still makes init return true.
			if (null != mPictureCursorArray[i]) {
				mPictureCursorArray[i].moveToFirst();
				returnValue = true;
			}
		}
		mFileNameList = new ArrayList<String>();
		MyLogger.logD(CLASS_TAG, "init():" + returnValue + ",count:" + getCount());
		return returnValue;
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Without rows, no zip is created and mZipFileHandler stays null.
		if (getCount() > 0) {
			File folder = new File(mParentFolderPath + File.separator + "Picture");
			if (!folder.exists()) {
				folder.mkdirs();
			}
			try {
				mZipFileHandler = new BackupZip(folder + File.separator + "picture.zip");
			} catch (IOException e) {
				LogUtil.w(e);
				if (null != mReporter) {
					mReporter.onErr(e);
				}
			}
		}
	}

	@Override
	public void onEnd() {
		super.onEnd();
		if (null != mFileNameList) {
			mFileNameList.clear();
		}
		for (Cursor cursor : mPictureCursorArray) {
			if (null != cursor) {
				cursor.close();
			}
		}
		// The handler is nulled in finally, so a repeated onEnd does not finish the archive twice.
		if (null != mZipFileHandler) {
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

	public static int peekTotal(Context ctx) {
		int cnt = 0;
		Cursor[] pictureCursorArray = new Cursor[] { null, null };
		for (int i = 0; i < 2; i++) {
			// Each pass queries one uri, counts the open cursors and closes them again.
			try {
				// Same selection as init, so the total matches what a backup would see.
				if (PICTUREURIARRAY[i] == Media.EXTERNAL_CONTENT_URI) {
					if (null != SDCardUtils.getExternalBackupPath(ctx)) {
						String selection = "%/storage/sdcard1" + File.separator + "%";
						try {
							pictureCursorArray[i] = ctx.getContentResolver().query(PICTUREURIARRAY[i], PROJECTION,
									"_data not like ?", new String[] { selection }, null);
						} catch (Exception e) {
						}
					}
				} else {
					try {
						pictureCursorArray[i] = ctx.getContentResolver().query(PICTUREURIARRAY[i], PROJECTION, null,
								null, null);
					} catch (Exception e) {
					}
				}
				// The cursor from the previous pass is already closed by the finally block, so the
				// isClosed check keeps it from being counted twice.
				for (Cursor cursor : pictureCursorArray) {
					if(null != cursor && !cursor.isClosed()) {
						if(cursor.getCount() > 0) {
							cnt += cursor.getCount();
						}
					}
				}
			} catch (Exception e) {
			} finally {
				for(int j = 0; j < 2; j++) {
					if(null != pictureCursorArray[j] && !pictureCursorArray[j].isClosed()) {
						pictureCursorArray[j].close();
					}
				}
			}
		}
		return cnt;
	}

}
