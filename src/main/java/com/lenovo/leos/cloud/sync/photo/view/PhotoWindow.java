/*
 * Popup menu with two entries that switch the bound chooser's mode and then refresh the bound list
 * adapter. The cancel entry is shown only while the chooser reports a partial check. bind must be
 * called before any click, since a click reads both the chooser and the adapter.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.SpinnerPopupWindow;

public class PhotoWindow extends SpinnerPopupWindow implements SpinnerPopupWindow.OnItemClickListener {
    public static final String TAG = "PhotoWindow";
    public static final int CHECK_PART_LOCATION = 0;
	public static final int CANCEL_LOCATION = 1;
	ImageChooser chooser ;
	SelectablePhotoListAdapter adapter;
	public PhotoWindow(Context context) {
		super(context);
		addItem(CHECK_PART_LOCATION, context.getString(R.string.photo_backup_select_unbackuped));
		addItem(CANCEL_LOCATION, context.getString(R.string.photo_backup_select_cancel));
		setOnItemClickListener(this);
 	}

	public void bindChooser(ImageChooser chooser ) {
		this.chooser = chooser;
		// The visibility of the cancel entry is fixed at bind time and is not updated after a
		// click.
		if (!chooser.isCheckedPart()) {
			setItemVisible(CANCEL_LOCATION, View.GONE);
		}else {
			setItemVisible(CANCEL_LOCATION, View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		
		if (chooser == null) {
			LogUtil.e(TAG, "album is null please call bindAlbum");
			return;
		}
		
		switch (position) {
		case CHECK_PART_LOCATION:
			// The first entry sets mode 2 and shows a toast if no images are chosen after that.
			chooser.setChooserMode(2);
			if (chooser.getChoiceCount() == 0) {
			    ToastUtil.showMessage(getContext(), R.string.photo_no_backup_image);
			}
			break;
		case CANCEL_LOCATION:
			chooser.setChooserMode(0);
			break;
		}
		// The adapter is set only by bind, so calling bindChooser alone leaves this null.
		adapter.notifyDataSetChanged();
	}

	public void bind(SelectablePhotoListAdapter adapter, ImageChooser chooser) {
		this.adapter = adapter;
		bindChooser(chooser);
	}
	
}
