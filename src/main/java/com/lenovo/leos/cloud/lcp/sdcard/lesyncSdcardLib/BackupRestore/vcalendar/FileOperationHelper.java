/*
 * Wraps a vCalendar file for reading during restore or writing during backup; the constructor used
 * fixes the mode. Read mode hands out one component string at a time from a VCalFileReader over a
 * content Uri. Write mode opens a PrintWriter on the destination file. Callers then write the
 * head, each VEvent string and the trailer, flush on the last event and finally call close.
 * getNextVEventString and addNextVEventString check the mode, and when called in the wrong one
 * they log an error and return.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import android.content.Context;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar.component.VCalendar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

public class FileOperationHelper {
    private static final int READ_MODE = 0;
    private static final int WRITE_MODE = 1;

    private static final String TAG = "FileOperationHelper";

    /**
     * Set by close and reported only through isClosed.
     */
    private boolean mIsClosed = false;
    private int mVEventCount;

    private final int mMode;
    private final Context mContext;

    private PrintWriter mWriter;
    private VCalFileReader mReader;
    private final Uri mSrcUri;
    private final File mDstFile;

    /**
     * Read mode
     *
     * @param srcUri
     * @throws IOException
     */
    public FileOperationHelper(Uri srcUri, final Context context) throws IOException {
        mSrcUri = srcUri;
        mDstFile = null;
        mMode = READ_MODE;
        mContext = context;
        // The reader is opened right away, and an IOException from it reaches the caller.
        mReader = new VCalFileReader(mSrcUri, mContext);
    }

    /**
     * Write mode
     *
     * @param dstFile
     */
    public FileOperationHelper(File dstFile, final Context context) {
        mDstFile = dstFile;
        mSrcUri = null;
        mMode = WRITE_MODE;
        mContext = context;

        // mWriter is always null at this point. If opening the file fails it stays null, and
        // addNextVEventString tries to open it again.
        if (mWriter == null) {
            try {
                mWriter = new PrintWriter(mDstFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LogUtil.e(TAG, ": FileNotFoundException!");
            }
        }
    }

    public int getVEventsCount() {
        // Asks the reader for its count on every call and caches the result.
        mVEventCount = mReader.getComponentsCount();
        return mVEventCount;
    }

    /**
     * 判断下一个读取事务是否存在
     *
     * @return
     */
    public boolean hasNextVEvent() {
        boolean ret = false;
        try {
            // An IOException is logged and reported as no next event.
            ret = mReader.hasNextComponent();
        } catch (IOException e) {
            LogUtil.e(TAG, "IOException when judge whether has nextVEvent, File: "
                    + mSrcUri.toString());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 得到下一个VEvent的String数据
     *
     * @return
     */
    public String getNextVEventString() {
        if (mMode != READ_MODE) {
            LogUtil.e(TAG, ":Current File operate mode is WRITE_MODE, Must not call ReadMode method");
            return null;
        }

        StringBuffer vcal = new StringBuffer();
        String nextComponent;
        try {
            nextComponent = mReader.readNextComponent();
        } catch (IOException e) {
            LogUtil.e(TAG, ":IOException when read nextVEvent, File: " +
                    mSrcUri.toString());
            e.printStackTrace();
            return null;
        }

        // Every returned component ends with CRLF.
        vcal.append(nextComponent).append("\r\n");

        return vcal.toString();
    }

    /**
     * 各个功能类向文件压入VEvnet数据时要调用的接口方法
     *
     * @param str
     */
    public void addNextVEventString(String str, boolean isEnd) {
        if (mMode != WRITE_MODE) {
            LogUtil.e(TAG, "Current File operate mode is READ_MODE, Must not call WriteMode method");
            return;
        }

        if (mWriter == null) {
            try {
                mWriter = new PrintWriter(mDstFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LogUtil.e(TAG, ": FileNotFoundException!");
                return;
            }
        }

        // A null or empty string skips the write, but isEnd still triggers the flush.
        if (!StringUtil.isNullOrEmpty(str)) {
            writeVEvent(str);
        }

        if (isEnd) {
            LogUtil.d(TAG, "addNextVEventString: the flow ended!");
            // Only flushes; close() still has to be called to release the file.
            mWriter.flush();
        }
    }

    public void setVEventsCount(int eventCount) {
        mVEventCount = eventCount;
    }

    // private methods =============================================
    /**
     * Write mode
     */
    protected void writeVCalendarHead() {
        String vCalendarHead = VCalendar.getVCalendarHead();
        mWriter.print("" + vCalendarHead);
    }

    /**
     * Write mode
     *
     * @param vEventSrt
     */
    private void writeVEvent(String vEventSrt) {
        // A string without both VEVENT markers is logged but still written.
        if (!vEventSrt.contains("BEGIN:VEVENT") || !vEventSrt.contains("END:VEVENT")) {
            LogUtil.e(TAG, "writeVEvent: the given str is " + "not a VEvent String");
        }
        mWriter.print(vEventSrt);
        mWriter.print("\r\n");

        LogUtil.e(TAG, "writeVEvent: The event is not exsited in the given str.");
    }

    /**
     * Write mode
     */
    protected void writeVCalendarTrail() {
        mWriter.print(VCalendar.getVCalendarTrail());
        mWriter.print("\r\n");

    }

    /**
     * close the file opreator should call this method
     */
    public void close() {
        // Write mode closes the writer and drops it. Read mode closes the reader and logs an
        // IOException instead of throwing it.
        if (mMode == WRITE_MODE) {
            if (mWriter != null) {
                mWriter.close();
                mWriter = null;
            }
        } else {
            try {
                mReader.close();
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "Close File failed, IOException.");
            }
        }
        mIsClosed = true;
    }

    public boolean isClosed() {
        return mIsClosed;
    }

    public String getFirstEventStr() {
        LogUtil.d(TAG, "getFirstEventStr started.");
        String str = null;
        try {
            // Returns null if the reader throws.
            str = mReader.getFirstComponentInfo();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }

}
