/*
 * Shows an update notice built from a VersionUtilResponse. It inflates the update layout, fills in
 * the new-version line and a scrollable description, and offers two buttons. Download dismisses
 * through DialogUtil and hands the same response to VersionUpdateUtil.downloadUpdateApk. Later
 * calls SUS.finish and then dismisses. All content is filled in the constructor, so the dialog is
 * ready before show.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.leos.cloud.sync.common.util.VersionUtilResponse;
import com.lenovo.lps.sus.SUS;

public class AutoUpdateDialog extends CustomDialog{
	
	private TextView textView,newVersionView;
	private VersionUtilResponse resJson;
	private View rootView;
	private Context context;

	public AutoUpdateDialog(final Context context,final VersionUtilResponse resJson)
			throws PackageManager.NameNotFoundException {
		super(context,false,null);
		this.context = context;
		this.resJson = resJson;
		// mContext comes from the superclass and is set by the super constructor call above.
		rootView = LayoutInflater.from(mContext).inflate(R.layout.v4_updateinfo_dialog, null);
        textView = (TextView) rootView.findViewById(R.id.SUS_versiondescribe);
        newVersionView = (TextView) rootView.findViewById(R.id.newVersion);
        // ScrollingMovementMethod lets a long description scroll inside the TextView itself.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		setTitle(RUtil.getString(R.string.update_log));
		
		setCancelable(true);
		
		setPositiveButton(context.getString(R.string.update_download),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,
	                        int whichButton) {
	                    DialogUtil.dismissDialog();
	                    VersionUpdateUtil.downloadUpdateApk(context,resJson);
	                }

				
	            });
		
		setNegativeButton(R.string.update_download_later, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both calls share one try, so if SUS.finish throws, the dismiss is skipped and
				// the exception is only printed.
				try {
					SUS.finish();
					DialogUtil.dismissDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		setView(rootView);
		// This must come after the view lookups, because it writes into newVersionView and
		// textView.
		resetNofityMessage();
	}
	
	private void resetNofityMessage() throws PackageManager.NameNotFoundException{
		
		// Each text is written only when non-empty. An empty version name or description leaves
		// the layout's own text, while a name such as "2.1" is put into the new_version_info
		// format string.
		if(!TextUtils.isEmpty(resJson.getVersionName())){
			newVersionView.setText(String.format(context.getString(R.string.new_version_info), resJson.getVersionName()));
		}
		if (!TextUtils.isEmpty(resJson.getUpdataDesc())) {
			textView.setText(resJson.getUpdataDesc());
		}
	}

}
