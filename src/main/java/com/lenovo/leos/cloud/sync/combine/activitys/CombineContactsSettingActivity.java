/*
 * Lets the user choose between manual and automatic contact merging, and keeps the choice under
 * the "AUTO_COMBINE" setting. The manual row opens a separate selection screen. The auto row flips
 * a toggle whose listener saves the mode and greys out or restores the manual row. onCreate
 * attaches that listener before restoring the saved state, so the listener also runs at startup
 * and sets the manual row's look.
 */
package com.lenovo.leos.cloud.sync.combine.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;

public class CombineContactsSettingActivity extends SingleTaskActivity implements View.OnClickListener{
	/**
	 * Values stored under "AUTO_COMBINE"; when nothing has been saved, reads fall back to the
	 * manual value 0.
	 */
	public static final int MANUAL_COMBIE = 0;
	public static final int AUTO_COMBIE = 1;
	private LinearLayout manualRow;
	private LinearLayout autoRow;
	private TextView manualText;
	private ToggleButton autoButton;
	/**
	 * The only place the mode is saved and the manual row is updated, whether the change comes
	 * from a tap on the toggle, a tap on the auto row or the restore in onCreate.
	 */
	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				SettingTools.saveInt(CombineContactsSettingActivity.this, "AUTO_COMBINE", AUTO_COMBIE);
				manualText.setTextColor(getResources().getColor(R.color.gray));
				manualRow.setEnabled(false);
				Toast.makeText(CombineContactsSettingActivity.this, R.string.auto_combine_tip, Toast.LENGTH_SHORT).show();
			} else {
				SettingTools.saveInt(CombineContactsSettingActivity.this, "AUTO_COMBINE", MANUAL_COMBIE);
				manualText.setTextColor(Color.BLACK);
				manualRow.setEnabled(true);
			}
		}
	};
	
		
	@Override
	protected void setCustomContentView() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.combie_setting_layout);
		initMainTopBar();
		initLeftForMainTopBar();
		initMainTopBarTitle();
		manualRow = (LinearLayout) findViewById(R.id.manual_row);
		manualRow.setOnClickListener(this);
		autoRow = (LinearLayout) findViewById(R.id.auto_row);
		autoRow.setOnClickListener(this);
		autoButton = (ToggleButton) findViewById(R.id.auto_toggle);
		manualText = (TextView) findViewById(R.id.manual_text);
		// The listener is attached before the saved state is restored so that setChecked(true)
		// below runs it and disables the manual row. Restoring first would leave the row enabled
		// and black. As a result the auto-combine tip toast also appears each time the screen
		// opens in auto mode.
		autoButton.setOnCheckedChangeListener(listener);
		// A missing setting reads as manual, so the toggle stays off and the listener does not
		// run.
		if (SettingTools.readInt(this, "AUTO_COMBINE", MANUAL_COMBIE) == AUTO_COMBIE) {
			autoButton.setChecked(true);
		}
	}
	@Override
	protected void initLeftForMainTopBar() {
		super.initLeftForMainTopBar();
		// The top-bar back button only closes the screen; the mode is already saved on every
		// toggle change.
		_mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		},R.string.app_operate_btn_text_return);
	}
	@Override
	protected void initMainTopBarTitle() {
		_mainTopBar.setTitle(R.string.combine_contacts);
	}
	

	@Override
	protected void showAccountName(String userName) {
		
	}

	@Override
	protected void initStatisticsData() {
		
	}

	@Override
	protected void refreshCloudData() {
		
	}

	@Override
	protected void initSyncButton() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.manual_row:
			// A disabled view performs no click, so this branch is reached only while the manual
			// row is enabled, that is, in manual mode.
			startActivity(new Intent(this, CombineSelectActivity2.class));
			break;
		case R.id.auto_row:
			// Tapping anywhere on the auto row flips the toggle, which goes through the same
			// listener as a direct tap on the toggle.
			autoButton.setChecked(!autoButton.isChecked());
			break;
		default:
			break;
		}
	}
	

}
