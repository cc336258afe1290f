/*
 * Builds a compound view for the end of a sync. It inflates one layout and caches a description,
 * local and cloud counters, a clickable cloud area and a finish button. Callers then fill in the
 * text through setters and attach listeners. Both counters are formatted from the same string
 * resource, so they always use the same wording.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class SyncProgressFinishView extends LinearLayout {

	private Context mContext;

    private TextView localNumber;
    private TextView cloudNumber;
    private TextView progressFinishDes;
    private RelativeLayout cloudLayout;
    private Button btnFinish;
    
    public SyncProgressFinishView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initInflater();
	}

	private void initInflater() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflating with a null parent drops the root's own layout params, so the explicit width
		// and height are supplied to addView.
		View view = inflater.inflate(R.layout.sync_progress_finish_view, null);
        addView(view, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if (view != null) {
			localNumber = (TextView) view.findViewById(R.id.sync_content_local_number_id);
			cloudNumber = (TextView) view.findViewById(R.id.sync_content_cloud_number_id);
			cloudLayout = (RelativeLayout) view.findViewById(R.id.sync_content_cloud_layout);
			progressFinishDes = (TextView)view.findViewById(R.id.sync_finish_des);
			btnFinish = (Button) view.findViewById(R.id.back_mainActivity_id);
		}
	}


	public void setFinishDescription(String description) {
	        this.progressFinishDes.setText(description);  
	}

	/**
	 * The count is passed through String.format with the sync_finish_box_number template, so the
	 * template needs a placeholder that accepts an int, such as %d.
	 */
	public void setLocalNumber(int number) {
		String numberStr=mContext.getResources().getString(R.string.sync_finish_box_number);
		localNumber.setText(String.format(numberStr, number));
	}

	public void setCloudNumber(int number) {
		String numberStr=mContext.getResources().getString(R.string.sync_finish_box_number);
		cloudNumber.setText(String.format(numberStr, number));
	}

	/**
	 * This attaches to the same cloudLayout as setViewCloudDataClickListener, so whichever of the
	 * two is called last decides what a tap does.
	 */
	public void setCheckCloudListener(OnClickListener onClickListener) {
	    cloudLayout.setOnClickListener(onClickListener);
	}

	/**
	 * The listener is wrapped and forwarded the clicked view; a null argument is only caught at
	 * click time, as a NullPointerException inside the wrapper.
	 */
	public void setFinishButtonListener(final OnClickListener onClickListener) {
		btnFinish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickListener.onClick(v);
			}
		});
	}

    public void setViewCloudDataClickListener(OnClickListener onClickListener) {
        cloudLayout.setOnClickListener(onClickListener);
    }
	
}
