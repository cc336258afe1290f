/*
 * Holds one share target listed by the dialog and orders targets by group index, placing nulls
 * last.
 */
package com.lenovo.leos.cloud.sync.settings.share.view;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.Comparator;

public class ShareInfo {
	public String activityName;
	public String label;
	public String packageName;
	public Drawable iconDrable;
	public int index;
	
	public static class ShareInfoComparator implements Comparator<ShareInfo>, Serializable {
		private static final long serialVersionUID = 2990706566911661774L;
		
		@Override
		public int compare(ShareInfo lShareInfo, ShareInfo rShareInfo) {
			if (lShareInfo == null && rShareInfo == null) {
				return 0;
			}
			if (lShareInfo == null) {
				return 1;
			}
			if (rShareInfo == null) {
				return -1;
			}
			// ShareInfo does not override equals, so this shortcut applies only when both
			// arguments are the same object.
			if (lShareInfo.equals(rShareInfo)) {
				return 0;
			}
			// Subtraction is exact for the small index constants: 1 - 4 = -3, so index 1 sorts
			// before index 4.
			return (lShareInfo.index - rShareInfo.index);
		}
	}
}
