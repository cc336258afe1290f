/*
 * Activity that, when created, runs the base class setup and then shows a screen built from a
 * layout looked up by name.
 */
package com.lenovo.lsf.lenovoid.ui;

import android.os.Bundle;
import android.view.View;

public class MyselfInformationActivity extends BaseActivity implements
		View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires the superclass onCreate call; omitting it makes the framework throw
		// when the activity starts.
		super.onCreate(savedInstanceState);
		setContentView(com.lenovo.lsf.lenovoid.data.c.b(this, "layout", "com_lenovo_lsf_activity_myself_information"));
	}

	@Override
	public void onClick(View v) {
		
	}
}
