/*
 * Shows the outcome of a document backup or restore: a dated title, the success count, the total
 * size, the elapsed time and an optional warning line with failure counts or a message. The layout
 * is inflated once in the constructor, and its child views are kept in fields. The flag set by
 * setFLag picks backup or restore wording for the title, time and warning, so it must be set
 * before init or setViewText. init unpacks a FinishMessage into the nine-argument setViewText,
 * which the shorter overloads also reach, passing zeros and an empty message.
 */
package com.lenovo.leos.cloud.sync.file.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 备份完成之后显示界面
 * 
 */
public class DocumentFinishedView extends LinearLayout {

	private TextView mContentNumber;

	private TextView mContentSize;

	private TextView mContentTime;

	private TextView mContentTitle;

	private Button mBackMain;

	private ImageView mGoCloudAlbum = null;

	private TextView mAlarmingText;

	private LinearLayout mAlarmingLinearLayout;

	public TextView mShowTitle;

	public TextView mFinishTitle;

	private Context mContext;

	/**
	 * Defaults to false, so without a call to setFLag the restore strings are used.
	 */
	private boolean flag;// true 备份 false 恢复
	
	/**
	 * Read by setContentTime, in restore mode only, as the trailing text of the time line; null is
	 * replaced with "" in place.
	 */
	public String finishMessage;
	
	public DocumentFinishedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initInflater();
	}
	public void setFLag(boolean flag){
		this.flag = flag;
	}

	private void initInflater() {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		// The layout is inflated without a parent and added here with wrap-content size, so layout
		// parameters from the inflated root are not applied.
		View inflate = mInflater.inflate(R.layout.doc_finished_layout, null);
		this.addView(inflate, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		if (inflate != null) {
			this.mContentNumber = (TextView) inflate
					.findViewById(R.id.photo_content_picture_number_id);
			this.mContentSize = (TextView) inflate
					.findViewById(R.id.photo_picture_size_id);
			this.mContentTime = (TextView) inflate
					.findViewById(R.id.photo_piture_time_id);
			this.mContentTitle = (TextView) inflate
					.findViewById(R.id.photo_piture_title_id);
			this.mBackMain = (Button) inflate
					.findViewById(R.id.back_mainActivity_id);
			this.mGoCloudAlbum = (ImageView) inflate
					.findViewById(R.id.go_cloud_album);
			this.mAlarmingText = (TextView) inflate
					.findViewById(R.id.photo_alarming_textview_id);
			this.mAlarmingLinearLayout = (LinearLayout) inflate
					.findViewById(R.id.photo_alarming_linearlayout_id);
			this.mFinishTitle = (TextView) inflate
					.findViewById(R.id.finish_title);
			this.mShowTitle = (TextView) inflate
					.findViewById(R.id.show_title);
            this.mShowTitle.setText(R.string.photo_finish_title);
            // The cloud album image starts hidden; none of the click setters here make it visible.
            inflate.findViewById(R.id.go_cloud_album).setVisibility(INVISIBLE);
		}
	}

	/**
	 * The private fields of FinishMessage are readable here because it is a nested class; a null
	 * errorMessage is turned into "" later in setFailNumber.
	 */
	public void init(FinishMessage message) {
		setViewText(message.year, message.month, message.day,
				message.number, message.size, message.time, message.failNumber,
				message.totalNumber, message.errorMessage);
	}

	/**
	 * 设置界面显示备份或恢复的结果
	 * 
	 * @param year
	 *            日期年
	 * @param month
	 *            日期月
	 * @param day
	 *            日期日
	 * @param pictureNumber
	 *            备份或恢复的成功个数
	 * @param pictureSize
	 *            文件的大小
	 * @param pictureTime
	 *            图片备份的时间
	 */
	public void setViewText(int year, int month, int day, int pictureNumber,
			long pictureSize, long pictureTime) {
		// Passes no failures, which together with the later zero total leaves the warning hidden.
		setViewText(year, month, day, pictureNumber, pictureSize, pictureTime,
				0);
	}

	/**
	 * 设置界面显示备份或恢复的结果
	 * 
	 * @param year
	 *            日期年
	 * @param month
	 *            日期月
	 * @param day
	 *            日期日
	 * @param pictureNumber
	 *            备份或恢复的成功个数
	 * @param pictureSize
	 *            文件的大小
	 * @param pictureTime
	 *            文件备份的时间
	 * @param failNumber
	 *            文件备份或恢复的失败个数
	 */
	public void setViewText(int year, int month, int day, int pictureNumber,
			long pictureSize, long pictureTime, int failNumber) {
		// A total of 0 makes the not-processed count 0 - failNumber - pictureNumber, which is
		// never positive for non-negative counts and is clamped to 0, so only failNumber can raise
		// the warning.
		setViewText(year, month, day, pictureNumber, pictureSize, pictureTime,
				failNumber, 0, "");
	}

	/**
	 * 设置界面显示备份或恢复的结果
	 * 
	 * @param year
	 *            日期年
	 * @param month
	 *            日期月
	 * @param day
	 *            日期日
	 * @param pictureNumber
	 *            图片备份或恢复的成功个数
	 * @param pictureSize
	 *            图片文件的大小
	 * @param pictureTime
	 *            图片备份的时间
	 * @param failNumber
	 *            图片的失败个数
	 */
	public void setViewText(int year, int month, int day, int pictureNumber,
			long pictureSize, long pictureTime, int failNumber, int nuber,
			String finishMessage) {
		// Month is used as given; FinishMessage already makes it 1-based.
		if(flag){
			mContentTitle.setText(mContext.getResources().getString(
					R.string.photo_finish_content_title, year, month, day));
		}else{
			mContentTitle.setText(mContext.getResources().getString(
					R.string.photo_finish_restore_content_title, year, month, day));
		}
		mContentNumber.setText(mContext.getResources().getString(
				R.string.document_finish_number, pictureNumber));
		setContentSize(pictureSize);
		// Divides by 1000 to whole seconds, so 3725999 becomes 3725.
		setContentTime(pictureTime/1000);
		// The not-processed count is the total minus failures minus successes: total 10, success 7
		// and fail 2 give 1.
		setFailNumber(failNumber, nuber - failNumber - pictureNumber,
				finishMessage);
	}

	/**
	 * 设置界面文件备份或恢复的时间
	 * 
	 * @param traffic
	 *            文件备份或恢复的时间
	 */
	private void setContentTime(long traffic) {
		// Splits the seconds into the largest unit present: 3725 gives 1 h 2 min 5 s with the hour
		// string, 125 gives 2 min 5 s, and 45 gives 45 s alone.
		if (flag) {
            if (traffic / 3600 > 0) {
				mContentTime.setText(mContext.getResources().getString(
						R.string.photo_finish_time2,
						(traffic / 3600),
						(traffic % 3600 / 60),
						(traffic % 3600 % 60)));
			} else if (traffic / 60 > 0) {
				mContentTime.setText(mContext.getResources().getString(
						R.string.photo_finish_time1, (traffic / 60),
						(traffic % 60)));
			} else {
				mContentTime.setText(mContext.getResources().getString(
						R.string.photo_finish_time, traffic));
			}
		} else {
			// The restore strings take one more argument, the finishMessage field, so null is
			// replaced first to keep "null" out of the formatted text.
			finishMessage = (finishMessage == null) ? "" : finishMessage;
			if (traffic / 3600 > 0) {
				mContentTime.setText(mContext.getResources().getString(
						R.string.photo_restore_finish_time2,
						(traffic / 3600),
						(traffic % 3600 / 60),
						(traffic % 3600 % 60), finishMessage));
			} else if (traffic / 60 > 0) {
				mContentTime.setText(mContext.getResources().getString(
						R.string.photo_restore_finish_time1, (traffic / 60),
						(traffic % 60), finishMessage));
			} else {
				mContentTime.setText(mContext.getResources().getString(
						R.string.photo_restore_finish_time, traffic,
						finishMessage));
			}
		}
	}

	public void setContentSize(long contentSize) {
		this.mContentSize.setText(Devices.toLargeUnit(contentSize,2));
	}

	private void setFailNumber(int failNumber, int noBackNumber,
			String errorMessage) {
		// Negative values, as produced when no total was given, count as none.
		noBackNumber = (noBackNumber < 0) ? 0 : noBackNumber;
		errorMessage = (errorMessage == null) ? "" : errorMessage;
		// The warning is hidden rather than gone, so the layout keeps its space.
		if (failNumber == 0 && noBackNumber == 0 && TextUtils.isEmpty(errorMessage)) {
			mAlarmingLinearLayout.setVisibility(View.INVISIBLE);
		} else {
			// With both counts at zero, the message is shown alone, without any count text.
			if (noBackNumber == 0 && failNumber == 0&&!TextUtils.isEmpty(errorMessage)) {
				mAlarmingText.setText(errorMessage);
				mAlarmingLinearLayout.setVisibility(View.VISIBLE);
				return;
			}
			// The string is picked by which count is non-zero, and the combined string is used
			// when both are; any message follows after three spaces.
			if(flag){
				if (noBackNumber == 0) {
					mAlarmingText.setText(mContext.getResources().getString(
							R.string.document_alarming_fail_small, failNumber)+ "   " + errorMessage);
				} else if (failNumber == 0) {
					mAlarmingText.setText(mContext.getResources().getString(
							R.string.document_alarming_noback_small, noBackNumber)+ "   " + errorMessage);
				} else {
					mAlarmingText
							.setText(mContext.getResources().getString(
									R.string.document_alarming_textview,
									failNumber, noBackNumber)+ "   " + errorMessage);
				}
			}else{
				if (noBackNumber == 0) {
					mAlarmingText.setText(mContext.getResources().getString(
							R.string.document_restore_alarming_fail_small, failNumber)+ "   " + errorMessage);
				} else if (failNumber == 0) {
					mAlarmingText.setText(mContext.getResources().getString(
							R.string.document_restore_alarming_noback_small, noBackNumber)+ "   " + errorMessage);
				} else {
					mAlarmingText
							.setText(mContext.getResources().getString(
									R.string.document_restore_alarming_textview,
									failNumber, noBackNumber)+ "   " + errorMessage);
				}
			}
			
			mAlarmingLinearLayout.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * A click first resets the shown values to zero and then calls the given listener; if the
	 * layout has no button, nothing is attached.
	 */
	public void setViewClickListener(final View.OnClickListener onClickListener) {
		if (this.mBackMain != null) {
			this.mBackMain.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					setViewText(0, 0, 0, 0, 0, 0, 0);
					onClickListener.onClick(v);
				}
			});
		}
	}

	public void setShowCloudAlbumListener(
			final View.OnClickListener clickListener) {
		// Resets the shown values at once, not on click.
		setViewText(0, 0, 0, 0, 0, 0, 0);
		this.mGoCloudAlbum.setOnClickListener(clickListener);
	}

	/**
	 * Both image listeners are set on the same image view, so imageClickListener3 replaces
	 * imageClickListener2 and is the one that fires.
	 */
	public void setAllClickListener(final View.OnClickListener buttonClickListener,
			final OnClickListener imageClickListener2,
			final OnClickListener imageClickListener3) {
		setViewClickListener(buttonClickListener);
		setShowCloudAlbumListener(imageClickListener2);
		setGoCloudAlbumListener(imageClickListener3);
	}

	public void setTitleText(String title) {
		this.mContentTitle.setText(title);
	}

	public void setButtonText(String strBuff) {
		this.mBackMain.setText(strBuff);
	}

	/**
	 * All zeros give a title dated 0/0/0, a count of 0, a zero time and a hidden warning, since
	 * the failure and not-processed counts are both 0 and the message is empty.
	 */
	public void clearMessageData() {
		setViewText(0, 0, 0, 0, 0, 0, 0);
	}

	public void setGoCloudAlbumListener(
			final View.OnClickListener clickListener) {
		this.mGoCloudAlbum.setOnClickListener(clickListener);
	}

	/**
	 * Holds one result for init; the date is read from the clock when the object is built, not
	 * passed in.
	 */
	public static class FinishMessage implements Serializable {
		private long date;

		private int year;

		private int month;

		private int day;

		private int number;

		private long size;

		private long time;

		private int failNumber;

		private int totalNumber;

		private String errorMessage;

		/**
		 * The shorter constructors default failNumber and totalNumber to 0 and errorMessage to
		 * null.
		 */
		public FinishMessage(int number, long size, long time) {
			this(number, size, time, 0);
		}

		public FinishMessage(int number, long size, long time, int failNumber,
				int totalNumber) {
			this(number, size, time, failNumber, totalNumber, null);
		}

		public FinishMessage(int number, long size, long time, int failNumber,
				int totalNumber, String errorMessage) {
			Calendar calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR); // 获取年
			month = calendar.get(Calendar.MONTH) + 1; // 获取月(+1)
			day = calendar.get(Calendar.DAY_OF_MONTH); // 获取日
			this.number = number;
			this.size = size;
			this.time = time;
			this.totalNumber = totalNumber;
			this.failNumber = failNumber;
			this.errorMessage = errorMessage;
		}

		public FinishMessage(int number, long size, long time, int failNumber) {
			this(number, size, time, failNumber, 0);
		}

	}

}
