/*
 * Shows a summary screen for a finished photo transfer: a date title, the number of photos
 * handled, either a size or a count of photos left undone, an elapsed time and an optional
 * warning. The flag set through setFLag chooses between two sets of string resources, with the
 * restore set used when it is false, and it must be set before the text is filled. Callers pass a
 * FinishMessage to init or call setViewText directly. The shorter setViewText overloads fill the
 * screen with zeros, which the button listeners use to clear it.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.Serializable;
import java.util.Calendar;

public class PhotoFinishedView extends LinearLayout {

    private TextView mContentTitle;
    private TextView mContentNumber;
    private TextView mContentSize;
    private TextView mContentTime;
    private Button mBackMain;
    private Button mGoCloudAlbum = null;
    private TextView mContentSizeTitle;
    private Context mContext;// context
    private TextView mAlarmingText;
    private LinearLayout mAlarmingLinearLayout;
    /**
     * False by default, so the restore strings are used until setFLag(true) is called.
     */
    private boolean flag;
    public TextView mFinishTitle;
    public TextView mShowTitle;

    public PhotoFinishedView(Context context, AttributeSet as) {
        super(context, as);
        mContext = context;
        this.initInflater();
    }

    public void setFLag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Inflates the layout and caches its widgets. It runs from the constructor, so every setter
     * below relies on these lookups having found their views.
     */
    public void initInflater() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.photo_finished_layout, null);
        this.addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (view != null) {
            mContentNumber = (TextView) view.findViewById(R.id.photo_content_picture_number_id);
            mContentSize = (TextView) view.findViewById(R.id.photo_picture_size_id);
            mContentTime = (TextView) view.findViewById(R.id.photo_piture_time_id);
            mContentTitle = (TextView) view.findViewById(R.id.photo_piture_title_id);
            mBackMain = (Button) view.findViewById(R.id.back_mainActivity_id);
            mGoCloudAlbum = (Button) view.findViewById(R.id.go_cloud_album);
            mContentSizeTitle = (TextView) view.findViewById(R.id.photo_picture_size_title);
            mAlarmingText = (TextView) view.findViewById(R.id.photo_alarming_textview_id);
            mAlarmingLinearLayout = (LinearLayout) view.findViewById(R.id.photo_alarming_linearlayout_id);
            mFinishTitle  = (TextView) view.findViewById(R.id.finish_title);
            mShowTitle = (TextView) view.findViewById(R.id.show_title);
            mShowTitle.setText(R.string.photo_finish_title);            
        }
    }

    public void init(FinishMessage m) {
        setViewText(m.year, m.month, m.day, m.number, m.size, m.time, m.failNumber, m.totalNumber, m.errorMessage);
    }

    public void setViewText(int year, int month, int date, int number, long size, long time) {
        setViewText(year, month, date, number, size, time, 0);
    }

    /**
     * Forwards zeros for failNumber and totalNumber and an empty error message. Because "" is not
     * null the time line is still written, and setFailNumber ends up hiding the warning area.
     */
    public void setViewText(int year, int month, int date, int number, long size, long time, int failNumber) {
        setViewText(year, month, date, number, size, time, 0, 0, "");
    }

    /**
     * totalNumber is turned into the count left undone: with totalNumber 10 and number 7 it
     * becomes 3, which setContentSize shows when there is an error message. When totalNumber is 0
     * the result is negative, and only setFailNumber clamps it.
     */
    public void setViewText(int year, int month, int date, int number, long size, long time, int failNumber,
            int totalNumber, String errorMessage) {
        totalNumber = totalNumber - number;
        if (flag) {
            mContentTitle.setText(mContext.getResources().getString(R.string.photo_finish_content_title, year, month,
                    date));
        } else {
            mContentTitle.setText(mContext.getResources().getString(R.string.photo_finish_restore_content_title, year,
                    month, date));
        }
        mContentNumber.setText(mContext.getResources().getString(R.string.photo_finish_number, number));
        this.setContentSize(size, totalNumber, errorMessage);

        // Only a null message skips the time line; an empty string still shows it. time arrives in
        // milliseconds and is cut to whole seconds, so 3725400 becomes 3725.
        if (errorMessage == null) {
            this.setContentTime(time / 1000);
        }
        setFailNumber(failNumber, totalNumber, errorMessage);
    }

    /**
     * Splits the seconds into the largest form that fits. 3725 gives 1 h, 2 min, 5 s (3725/3600=1,
     * 125/60=2, 125%60=5), 125 gives 2 min 5 s, and 59 gives 59 s. The restore branch adds
     * finishMessage as the last format argument and replaces null with an empty string first.
     */
    private void setContentTime(long time) {
        if (flag) {
            if (time / 3600 > 0) {
                mContentTime.setText(mContext.getResources().getString(R.string.photo_finish_time2, time / 3600,
                        (time % 3600) / 60, (time % 3600) % 60));
            } else if (time / 60 > 0) {
                mContentTime.setText(mContext.getResources().getString(R.string.photo_finish_time1, time / 60,
                        time % 60));
            } else {
                mContentTime.setText(mContext.getResources().getString(R.string.photo_finish_time, time));
            }
        } else {
            if (finishMessage == null) {
                finishMessage = "";
            }
            if (time / 3600 > 0) {
                mContentTime.setText(mContext.getResources().getString(R.string.photo_restore_finish_time2,
                        time / 3600, (time % 3600) / 60, (time % 3600) % 60, finishMessage));
            } else if (time / 60 > 0) {
                mContentTime.setText(mContext.getResources().getString(R.string.photo_restore_finish_time1, time / 60,
                        time % 60, finishMessage));
            } else {
                mContentTime.setText(mContext.getResources().getString(R.string.photo_restore_finish_time, time,
                        finishMessage));
            }
        }
    }

    /**
     * Chooses the label and value pair by whether errorMessage is empty. The count case prints
     * totalNumber exactly as setViewText passes it, which is already reduced to the undone count.
     */
    public void setContentSize(long size, int totalNumber, String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            // 无错误消息，显示备份或者恢复的文件大小
            mContentSizeTitle.setText(R.string.photo_finish_size);
            mContentSize.setText(Devices.toLargeUnit(size, 2));
        } else {
            // 有错误消息，显示未备份或者恢复的照片数量
            if (flag) {
                mContentSizeTitle.setText(R.string.photo_finish_no_backup);
            } else {
                mContentSizeTitle.setText(R.string.photo_finish_no_restore);
            }
            mContentSize.setText(getResources().getString(R.string.photo_album_number, totalNumber));
        }
    }

    /**
     * totalNumber is clamped to 0 and a null message becomes "" first. When all three are zero or
     * empty, the warning is hidden and the title shown. A message replaces the title with the
     * warning text. Nonzero counts with no message leave both views as they were.
     */
    private void setFailNumber(int failNumber, int totalNumber, String errorMessage) {
        totalNumber = totalNumber < 0 ? 0 : totalNumber;
        errorMessage = errorMessage == null ? "" : errorMessage;
        if (failNumber == 0 && totalNumber == 0 && TextUtils.isEmpty(errorMessage)) {
            mAlarmingLinearLayout.setVisibility(View.GONE);
            mContentTitle.setVisibility(View.VISIBLE);
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                mAlarmingText.setText(errorMessage);
                mAlarmingLinearLayout.setVisibility(View.VISIBLE);
                mContentTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On click the screen is reset to zeros first, and only then does the caller's listener run;
     * onClickListener must not be null.
     */
    public void setViewClickListener(final View.OnClickListener onClickListener) {
        if (mBackMain != null) {
            mBackMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setViewText(0, 0, 0, 0, 0, 0, 0);
                    onClickListener.onClick(view);
                }
            });
        }
    }

    /**
     * Resets the text at once rather than on click, then sets the listener on the cloud album
     * button.
     */
    public void setShowCloudAlbumListener(final View.OnClickListener clickListener) {
        setViewText(0, 0, 0, 0, 0, 0, 0);
        mGoCloudAlbum.setOnClickListener(clickListener);
    }

    /**
     * Call order matters: the second and third listeners both go to the cloud album button, so the
     * third replaces the second.
     */
    public void setAllClickListener(View.OnClickListener buttonClickListener,
            View.OnClickListener ImageClickListener2, View.OnClickListener imageClickListener3) {
        this.setViewClickListener(buttonClickListener);
        this.setShowCloudAlbumListener(ImageClickListener2);
        this.setGoCloudAlbumListener(imageClickListener3);
    }

    public void setTitleText(String strBuff) {
        mContentTitle.setText(strBuff);
    }

    public void setButtonText(String strBuff) {
        mBackMain.setText(strBuff);
    }

    public void clearMessageData() {
        setViewText(0, 0, 0, 0, 0, 0, 0);
    }

    public void setGoCloudAlbumListener(View.OnClickListener onClickListener) {
        mGoCloudAlbum.setOnClickListener(onClickListener);
    }

    /**
     * Read only by setContentTime's restore branch, so it must be set before setViewText for it to
     * appear.
     */
    public String finishMessage;

    /**
     * Records the current local date when built, adding 1 to Calendar's zero-based month so that
     * January becomes 1. The shorter constructors default failNumber and totalNumber to 0 and
     * errorMessage to null, so their time line is shown.
     */
    public static class FinishMessage implements Serializable {
        private static final long serialVersionUID = 5642876219719389693L;
        public int year, month, day;
        public int number;
        public long size;
        public long time;
        public int totalNumber;
        public int failNumber;
        public String errorMessage;
        public long date;
        
        public FinishMessage(int number, long size, long time) {
            this(number, size, time, 0);
        }

        public FinishMessage(int number, long size, long time, int failNumber) {
            this(number, size, time, failNumber, 0);
        }

        public FinishMessage(int number, long size, long time, int failNumber, int totalNumber) {
            this(number, size, time, failNumber, totalNumber, null);
        }

        public FinishMessage(int number, long size, long time, int failNumber, int totalNumber, String errorMessage) {
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DATE);
            this.number = number;
            this.size = size;
            this.time = time;
            this.totalNumber = totalNumber;
            this.failNumber = failNumber;
            this.errorMessage = errorMessage;
        }
    }
}
